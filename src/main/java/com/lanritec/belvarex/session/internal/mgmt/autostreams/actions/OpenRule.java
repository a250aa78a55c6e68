/*
 * Builds the configuration for the Desktop API open-rule action in two stages.
 * getConfigFromActionPage reads the handle and the version-resolution choice from a behavior
 * page's pyActionAPI page into a flat map. getStaticParams turns such a map into three launch
 * maps. When a specific version is not requested, it first resolves the handle by running the
 * pzGetRuleInfo activity and reading the JSON reply from the thread page's pyXMLStream.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams.actions;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.runtime.IUIAction;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class is for Desktop API - OpenRule
 * 
 */
public class OpenRule extends BaseUIAction {
	
	private static final String VERSION = ModuleVersion.register("$Id:$");
	private static final LogHelper oLog = new LogHelper(OpenRule.class);

	public OpenRule(Map<String, String> aConfig, IPRThread aPrThread) {
		super(aConfig, aPrThread);
	}

	/**
	 * This method returns map that contains the handle and version resolution details.
	 * 
	 * @param behaviorPage
	 * @return Map<String,String>
	 */
	@Override
	public Map<String, String> getConfigFromActionPage(ClipboardPage behaviorPage) {

		Map<String, String> params = null;
		// A null behavior page yields null, while a missing action page or a rejected handle
		// yields an empty map.
		if (behaviorPage != null) {
			params = new HashMap<>();
			ClipboardPage pg_pyActionAPI = getActionPage(behaviorPage);
			if (pg_pyActionAPI != null) {

				String strHandle = pg_pyActionAPI.getString("pyHandle");
				// Use the handle only if it is literal or at runtime.
				if (StringUtils.isLiteral(strHandle) || isRuntime()) {
					String strResolveType = pg_pyActionAPI.getString("pyPromptResolveType");
					String strCondition = pg_pyActionAPI.getString("pyWhen");
					String strOpenSpecificVersion = "";

					// The resolve type picks the version flag. Empty falls back to the page's own
					// pyOpenSpecificVersion, "open_specific" forces "true" and "rule_resolve"
					// forces "false". Any other value leaves the flag unset and stores the pyWhen
					// condition as pyBlockName, so getStaticParams decides the flag later.
					if (strResolveType.isEmpty()) {
						strOpenSpecificVersion = pg_pyActionAPI.getString("pyOpenSpecificVersion");
					} else if ("open_specific".equals(strResolveType)) {
						strOpenSpecificVersion = "true";
					} else if ("rule_resolve".equals(strResolveType)) {
						strOpenSpecificVersion = "false";
					} else {
						params.put("pyBlockName", strCondition);
					}
					// A blank flag is left out rather than stored empty; getStaticParams treats a
					// missing flag like "false" and resolves the handle.
					if (StringUtils.isNotBlank(strOpenSpecificVersion)) {
						params.put("openSpecificVersion", strOpenSpecificVersion);
					}
					params.put("openHandle", strHandle);
				}
			}
		}

		return params;
	}

	
	
