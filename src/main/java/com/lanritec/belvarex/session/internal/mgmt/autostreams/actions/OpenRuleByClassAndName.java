/*
 * Builds the configuration for the Desktop API action that opens a rule by class and instance
 * name. getConfigFromActionPage copies pyInsName and pyObjClass from the behavior page's
 * pyActionAPI page. getStaticParams expands that map into four maps for the doUIAction, launch,
 * form-type and rule-info activities, with the portal name read from the thread page's pxPortal.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams.actions;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.runtime.IUIAction;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class is for Desktop API - OpenRuleByClassAndName
 * 
 */
public class OpenRuleByClassAndName extends BaseUIAction {

	private static final String VERSION = ModuleVersion.register("$Id:$");
	private static final LogHelper oLog = new LogHelper(OpenRuleByClassAndName.class);

	public OpenRuleByClassAndName(Map<String, String> aConfig, IPRThread aPrThread) {
		super(aConfig, aPrThread);
	}

	/**
	 * This method returns map that contains the instance name and class details.
	 * 
	 * @param behaviorPage
	 * @return Map<String,String>
	 */
	@Override
	public Map<String, String> getConfigFromActionPage(ClipboardPage behaviorPage) {

		Map<String, String> params = null;
		// Returns null for a null behavior page, otherwise a map that may be empty.
		if (behaviorPage != null) {
			params = new HashMap<>();
			ClipboardPage pg_pyActionAPI = getActionPage(behaviorPage);
			if (pg_pyActionAPI != null) {
				String strInsName = pg_pyActionAPI.getString("pyInsName");
				String strClassName = pg_pyActionAPI.getString("pyObjClass");
				
				// Each name is checked separately, so outside runtime a literal class with a
				// non-literal instance name yields only objClass.
				if (StringUtils.isLiteral(strInsName) || isRuntime()) {
					params.put("insName", strInsName);
				}
				
				if (StringUtils.isLiteral(strClassName) || isRuntime()) {
					params.put("objClass", strClassName);
				}
			}
		}

		return params;
	}

	
	/**
	 * This method returns a list of static parameters required to make the Desktop API - Open Rule By Class And Name work.
	 * @param aConfig the action configuration
	 * @return List<Map<String,String>>
	 */
	@Override
	public List<Map<String, String>> getStaticParams(Map<String, String> aConfig) {

		String strPortalName = prThread.getThreadPage().getString("pxPortal");
		List<Map<String, String>> featureList = new ArrayList<>();
		if (aConfig == null) {
			aConfig = new HashMap<>();
		}
		// The caller's map is modified in place and returned as the first list entry, so the
		// action, portal and activity keys stay visible to the caller afterward.
		aConfig.put("action", "openRuleByClassAndName");
		aConfig.put("portalName", strPortalName);
		aConfig.put("pyActivity", "@baseclass.doUIAction");

		// Get RuleInfo config and FormType config and add aConfig to the list.
		Map<String, String> wbOpenLaunchConfig = new HashMap<>();
		Map<String, String> ruleFormType = new HashMap<>();
		Map<String, String> ruleInfoMap = new HashMap<>();

		wbOpenLaunchConfig.put("pyActivity", "WBOpenLaunch");
		wbOpenLaunchConfig.put("Action", "Open");
		wbOpenLaunchConfig.put("target", "popup");
		wbOpenLaunchConfig.put("portalName", strPortalName);
		
		String strInsName = aConfig.get("insName");
		String strObjClass = aConfig.get("objClass");
		
		// The same values go under different keys: WBOpenLaunch takes InsName and ObjClass, rule
		// info takes InsName and ClassName, and form type takes the class upper-cased, so "Ab-Cd"
		// becomes "AB-CD". Blank values are left out of all three.
		if (StringUtils.isNotBlank(strInsName)) {
            wbOpenLaunchConfig.put("InsName", strInsName);
            ruleInfoMap.put("InsName", strInsName);
            ruleInfoMap.put("InsName", strInsName);			
		}
		if (StringUtils.isNotBlank(strObjClass)) {
            wbOpenLaunchConfig.put("ObjClass", strObjClass);
			ruleInfoMap.put("ClassName", strObjClass);
			ruleFormType.put("ClassName", strObjClass.toUpperCase());
		}
				
		ruleFormType.put("pyActivity", "@baseclass.pzGetFormType");
		ruleInfoMap.put("pyActivity", "@baseclass.pzGetRuleInfo");
		
		// The list order is fixed: action config, WBOpenLaunch, pzGetFormType, pzGetRuleInfo.
		featureList.add(aConfig);
		featureList.add(wbOpenLaunchConfig);
		featureList.add(ruleFormType);
		featureList.add(ruleInfoMap);
		return featureList;
	}

	/**
	 * Returns the pyActionAPI page, or null when the behavior page is null or the property is
	 * missing or not a page.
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
		return getBehaviorPage(IUIAction.ActionType.OPENRULEBYCLASSANDNAME, "Embed-DesktopAPI-OpenRuleByClassAndName");
	}

}
