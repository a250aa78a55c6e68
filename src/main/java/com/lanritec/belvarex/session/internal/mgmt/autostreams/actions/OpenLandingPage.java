package com.lanritec.belvarex.session.internal.mgmt.autostreams.actions;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.runtime.IUIAction;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Builds parameters for opening a landing page, by either displaying a harness or creating new
 * work.
 */
public class OpenLandingPage extends BaseUIAction {

    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final LogHelper oLog = new LogHelper(OpenLandingPage.class);
	public OpenLandingPage(Map<String, String> aConfig, IPRThread aPrThread) {
		super(aConfig, aPrThread);
	}
	
	/*
	 * Gathers the parameters to display the harness from the "pyActionAPI." 
	 */
	private Map<String, String> processDisplayAction(ClipboardPage pg_pyActionAPI) {
		
		// Stays null when pyDisplay is absent, which makes the caller skip the common processing.
		Map<String, String> params = null;
    	
    	// Get the embedded display properties
    	ClipboardProperty cp_pyDisplay = pg_pyActionAPI.getIfPresent("pyDisplay");
    	if (cp_pyDisplay != null) {
        	// Get referenced class
        	String strClassName = pg_pyActionAPI.getString("pyClassName");
    		
        	// Get display properties
        	ClipboardPage pg_pyDisplay = cp_pyDisplay.getPageValue();
    		// Get referenced page
    		String strPage = pg_pyDisplay.getString("pyPage");

    		// Extract all the config parameters
			params = new HashMap<String, String>();
    		

			String strAction = pg_pyActionAPI.getString("pyAction");
			params.put("action", strAction);
			
	    	// Get the readonly value and trim it so it's in the right format
        	String bReadOnly = pg_pyDisplay.getString("pyReadOnly").trim();

    		// Harness name, filtered against cross-site scripting
        	String strHarnessName = StringUtils.crossScriptingFilter(pg_pyDisplay.getString("pyHarnessName"));
        	
        	String strModel = pg_pyDisplay.getString("pyModel");
        	
        	// Add the harness name to the params map only if it is a literal
    		//   or we are at run-time
        	if (StringUtils.isLiteral(strHarnessName) || isRuntime()) {
        		// Add harness name to action params
    			params.put("harnessName", strHarnessName);
        	}

        	// Add class name. If it is not a literal, assume that it is parameterized and true
        	//   value will be in the run-time param list
        	if (StringUtils.isLiteral(strClassName) || isRuntime()) {
        		// Add class name to action params
    			params.put("className", strClassName);
        	}
    		
    		// Do not include model in params if it is blank
    		if (StringUtils.isNotBlank(strModel)) {
    			params.put("model", strModel);
    		}
    		
    		// Do not include page in params if it is blank
    		if (StringUtils.isNotBlank(strPage)) {
    			params.put("pzPrimaryPageName", strPage);
    		}
    		
    		// Add read-only status of the page.
			params.put("readOnly", bReadOnly);
    	}
    	
    	return params;
	}
	
	private Map<String, String> processCreateNewWorkAction(ClipboardPage pg_pyActionAPI) {
		
		// Stays null when pyCreateNewWork is absent.
		Map<String, String> params = null;
    	
    	// Get the flow embedded properties
    	ClipboardProperty cpCreateNewWork = pg_pyActionAPI.getIfPresent("pyCreateNewWork");
    	if (cpCreateNewWork != null) {
        	// Get referenced flow properties
        	ClipboardPage pgCreateNewWork = cpCreateNewWork.getPageValue();
    		// Get flow name
    		String strFlowName = pgCreateNewWork.getString("pyFlowName");
    		// Get referenced class
        	String strClassName = pg_pyActionAPI.getString("pyClassName");
    		
    		// Extract all the config parameters
			params = new HashMap<String, String>();
    		params.put("action", "CreateNewWork");
			
        	
        	// Add the flow name to the params map only if it is a literal
    		//   or we are at run-time
        	if (StringUtils.isLiteral(strFlowName) || isRuntime()) {
        		// Add flow name to action params
    			params.put("flowName", strFlowName);
        	}

        	// Add class name. If it is not a literal, assume that it is parameterized and true
        	//   value will be in the run-time param list
        	if (StringUtils.isLiteral(strClassName) || isRuntime()) {
        		// Add class name to action params
    			params.put("className", strClassName);
        	}
    		
    	}
    	
    	return params;
	}
	
	private void processCommonConfig(ClipboardPage pg_pyActionAPI, 
			Map<String, String> params) {
		
		// Do common processing for all actions...
		//   Process 'Name' value and add it to the parameter list
		String strName = pg_pyActionAPI.getString("pyName");

        // The caption is localized before the literal check, so the check applies to the
        // translated text.
        PublicAPI tools = prThread.getPublicAPI();
        strName = tools.getLocalizedTextForString("pyCaption", strName);
        
        
    	if (StringUtils.isNotBlank(strName) && (StringUtils.isLiteral(strName) || isRuntime())) {
    		// Add the button label to the params map
    		params.put("label", strName);
    	}
    	
    	//Process parameters provided by data source 
    	processConfigParameters(pg_pyActionAPI, params);
    	
    	// Process the levels and add them to the map
    	processLevels(pg_pyActionAPI, params);
	}
	