	/**
	 * This method returns the list of static parameters required to make the Desktop API - Open Rule specific work.
	 * @param aConfig the action configuration
	 * @return List<Map<String,String>>
	 */
	@Override
	public List<Map<String, String>> getStaticParams(Map<String, String> aConfig) {
		
		String strPortalName = prThread.getThreadPage().getString("pxPortal");
		List<Map<String, String>> featureList = new ArrayList<>();
		
		if(aConfig == null) {
			aConfig = new HashMap<>();
		}
		String strOpenHandle = aConfig.get("openHandle");
		if (StringUtils.isNotBlank(strOpenHandle)) {
			// Check if when condition is defined for the handle.			
			String stropenSpecificVersion = aConfig.get("openSpecificVersion");
			String strBlockName = aConfig.get("pyBlockName");
			// A when-condition name overrides any stored flag: the condition is evaluated here
			// through the public API, and its result becomes "true" or "false".
			if (StringUtils.isNotBlank(strBlockName)) {
				StringMap whenKeys = new HashStringMap();
				whenKeys.putString("pyBlockName", strBlockName);
				PublicAPI tools = this.prThread.getPublicAPI();
				if (tools.evaluateWhen(whenKeys)) {
					stropenSpecificVersion = "true";
				} else {
					stropenSpecificVersion = "false";
				}
			}			
			if (!"true".equals(stropenSpecificVersion)) {
				// When no specific version is requested, resolve the handle through pzGetRuleInfo.
				PublicAPI tools = this.prThread.getPublicAPI();
				ClipboardPage pg_ThreadPage = this.prThread.getThreadPage();
				StringMap activityKeys = new HashStringMap();
				activityKeys.put("pxObjClass", "Rule-Obj-Activity");
				activityKeys.put("pyClassName", "@baseclass");
				activityKeys.put("pyActivityName", "pzGetRuleInfo");
				// The activity reports through pyXMLStream, so the current value is saved and
				// cleared first, then put back after the reply is read; skipping the restore would
				// leave the reply on the thread page.
				String strXMLStream = pg_ThreadPage.getString("pyXMLStream");
				pg_ThreadPage.putString("pyXMLStream", "");
				ParameterPage params = new ParameterPage();
				params.putParamValue("InsHandle", strOpenHandle);
				params.putParamValue("OpenSpecificVersion", "false");
				tools.doAction(activityKeys, tools.getStepPage(), params);
				String strJSONResposne = pg_ThreadPage.getString("pyXMLStream");
				pg_ThreadPage.putString("pyXMLStream", strXMLStream);
				// A temporary page parses the reply, and its "output" property becomes the
				// resolved handle; if parsing fails, the handle keeps its unresolved value.
				ClipboardPage pg_Resposne = tools.createPage("", "");
				try {
					pg_Resposne.adoptJSONObject(strJSONResposne);
					strOpenHandle = pg_Resposne.getString("output");
					pg_Resposne.removeFromClipboard();
				} catch (InvalidStreamError e) {
					e.printStackTrace();
					oLog.info("Exception while adopting the JSON.");
				}
			}

		}

		// Three maps are returned in a fixed order: the doUIAction call, the WBOpenLaunch call and
		// the pzGetFormType call.
		Map<String, String> actionConfig = new HashMap<>();
		Map<String, String> ruleFormType = new HashMap<>();
		ruleFormType.put("pyActivity", "@baseclass.pzGetFormType");
		Map<String, String> WBOpenLaunchConfig = new HashMap<String, String>();		
		
		actionConfig.put("action", "openRuleSpecific");
		actionConfig.put("portalName", strPortalName);
		actionConfig.put("pyActivity", "@baseclass.doUIAction");
		
		WBOpenLaunchConfig.put("pyActivity", "WBOpenLaunch");
		WBOpenLaunchConfig.put("portalName", strPortalName);
		WBOpenLaunchConfig.put("Action", "Open");
		
		if (StringUtils.isNotBlank(strOpenHandle)) {
			actionConfig.put("openHandle", strOpenHandle);
			
			WBOpenLaunchConfig.put("InsHandle", strOpenHandle);
			
			//Deriving the class name from Handle
			if (strOpenHandle != null && strOpenHandle.indexOf(" ") >= 0) {
				String strClassName = strOpenHandle.substring(0, strOpenHandle.indexOf(" "));
				if (StringUtils.isNotBlank(strClassName)) {
					ruleFormType.put("ClassName", strClassName.toUpperCase());
				}
			}
		}
		
	
		featureList.add(actionConfig);
		featureList.add(WBOpenLaunchConfig);
		featureList.add(ruleFormType);
		return featureList;
	}

	/**
	 * Returns the pyActionAPI page, or null when the behavior page is null or the property is
	 * absent or not a page.
	 */
	private ClipboardPage getActionPage(ClipboardPage behaviorPage) {

		ClipboardPage pg_pyActionAPI = null;
		if (behaviorPage != null) {
			ClipboardProperty cp_pyActionAPI = behaviorPage.getIfPresent("pyActionAPI");
			if (cp_pyActionAPI != null && cp_pyActionAPI.isPage()) {
				pg_pyActionAPI = cp_pyActionAPI.getPageValue();
			}
		}
		return pg_pyActionAPI;
	}

	@Override
	public ClipboardPage getDefaultActionPage() {

		return getBehaviorPage(IUIAction.ActionType.OPENRULE, "Embed-DesktopAPI-OpenRule");
	}


}
