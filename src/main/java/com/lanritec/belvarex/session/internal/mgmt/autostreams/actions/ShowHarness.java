/*
 * Turns a show-harness action definition into flat string parameters, then expands them into one
 * or two request parameter sets. getConfigFromActionPage reads the nested pyActionAPI page and
 * copies values chosen by pyTarget. It then calls getModelConfiguration and, after it,
 * getPreActivityConfiguration; both add entries to the same map. getStaticParams takes such a map,
 * changes it in place, picks the activity from the target and, for target "current", puts a
 * rewritten copy using doUIAction ahead of it. getActionPage is the shared lookup that finds the
 * nested action page.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams.actions;

import com.google.gson.JsonObject;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.runtime.IUIAction;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ShowHarness extends BaseUIAction
{
	/**
	 * Registers this class's id string with ModuleVersion once, at class load.
	 */
	private static final String VERSION = ModuleVersion.register("$Id:$");
	
	private static final LogHelper oLog = new LogHelper(ShowHarness.class);
	
	public ShowHarness(Map<String, String> aConfig, IPRThread aPrThread) {
		super(aConfig, aPrThread);
	}

	/**
	 * Returns null when behaviorPage is null or has no pyActionAPI page; otherwise returns a map,
	 * possibly empty apart from "target". For example, pyTarget "popup", pyUsingPage "P" and a
	 * non-static harness with pyReadOnly "Yes" give target=popup, pzPrimaryPage=P,
	 * pzPrimaryPageName=P, checkForNewPage=true and readOnly=true, plus any model and pre-activity
	 * entries.
	 */
	@Override
	public Map<String, String> getConfigFromActionPage(ClipboardPage behaviorPage) {
		Map<String, String> params = null;
		if(behaviorPage!=null) {
			ClipboardPage pg_pyActionAPI = getActionPage(behaviorPage);
			if(pg_pyActionAPI!=null) {
				params = new HashMap<String, String>();
				String className = pg_pyActionAPI.getString("pyActivityClass");
				String harnessName = pg_pyActionAPI.getString("pyHarnessName");
				String readOnly = pg_pyActionAPI.getString("pyReadOnly");
				String key = pg_pyActionAPI.getString("pyKey");
				String pyUsingPage = pg_pyActionAPI.getString("pyUsingPage");
				// The read-only flag goes under "readOnly" by default and under "readOnlyMode"
				// only for target "current", which getStaticParams later renames back.
				String readOnlyParamName = "readOnly";
				String pyTarget = pg_pyActionAPI.getString("pyTarget");
				boolean isStaticHarness = pg_pyActionAPI.getBoolean("pyIsStaticHarness");

				// Class and harness names are copied only when non-empty and accepted by
				// StringUtils.isLiteral; otherwise the key is absent from the map.
				if(!className.isEmpty() && StringUtils.isLiteral(className)) {
					params.put("className", className);
				}
				if(!harnessName.isEmpty() && StringUtils.isLiteral(harnessName)) {
					params.put("harnessName", harnessName);
				}
				// The key is kept only for a "newDocument" target, even when it is present for
				// other targets.
				if(!key.isEmpty() && StringUtils.isLiteral(key) && "newDocument".equals(pyTarget)) {
					params.put("key", key);
				}
				// The using page is used only for "current" and "popup" targets, and it is stored
				// under two names plus a checkForNewPage flag.
				if(pyUsingPage!=null && !pyUsingPage.isEmpty() && ("current".equals(pyTarget) || "popup".equals(pyTarget))) {
					params.put("pzPrimaryPage", pyUsingPage);
					params.put("pzPrimaryPageName", pyUsingPage);
					params.put("checkForNewPage", "true");
				}
				// Static harnesses never get a read-only entry. Otherwise only the exact value
				// "Yes" yields readOnly=true; any other value leaves the key out instead of
				// storing "false".
				if(!isStaticHarness) {
					if("current".equals(pyTarget)) {
						readOnlyParamName = "readOnlyMode";
					}
					
					readOnly = ((readOnly!=null) && "Yes".equals(readOnly)) ? "true":"false";
					if("true".equals(readOnly)){
						params.put(readOnlyParamName, readOnly);
					}
				}				
				// The target is stored unconditionally, so getStaticParams can read it back from
				// this map.
				params.put("target", pyTarget);
				// Model setup runs before the pre-activity setup; it reads the target and
				// static-harness flag from the action page itself.
				getModelConfiguration(pg_pyActionAPI, params);		
				getPreActivityConfiguration(pg_pyActionAPI, params);
			}
		}
		return params;
	}
	
	/**
	 * Has two branches. When pyIsHA is set, the prebuilt "model" string is copied, with its
	 * dynamic params only if the model is non-blank, and the method returns. Otherwise the model
	 * is built from the pyPreDataTransform page.
	 */
	private void getModelConfiguration(ClipboardPage pg_pyActionAPI, Map<String, String> params)
	{
		boolean bIsHA = pg_pyActionAPI.getBoolean("pyIsHA");
		String pyTarget = pg_pyActionAPI.getString("pyTarget");
		boolean isStaticHarness = pg_pyActionAPI.getBoolean("pyIsStaticHarness");
		if(bIsHA)
		{
			String strModel = pg_pyActionAPI.getString("model");
			if(StringUtils.isNotBlank(strModel))
			{
				params.put("model", strModel);
				String strDynamicParams = pg_pyActionAPI.getString("pyDataTransformDynamicParams");
				if(StringUtils.isNotBlank(strDynamicParams))
				{
					params.put("pyDataTransformDynamicParams", strDynamicParams);
				}
			}
			return;
		}
		ClipboardProperty cp_PreDataTransform = pg_pyActionAPI.getIfPresent("pyPreDataTransform");
		if(cp_PreDataTransform != null)
		{
			// The pre-data-transform property is treated as a page value; its pyName must be
			// non-empty for anything to be added.
			ClipboardPage pg_PreDT = cp_PreDataTransform.getPageValue();
			String strDTName = pg_PreDT.getString("pyName");
			if(!strDTName.isEmpty())
			{
				if(isStaticHarness)
				{
					// A static harness gets only the processed transform name as "model", with no
					// JSON and no parameters.
					params.put("model", processStringValue(strDTName));
					return;
				}
								
				// Builds a JSON object with "pyDataTransform" holding the processed name and, when
				// parameters exist, a nested "pyDataTransformParams" object.
				JsonObject modelJSONObj = new JsonObject();
				modelJSONObj.addProperty("pyDataTransform", processStringValue(strDTName));
				
				ClipboardProperty cp_DTParams = pg_PreDT.getIfPresent("pyDataTransformParams");
				// With no transform parameters the model carries only the transform name.
				if(cp_DTParams != null && cp_DTParams.size() > 0)
				{
					Iterator<ClipboardProperty> paramItr = cp_DTParams.iterator();
					JsonObject pyDataTransformParams = new JsonObject();
					while (paramItr.hasNext())
					{
						ClipboardProperty cp_DTParam = paramItr.next();
						ClipboardPage pg_DTParam = cp_DTParam.getPageValue();
						
						String strParamName = pg_DTParam.getString("pyName");
						if(!strParamName.isEmpty())
						{
							String strParamValue = pg_DTParam.getString("pyValue");
							// Parameters with empty names are skipped. Outside runtime, values not
							// accepted by isLiteral are dropped. A duplicate name replaces the
							// earlier entry in the JSON object.
							if(isRuntime() || StringUtils.isLiteral(strParamValue))
							{
								pyDataTransformParams.addProperty(strParamName, processStringValue(strParamValue));
							}
						}
					}
					// The nested object is added even if every parameter was filtered out;
					// getPreActivityConfiguration instead omits an empty result.
					modelJSONObj.add("pyDataTransformParams", pyDataTransformParams);
				}
				String modelParamName = "model";
				// For "current" and "popup" targets the JSON goes under "pyDataTransform" rather
				// than "model". For "current", getStaticParams moves it back to "model" in its
				// doUIAction copy.
				if("current".equals(pyTarget) || "popup".equals(pyTarget)) {
					modelParamName = "pyDataTransform";
				}
				// At runtime the raw JSON text is stored; otherwise it is passed through
				// StringUtils.escapeIntoJSONString first.
				params.put(modelParamName, (isRuntime() ? modelJSONObj.toString() : StringUtils.escapeIntoJSONString(modelJSONObj.toString())));
			}
		}	
	}
	
	/**
	 * Adds nothing unless pyActivity is non-blank. It then follows the same pattern as the model:
	 * copy prebuilt strings when pyIsHA is set, or else build a JSON object from the
	 * pyActivityParams list.
	 */
	private void getPreActivityConfiguration(ClipboardPage pg_pyActionAPI, Map<String, String> params)
	{
		String strPreActivity = pg_pyActionAPI.getString("pyActivity");
		if(StringUtils.isNotBlank(strPreActivity))
		{
			params.put("preActivity", processStringValue(strPreActivity));
			boolean bIsHA = pg_pyActionAPI.getBoolean("pyIsHA");
			if(bIsHA)
			{
				String strPreActParams = pg_pyActionAPI.getString("preActivityParams");
				// Dynamic params are copied only alongside non-blank preActivityParams, never on
				// their own.
				if(StringUtils.isNotBlank(strPreActParams))
				{
					params.put("preActivityParams", strPreActParams);
					String strDynamicParams = pg_pyActionAPI.getString("preActivityDynamicParams");
					if(StringUtils.isNotBlank(strDynamicParams))
					{
						params.put("preActivityDynamicParams", strDynamicParams);
					}
				}
				return;
			}
			
			ClipboardProperty cp_PreActParams = pg_pyActionAPI.getIfPresent("pyActivityParams");
			if(cp_PreActParams!=null && cp_PreActParams.size()>0)
			{
				Iterator<ClipboardProperty> paramItr = cp_PreActParams.iterator();
				JsonObject preActJSONObj = new JsonObject();
				while (paramItr.hasNext())
				{
					ClipboardProperty cp_PreActParam = paramItr.next();
					ClipboardPage pg_PreActParam = cp_PreActParam.getPageValue();
					
					String strParamName = pg_PreActParam.getString("pyName");
					if(!strParamName.isEmpty())
					{
						String strParamValue = pg_PreActParam.getString("pyValue");
						// Uses the same filtering as the data-transform parameters: skip empty
						// names, and drop values that fail isLiteral unless running at runtime.
						if(isRuntime() || StringUtils.isLiteral(strParamValue))
						{
							preActJSONObj.addProperty(strParamName, processStringValue(strParamValue));
						}
					}
				}
				// preActivityParams is set only if at least one parameter survived the filtering.
				if(!preActJSONObj.entrySet().isEmpty()) {
					params.put("preActivityParams", (isRuntime() ? preActJSONObj.toString() : StringUtils.escapeIntoJSONString(preActJSONObj.toString())));
				}	
			}
		}
	}

	/**
	 * Changes the passed map and returns it as the last list element. A null config becomes an
	 * empty map. The target decides the activity: "newDocument" and "microDC" use doUIAction, and
	 * everything else, including null, uses pzTransformAndRun. Only "popup" keeps its target key.
	 * With target "current" the list has two maps: the doUIAction copy first, then this map.
	 */
	@Override
	public List<Map<String, String>> getStaticParams(Map<String, String> config) {
		String strPortalName = prThread.getThreadPage().getString("pxPortal");
		List<Map<String, String>> featureList = new ArrayList<>();
		boolean bIsReplaceCurrent = false;
		if(config==null) {
			config = new HashMap<>();
		}
		String target = config.get("target");
		// The target is removed for every value except "popup", including "current", so neither
		// map in the replace-current case carries a target.
		if(!"popup".equals(target)) {
			config.remove("target");
		}
		if("newDocument".equals(target) || "microDC".equals(target)) {
			config.put("pyActivity", "@baseclass.doUIAction");
		} else {
			if("current".equals(target)) {
				bIsReplaceCurrent = true;
			}
			config.put("pyActivity", "@baseclass.pzTransformAndRun");
		}
		
		config.put("action","display");
		
		// The portal name is added only when isWebMashup() is false.
		if(!isWebMashup()) {
			config.put("portalName", strPortalName);
		}
		
		if(bIsReplaceCurrent) {
			Map<String, String> douiactionParams = new HashMap<String, String>();
			// The copy is taken after action, portalName and pyActivity are set, so it inherits
			// them before its own overrides below.
			douiactionParams.putAll(config);
			if(config.get("readOnlyMode")!=null) {
				douiactionParams.put("readOnly", config.get("readOnlyMode"));
				douiactionParams.remove("readOnlyMode");
			}
			if(config.get("pyDataTransform")!=null) {
				douiactionParams.put("model", config.get("pyDataTransform"));
				douiactionParams.remove("pyDataTransform");
			}
			douiactionParams.put("pyActivity", "@baseclass.doUIAction");
			douiactionParams.put("replaceCurrent", "true");
			// The copy drops the page-check keys but keeps pzPrimaryPage from the original map.
			douiactionParams.remove("checkForNewPage");
			douiactionParams.remove("pzPrimaryPageName");
			featureList.add(douiactionParams);
			
			List<String> activitiesToRegister = new ArrayList<>();
			activitiesToRegister.add("pzEmptyActivity");
			// The pzEmptyActivity registration happens only in the replace-current case.
			registerActivity(activitiesToRegister);
			
		}
		featureList.add(config);
		return featureList;
	}
	
	/**
	 * Returns null if behaviorPage is null, or if pyActionAPI is absent or not a page.
	 */
	private ClipboardPage getActionPage(ClipboardPage behaviorPage) {
		ClipboardPage pg_pyActionAPI = null;
		if(behaviorPage!=null) {
			ClipboardProperty cp_pyActionAPI = behaviorPage.getIfPresent("pyActionAPI");
			if(cp_pyActionAPI!=null && cp_pyActionAPI.isPage()) {
				pg_pyActionAPI = cp_pyActionAPI.getPageValue();
			}
		}
		return pg_pyActionAPI;
	}

	/**
	 * Supplies the fallback action page by calling getBehaviorPage with the SHOWHARNESS type and
	 * the named page class.
	 */
	@Override
	public ClipboardPage getDefaultActionPage() {
		return getBehaviorPage(IUIAction.ActionType.SHOWHARNESS, "Embed-DesktopAPI-ShowHarness");
	}

}
