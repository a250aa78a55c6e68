/*
 * Turns an open-wizard behavior definition into the parameter map for a UI action call.
 * getConfigFromActionPage reads the behavior's pyActionAPI page and first sets defaults: the
 * wizard class, a default target activity and, when allowed, a filtered wizard label.
 * processParameters then applies the pyParameters list on top, so supplied values can replace, add
 * or remove entries. getStaticParams stamps the activity, action name and the requester's current
 * portal onto that config and returns it as a one-element list. getDefaultActionPage supplies the
 * default behavior page for the OPENWIZARD action type.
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class OpenWizard extends BaseUIAction {
    private static final String VERSION = ModuleVersion.register("$Id:$");
	private static final LogHelper oLog = new LogHelper(OpenWizard.class);
	
	/**
	 * Constructor
	 * @param aConfig configuration info
	 * @param aPrThread The requester thread
	 */
	public OpenWizard(Map<String, String> aConfig, IPRThread aPrThread) {
		super(aConfig, aPrThread);
    }
	
	/**
	 * Get a map of parameters from the behavior definition
	 * @param behaviorPage   Clipboard page containing the behavior definition
	 * @return Map containing configuration parameters specific to the implementing class.
	 */
	@Override
	public Map<String, String> getConfigFromActionPage(ClipboardPage behaviorPage) {
		// This stays null only when behaviorPage is null; a behavior page without a pyActionAPI
		// page yields an empty map instead.
		Map<String, String> params = null;
		
		if (behaviorPage != null) {
			ClipboardPage pg_pyActionAPI = getActionPage(behaviorPage);
			params = new HashMap<String, String>();
			
			if (pg_pyActionAPI != null) {
				String className = pg_pyActionAPI.getString("pyClass");
				String wizardLabel = pg_pyActionAPI.getString("pywizardLabel");
				
				params.put("className", className);
				// Default target, which processParameters replaces, or removes, when a pyActivity
				// parameter is supplied.
				params.put("targetActivity", "StartWizard");
				
				// The label is kept when it is a literal, and at runtime it is kept whatever it
				// holds; either way it goes through the cross-scripting filter first.
				if (StringUtils.isLiteral(wizardLabel) || isRuntime()) {
					wizardLabel = StringUtils.crossScriptingFilter(wizardLabel);
					params.put("wizardLabel", wizardLabel);
				}
				
				// This runs after the defaults are set so that supplied parameters override them.
				processParameters(pg_pyActionAPI, params);
			}
		}
		
		return params;
	}
	
	/**
	 * Return the list of parameter maps for this action
	 * @param config configuration info
	 * @return A list of parameters
	 */
	@Override
	public List<Map<String, String>> getStaticParams(Map<String, String> config) {
		String strPortalName = prThread.getThreadPage().getString("pxPortal");
        
        List<Map<String, String>> featureList = new ArrayList<Map<String, String>>();
        
        // A null config is replaced by a fresh map; otherwise the caller's map is changed in place
        // and returned as the list's only element.
        if (config == null) {
            config = new HashMap<String, String>();
        }
        
        config.put("pyActivity", "@baseclass.doUIAction");
        config.put("action", "openWizard");
        config.put("portalName", strPortalName);        
        
        featureList.add(config);
        
        return featureList;
	}
	
	/**
	 * Each pyParameters entry is a page holding pyName and pyValue; names are matched
	 * case-insensitively against the two special keys, and all other names are stored as given.
	 */
	private void processParameters(ClipboardPage pg_pyActionAPI, Map<String, String> params) {
		ClipboardProperty cp_Params = pg_pyActionAPI.getIfPresent("pyParameters");
		if ((cp_Params != null) && cp_Params.size() > 0) {
			Iterator iterParams = cp_Params.iterator();
			ClipboardPage pg_Param = null;
			String strParamName, strParamValue;
			
			while (iterParams.hasNext()) {
				pg_Param = ((ClipboardProperty) iterParams.next()).getPageValue();
				strParamName = pg_Param.getString("pyName");
				strParamValue = pg_Param.getString("pyValue");
				
				strParamValue = strParamValue.trim();
				
				// The pyActivity parameter is stored as targetActivity, and the old value is
				// removed first, so a non-literal value leaves no targetActivity in the map at
				// all.
				if ("pyActivity".equalsIgnoreCase(strParamName)) {
					strParamName = "targetActivity";
					// remove any existing parameter and override with what is supplied.
					params.remove(strParamName);
					if (StringUtils.isLiteral(strParamValue)) {
						strParamValue = processStringValue(strParamValue);
						// Only the text after the first dot is kept, e.g. "Work-.StartFlow" gives
						// "StartFlow"; with no dot, indexOf returns -1 and the whole value is
						// kept.
						strParamValue = strParamValue.substring(strParamValue.indexOf(".") + 1);
						
						params.put(strParamName, strParamValue);
					}
				} else if ("className".equalsIgnoreCase(strParamName)) {
					// The default className is likewise cleared first, so a non-literal value
					// leaves the map with no className.
					params.remove(strParamName);
					if (StringUtils.isLiteral(strParamValue)) {
						params.put(strParamName, strParamValue);
					}
				} else {
					// Any other literal parameter is added, and it may overwrite an earlier entry
					// such as wizardLabel.
					if (StringUtils.isLiteral(strParamValue)) {
						params.put(strParamName, strParamValue);
					}
				}
			}
		}
	}
	
	/**
	 * @param behaviorPage
	 * @return {@link ClipboardPage}
	 */
	private ClipboardPage getActionPage(ClipboardPage behaviorPage) {
		// Returns null when behaviorPage is null, when pyActionAPI is absent, or when pyActionAPI
		// is not a page.
		ClipboardPage pg_pyActionAPI = null;
		if (behaviorPage != null) {
			ClipboardProperty cp_pyActionAPI = behaviorPage.getIfPresent("pyActionAPI");
			if ((cp_pyActionAPI != null) && cp_pyActionAPI.isPage()) {
				pg_pyActionAPI = cp_pyActionAPI.getPageValue();
			}
		}
		return pg_pyActionAPI;
	}
	
	/**
	 * @return {@link ClipboardPage}
	 */
	@Override
	public ClipboardPage getDefaultActionPage() {
		return getBehaviorPage(IUIAction.ActionType.OPENWIZARD, "Embed-DesktopAPI-OpenWizard");
	}
}
