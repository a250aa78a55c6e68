/*
 * Turns a run-script action's clipboard configuration into a flat string map, then uses that map
 * to register whatever the named client function needs on the server. getConfigFromActionPage
 * reads pyFunctionName and selected positional parameters from the pyActionAPI page and records
 * them under the config keys below. getStaticParams later receives that map and, depending on the
 * function name, registers activities, query strings or temporary UI actions through the inherited
 * prThread. emit first expands any nested action sets configured on the behavior page and then
 * lets the base class emit this action.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams.actions;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.runtime.IUIAction;
import com.lanritec.belvarex.priv.runtime.IUIActionAssemblytime;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class RunScript extends BaseUIAction
{

	public RunScript(Map<String, String> aConfig, IPRThread aPrThread)
	{
		super(aConfig, aPrThread);
	}

	private final static String VERSION = ModuleVersion.register("$Id:$");
	private final static LogHelper oLog = new LogHelper(RunScript.class);

	/**
	 * Function names are compared exactly against the value left by processFunctionName, so any
	 * other spelling or extra prefix matches no branch.
	 */
	private static final String HANDLEMENUACTIONS = "pega.ui.HarnessActions.handleMenuAction";
	private static final String CHANGESTAGE = "pega.ui.HarnessActions.changeStage";
	private static final String GETNEXTWORK = "pega.ui.HarnessActions.getNextWorkSameFrame";
	private static final String ADDWORKFROMACTIONSMENU = "pega.ui.HarnessActions.addWorkFromActionsMenu";
	private static final String ADDCOVEREDWORK = "pega.ui.HarnessActions.addCoveredWork";
	private static final String ADDWORKFROMACTIONSMENUINNEWTAB = "pega.ui.HarnessActions.addWorkFromActionsMenuInNewTab";
	private static final String ADDFLOWFROMACTIONSMENU = "pega.ui.HarnessActions.addFlowFromActionsMenu";
	private static final String ADDFLOWFROMACTIONSMENUINNEWTAB = "pega.ui.HarnessActions.addFlowFromActionsMenuInNewTab";
	private static final String DOWNLOADATTACHMENTSINGLECLICK = "pega.ui.HarnessActions.doAttachmentSingleClick";
	private static final String OPENUSERMINIPROFILE = "pega.ui.HarnessActions.openUserMiniProfile";
	private static final String SUBMIT = "pega.u.d.submit";
	private static final String DOFORMSUBMIT = "doFormSubmit";
	private static final String PYACTIVITY = "pyActivity";

	/**
	 * Values of the first handleMenuAction parameter that are acted on; any other action type
	 * stores no actionType entry.
	 */
	private static final String DISPLAYACTION = "DisplayAction";
	private static final String DISPLAYACTIONNEWTAB = "DisplayActionNewTab";

	/**
	 * Keys of the map that getConfigFromActionPage builds and getStaticParams reads back;
	 * ISACTARGET is only ever set to the string "true".
	 */
	private static final String INSHANDLE = "insHandle";
	private static final String ISACTARGET = "isACTarget";
	private static final String ACTIONTYPE = "actionType";
	private static final String FUNCNAME = "pyFunctionName";
	private static final String WORKCLASS = "workClass";
	private static final String FLOWNAME = "flowName";

	/**
	 * Yields null when behaviorPage is null, pyActionAPI is absent, or it is not a page, and
	 * callers treat null as no configuration.
	 */
	private ClipboardPage getActionPage(ClipboardPage behaviorPage)
	{
		ClipboardPage pg_pyActionAPI = null;
		if (behaviorPage != null)
		{
			ClipboardProperty cp_pyActionAPI = behaviorPage.getIfPresent("pyActionAPI");
			if (cp_pyActionAPI != null && cp_pyActionAPI.isPage())
				pg_pyActionAPI = cp_pyActionAPI.getPageValue();
		}
		return pg_pyActionAPI;
	}

	// Returns the value of the 1-based parameter of the configured script call
	private String getParamValue(ClipboardPage actionPage, int index)
	{
		String paramValue = null;
		if (actionPage != null)
		{
			ClipboardProperty cp_Parameters = actionPage.getIfPresent("pyParameters");
			if (cp_Parameters != null)
			{
				// An index outside 1..size gives null rather than an exception; with five
				// parameters, asking for parameter 7 returns null, so the target check in
				// getConfigFromActionPage simply fails.
				if (index > 0 && index <= cp_Parameters.size())
				{
					ClipboardPage pg_Paramerer = cp_Parameters.getPageValue(index);
					if (pg_Paramerer != null)
					{
						paramValue = pg_Paramerer.getString("pyValue");
						// The raw pyValue goes through the inherited processStringValue before it
						// is returned.
						paramValue = processStringValue(paramValue);
					}
				}
			}
		}
		return paramValue;
	}

	@Override
	public Map<String, String> getConfigFromActionPage(ClipboardPage behaviorPage)
	{
		// The returned map is never null; it stays empty when there is no action page or no
		// function name.
		ClipboardPage pg_pyActionAPI = getActionPage(behaviorPage);
		Map<String, String> params = new HashMap<>();
		if (pg_pyActionAPI != null)
		{
			String strFuncName = pg_pyActionAPI.getString("pyFunctionName");
			if (strFuncName != null)
			{

				strFuncName = processFunctionName(strFuncName);

				params.put(FUNCNAME, strFuncName);
				// Each function reads different positions: handleMenuAction uses parameter 1 as
				// the action type and, for DisplayAction, 7 as the target and 6 as the handle;
				// addWorkFromActionsMenu uses 3 as the target, 1 as the class and 2 as the flow.
				if (HANDLEMENUACTIONS.equals(strFuncName))
				{
					String strActionType = getParamValue(pg_pyActionAPI, 1);
					if (DISPLAYACTION.equals(strActionType))
					{
						params.put(ACTIONTYPE, strActionType);
						String strIsACtarget = getParamValue(pg_pyActionAPI, 7);
						// The target flag and instance handle are recorded only when the seventh
						// parameter begins with "ac"; otherwise just the action type is kept.
						if (strIsACtarget != null && strIsACtarget.startsWith("ac"))
						{
							params.put(ISACTARGET, "true");
							String strInsHandle = getParamValue(pg_pyActionAPI, 6);
							if (strInsHandle != null)
								params.put(INSHANDLE, strInsHandle);
						}
					}
					else if (DISPLAYACTIONNEWTAB.equals(strActionType))
					{
						params.put(ACTIONTYPE, strActionType);
					}

				}
				else if (ADDWORKFROMACTIONSMENU.equals(strFuncName))
				{
					String strIsACtarget = getParamValue(pg_pyActionAPI, 3);
					if (strIsACtarget != null && strIsACtarget.startsWith("ac"))
					{
						params.put(ISACTARGET, "true");
						String strWorkClass = getParamValue(pg_pyActionAPI, 1);
						if (strWorkClass != null && !strWorkClass.isEmpty())
							params.put(WORKCLASS, strWorkClass);

						String strFlowName = getParamValue(pg_pyActionAPI, 2);
						if (strFlowName != null && !strFlowName.isEmpty())
							params.put(FLOWNAME, strFlowName);
					}
				}
				else if (SUBMIT.equals(strFuncName) || DOFORMSUBMIT.equals(strFuncName))
				{
					String queryString = getParamValue(pg_pyActionAPI, 1);
					// The contains check only filters; getActivityNameFromQueryString still needs
					// a key that equals pyActivity after trimming.
					if (queryString != null && queryString.contains(PYACTIVITY))
					{
						String strActivityName = getActivityNameFromQueryString(queryString);
						if (strActivityName != null && !strActivityName.isEmpty())
							params.put(PYACTIVITY, strActivityName);
					}
				}
			}
		}
		return params;
	}

	// Strips a leading "script:" or "javascript:" prefix
	private String processFunctionName(String strFuncName)
	{
		// The value is normalised first, then the prefix is compared ignoring case; for example
		// "JavaScript:doFormSubmit" fails the 7-character test, matches the 11-character one and
		// becomes "doFormSubmit".
		strFuncName = processStringValue(strFuncName);

		if (strFuncName.length() >= 7 && "script:".equalsIgnoreCase(strFuncName.substring(0, 7)))
			strFuncName = strFuncName.substring(7);
		else if (strFuncName.length() >= 11 && "javascript:".equalsIgnoreCase(strFuncName.substring(0, 11)))
			strFuncName = strFuncName.substring(11);

		return strFuncName;
	}

	private String getActivityNameFromQueryString(String queryString)
	{
		String strActivity = null;
		if (queryString != null && !queryString.isEmpty())
		{
			queryString = processStringValue(queryString);
			// Pairs split on "&" and then "="; for "x=1&pyActivity=Foo" the result is "Foo", and
			// the first matching key wins because of the break. A pair with no value splits to one
			// element and is skipped, and a value containing "=" is cut at it, so "pyActivity=a=b"
			// gives "a".
			String[] params = queryString.split("&");
			for (int index = 0, count = params.length; index < count; ++index)
			{
				String param = params[index];
				String keyValue[] = param.split("=");
				if (keyValue != null && keyValue.length >= 2)
				{
					if (keyValue[0] != null && PYACTIVITY.equals(keyValue[0].trim()))
					{
						strActivity = keyValue[1].trim();
						break;
					}
				}
			}
		}
		if (oLog.isDebugEnabled())
		{
			oLog.debug("Query string " + queryString);
			oLog.debug("Extracted activity name from queryString " + strActivity);
		}
		return strActivity;
	}

	@Override
	public void emit(String actionName, FirstUseAssembler assembler, ClipboardPage behaviorPage)
	{

		// Nested action sets are expanded only when pyConfigureOOTBActions exists and is true;
		// each page in every set's pyActions is emitted by its own action object before this
		// action's base emit, which runs in either case.
		ClipboardProperty considerActions = behaviorPage.getIfPresent(".pyActionAPI.pyConfigureOOTBActions");

		if (considerActions != null && behaviorPage.getBoolean(".pyActionAPI.pyConfigureOOTBActions"))
		{
			ClipboardProperty actionSets = behaviorPage.getProperty(".pyActionAPI.pyRunScriptActionSets");


			if (actionSets.size() > 0)
			{
				for (Iterator itr = actionSets.iterator(); itr.hasNext();)
				{

					ClipboardProperty actionSet = (ClipboardProperty) itr.next();

					ClipboardProperty actions = actionSet.getProperty("pyActions");

					for (Iterator actionsItr = actions.iterator(); actionsItr.hasNext();)
					{

						ClipboardProperty actionPage = (ClipboardProperty) actionsItr.next();

						// The pyAction string selects the action type; the factory gets a null
						// config and the thread from ThreadContainer, and the result is cast to
						// the assembly-time interface so it can emit with the nested page.
						IUIActionAssemblytime uiAction = (IUIActionAssemblytime) UIActionFactory.getAction(
								IUIAction.ActionType.getType(actionPage.getProperty("pyAction").getStringValue()), null,
								(IPRThread) ThreadContainer.get());
						uiAction.emit(IUIAction.ActionType.getType(actionPage.getStringValue("pyAction")).toString(),
								assembler, actionPage.getPageValue());

					}

				}
			}

		}

		super.emit(actionName, assembler, behaviorPage);

	}

	@Override
	public List<Map<String, String>> getStaticParams(Map<String, String> actionConfig)
	{

		// Any exception during registration is caught and logged with the function name, so
		// failures never reach the caller and the empty list is still returned.
		try
		{
			if (actionConfig != null && actionConfig.size() > 0)
			{
				String strFuncName = actionConfig.get(FUNCNAME);
				if (strFuncName != null)
				{
					strFuncName = strFuncName.trim();
					ArrayList<String> activitiesToRegister = new ArrayList<>();
					if (OPENUSERMINIPROFILE.equals(strFuncName))
					{
						// Registers the activity and also a temporary localAction UI action whose
						// pyLocalAction is pyOperatorMiniProfile.
						activitiesToRegister.add("@baseclass.pzSetUserIdentifier");

						PublicAPI tools = prThread.getPublicAPI();
						ClipboardPage localActionPage = ((PegaAPI) tools).getUIEngine().getUIActionPage("localAction");
						localActionPage.getPage("pyActionAPI").putString("pyLocalAction", "pyOperatorMiniProfile");
						((PegaAPI) tools).getUIEngine().getUIAction(localActionPage).register();
						// Each temporary action page is removed from the clipboard right after its
						// register call, so it does not remain on the clipboard.
						localActionPage.removeFromClipboard();
					}
					else if (DOWNLOADATTACHMENTSINGLECLICK.equals(strFuncName))
					{
						activitiesToRegister.add("Work-.GetAttachmentReference");
						activitiesToRegister.add("Work-.DisplayAttachFile");
						activitiesToRegister.add("pzAppStorageOkToAttachFile");
					}
					else if (CHANGESTAGE.equals(strFuncName))
					{
						activitiesToRegister.add("Work-.pxPerformChangeStage");
					}
					else if (HANDLEMENUACTIONS.equals(strFuncName))
					{
						// The helper returns an empty string when it registered a UI action
						// itself; that value is added to the list as is.
						activitiesToRegister.add(handleMenuActions(actionConfig));
					}
					else if (GETNEXTWORK.equals(strFuncName))
					{
						PublicAPI tools = prThread.getPublicAPI();
						ClipboardPage getNextWork = ((PegaAPI) tools).getUIEngine().getUIActionPage("nextWork");
						((PegaAPI) tools).getUIEngine().getUIAction(getNextWork).register();
						getNextWork.removeFromClipboard();
					}
					else if (ADDWORKFROMACTIONSMENU.equals(strFuncName))
					{
						activitiesToRegister.add(addWorkFromActionsMenu(actionConfig));
					}
					else if (ADDCOVEREDWORK.equals(strFuncName))
					{
						activitiesToRegister.add("Work-.AddCovered");
					}
					else if (ADDWORKFROMACTIONSMENUINNEWTAB.equals(strFuncName))
					{
						// The new-tab variants register a query string naming the activity instead
						// of adding to activitiesToRegister.
						Map<String, String> newCoveredMap = new HashMap<>();
						newCoveredMap.put(PYACTIVITY, "pzNewCovered");
						prThread.registerQueryString(newCoveredMap);
					}
					else if (ADDFLOWFROMACTIONSMENU.equals(strFuncName))
					{
						activitiesToRegister.add("Work-.StartNewFlow");
					}
					else if (ADDFLOWFROMACTIONSMENUINNEWTAB.equals(strFuncName))
					{
						Map<String, String> newFlowWarperMap = new HashMap<>();
						newFlowWarperMap.put(PYACTIVITY, "Work-.pzStartNewFlowWrapper");
						prThread.registerQueryString(newFlowWarperMap);
					}
					else if (SUBMIT.equals(strFuncName) || DOFORMSUBMIT.equals(strFuncName))
					{
						// Uses the activity name getConfigFromActionPage parsed from the submit
						// query string and stored under pyActivity.
						activitiesToRegister.add(actionConfig.get(PYACTIVITY));
					}

					// registerActivity is called once with every collected name, and only when the
					// list is non-empty.
					if (activitiesToRegister.size() > 0)
					{
						if (oLog.isDebugEnabled())
							oLog.debug(String.join(", ", activitiesToRegister)
									+ "activity got registered using runScript action configured with " + strFuncName
									+ "API.");

						registerActivity(activitiesToRegister);
					}
				}
			}

		}
		catch (Exception e)
		{
			if (actionConfig != null && actionConfig.size() > 0)
			{
				String strFuncName = actionConfig.get(FUNCNAME);
				oLog.error("Exception while registering  actions by using " + strFuncName + " API.");
			}
			else
				oLog.error("Exception while registering actions for runscript action.");

		}
		// Work is done through registration side effects; the returned list is always empty.
		return new ArrayList<Map<String, String>>();
	}

	/**
	 * With the target flag, registers a temporary createWork action carrying the optional class
	 * and flow names and returns an empty string; otherwise returns the activity name
	 * Work-.NewCovered for the caller to register.
	 */
	private String addWorkFromActionsMenu(Map<String, String> actionConfig)
	{
		String strAcitivityName = "";
		String strACTarget = actionConfig.get(ISACTARGET);
		if ("true".equals(strACTarget))
		{
			PublicAPI tools = prThread.getPublicAPI();
			ClipboardPage cnwAction = ((PegaAPI) tools).getUIEngine().getUIActionPage("createWork");
			if (actionConfig.get(WORKCLASS) != null)
				cnwAction.putString("pyClassName", actionConfig.get(WORKCLASS));
			if (actionConfig.get(FLOWNAME) != null)
				cnwAction.putString("pyFlowName", actionConfig.get(FLOWNAME));

			((PegaAPI) tools).getUIEngine().getUIAction(cnwAction).register();
			cnwAction.removeFromClipboard();
		}
		else
		{
			strAcitivityName = "Work-.NewCovered";
		}

		return strAcitivityName;
	}

	/**
	 * DisplayAction with the target flag registers an openAssignment action keyed by insHandle;
	 * DisplayAction without it returns an activity name; DisplayActionNewTab registers a query
	 * string; every path except the second returns an empty string.
	 */
	private String handleMenuActions(Map<String, String> actionConfig)
	{
		String strAcitivityName = "";
		PublicAPI tools = prThread.getPublicAPI();
		String strActionType = actionConfig.get(ACTIONTYPE);
		if (DISPLAYACTION.equals(strActionType))
		{
			String strACTarget = actionConfig.get(ISACTARGET);

			if ("true".equals(strACTarget))
			{
				ClipboardPage openAssignAction = ((PegaAPI) tools).getUIEngine().getUIActionPage("openAssignment");
				openAssignAction.putString("pyInsKey", actionConfig.get(INSHANDLE));

				((PegaAPI) tools).getUIEngine().getUIAction(openAssignAction).register();
				openAssignAction.removeFromClipboard();
			}
			else
				strAcitivityName = "Assign-.pyProcessAssignmentFromReview";
		}
		else if (DISPLAYACTIONNEWTAB.equals(strActionType))
		{
			Map<String, String> processAssign = new HashMap<>();
			processAssign.put(PYACTIVITY, "Assign-.pyProcessAssignmentFromReview");
			prThread.registerQueryString(processAssign);
		}
		return strAcitivityName;
	}

	@Override
	public ClipboardPage getDefaultActionPage()
	{
		// The default behavior page is built from the RUNSCRIPT type and the named class string.
		return getBehaviorPage(IUIAction.ActionType.RUNSCRIPT, "Embed-DesktopAPI-Custom");
	}
}