	/**
	 * Adds each of levelA, levelB and levelC on its own; a blank level is skipped without
	 * affecting the others.
	 */
	private void processLevels(ClipboardPage pg_pyActionAPI, Map<String, String> params) {

		String strLevelA = pg_pyActionAPI.getString("pyLevelA");
    	String strLevelB = pg_pyActionAPI.getString("pyLevelB");
    	String strLevelC = pg_pyActionAPI.getString("pyLevelC");

    	if (StringUtils.isNotBlank(strLevelA) && (StringUtils.isLiteral(strLevelA) || isRuntime())) {
    		params.put("levelA", strLevelA);
    	}
    	
    	if (StringUtils.isNotBlank(strLevelB) && (StringUtils.isLiteral(strLevelB) || isRuntime())) {
    		params.put("levelB", strLevelB);
    	}
    	
    	if (StringUtils.isNotBlank(strLevelC) && (StringUtils.isLiteral(strLevelC) || isRuntime())) {
    		params.put("levelC", strLevelC);
    	}
	}
	
	//process parameters
	private void processConfigParameters(ClipboardPage pg_pyActionAPI, 
			Map<String, String> params){
		
		 ClipboardProperty cp_pyParameters = pg_pyActionAPI.getIfPresent("pyParameters");
		 
		 if ( (cp_pyParameters != null) && (cp_pyParameters.size() > 0)) {
			 Iterator paramsItr = cp_pyParameters.iterator();
			 // Names are joined by "&" in list order, e.g. "x&y", and go into paramKeys.
			 String paramNames = "";
			 
			 while (paramsItr.hasNext()) {
	    		ClipboardProperty param_ClipData = (ClipboardProperty) paramsItr.next();
	    		ClipboardPage pg_Paramerer = param_ClipData.getPageValue();
	    		String strParamName = pg_Paramerer.getString("pyName");
				String strParamValue = pg_Paramerer.getString("pyValue");
				
				if (StringUtils.isNotBlank(strParamName) ){
					 // Double quotes are removed from the value before the blank and literal
					 // checks; this assumes the value is non-null.
					 strParamValue = strParamValue.replaceAll("\"", "");
					 if (paramNames.isEmpty())
						 paramNames = paramNames + strParamName; 
					 else
						 paramNames = paramNames + "&" + strParamName; 
					// Add the parameter name and value to the params map
					if (StringUtils.isNotBlank(strParamValue) && (StringUtils.isLiteral(strParamValue) || isRuntime())) {
						params.put(strParamName, strParamValue);
					}
				}
		 }
			 if (StringUtils.isNotBlank(paramNames)){
				 // Add the parameter names to the params map.
				 params.put("paramKeys", paramNames);
			 }	 
		 }
	}
	
	@Override
	public Map<String, String> getConfigFromActionPage(ClipboardPage behaviorPage) {

		Map<String, String> params = null;

		if (behaviorPage != null) {
    		ClipboardPage pg_pyActionAPI = getActionPage(behaviorPage);

    		if (pg_pyActionAPI != null) {
    			// There are 2 action types: Display/CreateNewWork
    			String strAction = pg_pyActionAPI.getString("pyAction");

    			// The action name is compared case-insensitively; any other action leaves params
    			// null.
    			if ("Display".equalsIgnoreCase(strAction)) {
    				// Display harness action
    		    	params = processDisplayAction(pg_pyActionAPI);  	
    			} else if ("CreateNewWork".equalsIgnoreCase(strAction)) {
    	    		// Create and display the flow
    				
    				// Extract all the config parameters
    				params = processCreateNewWorkAction(pg_pyActionAPI);
    				
    			}

    			if (params != null) {
    				// Process parameters, labels, levels, etc that are common for these actions
    				processCommonConfig(pg_pyActionAPI, params);
    			}
	    	}
		}
	
    	return params;
						
	}


    @Override
	public List<Map<String, String>> getStaticParams(Map<String, String> aActionConfig) {
    	// The portal name is read from the thread page on every call, so it reflects the current
    	// portal.
    	String strPortalName = prThread.getThreadPage().getString("pxPortal"); // Fetches portal name which is used in activity.
		List<Map<String, String>> featureList = new ArrayList<Map<String, String>>();
		// A null config is replaced with a new map; a given map is changed in place and returned
		// as the only step.
		if (aActionConfig == null) {
			aActionConfig = new HashMap<String,String>();
		}

		aActionConfig.put("landingAction", "openlanding");

		//assign portal name
		aActionConfig.put("portalName", strPortalName);
		
		// setup activity's common params and action method
		aActionConfig.put("pyActivity", "@baseclass.doUIAction");
		
		featureList.add(aActionConfig);
		
		return featureList;
	}
	
	/*
     * Gets the "pyActionAPI" page from the top-level behaviorPage
     * @param behaviorPage null if design-time
     *		  top-level behavior page at runtime
     *        
     */
    private ClipboardPage getActionPage(ClipboardPage behaviorPage) {
		ClipboardPage pg_pyActionAPI = null;

		if (behaviorPage != null) {
			ClipboardProperty cp_pyActionAPI = behaviorPage.getIfPresent("pyActionAPI");
	    	if ((cp_pyActionAPI != null) && cp_pyActionAPI.isPage()) {
	    		pg_pyActionAPI = cp_pyActionAPI.getPageValue();
	    	}
		}
    	
		return pg_pyActionAPI;
	}

	@Override
	public ClipboardPage getDefaultActionPage() {
		return getBehaviorPage(IUIAction.ActionType.OPENLANDINGPAGE, "Embed-DesktopAPI-OpenLanding");
	}
}
