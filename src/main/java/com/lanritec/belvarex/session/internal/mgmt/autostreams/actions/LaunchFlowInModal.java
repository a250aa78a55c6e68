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

/**
 * Builds the request parameters for opening a flow in a modal window; values that are not literals
 * are only taken at run-time.
 */
public class LaunchFlowInModal  extends BaseUIAction  {
   
	private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final LogHelper oLog = new LogHelper(LaunchFlowInModal.class);
    
    /**
	 * Constructor 
	 * @param aPrThread
	 * @param aConfig
	 */
	public LaunchFlowInModal(Map<String, String> aConfig, IPRThread aPrThread) {
		super(aConfig, aPrThread);
	}
	
	/*
	 * Gathers the parameters for the modal flow from the "pyActionAPI" 
	 * page of the behavior
	 */
	private void processFlowParams(ClipboardPage pg_pyActionAPI, Map<String, String> params) {
		// True when the names and values must be read from pages (pyName/pyValue) rather than from
		// the property names and values of pyCallParams.
		boolean bFlowParams = false;

		// Look first for the run-time list. Fall back to the design-time list.
		ClipboardProperty cp_Parameters = pg_pyActionAPI.getIfPresent("pyCallParams");
		
		// If no run-time parameters were defined OR we're in a run-time context,
		// get the design-time parameters.
		if (isRuntime() || cp_Parameters == null) {
			// Look for configurable parameters in design-time location
			cp_Parameters = pg_pyActionAPI.getIfPresent("pyFlowParameters");
			// At run-time pyFlowParameters always wins, even when pyCallParams is present.
			bFlowParams = true;
		}

		if ((cp_Parameters != null)  && (cp_Parameters.size() > 0)) {
			// At least one parameter was found
        	Iterator<ClipboardProperty> paramItr = cp_Parameters.iterator();
        	// Collects every non-blank name joined by "&", e.g. "a&b&c", including names whose
        	// value was left out.
        	String strParamNames = "";

        	while (paramItr.hasNext()) {
        		String strParamName;
        		String strParamValue;
        		ClipboardProperty cp_param = paramItr.next();
        		
        		if (bFlowParams) {
        			// Get the name and value from a list of pages
        			ClipboardPage pg_param = cp_param.getPageValue();
            		strParamName = pg_param.getString("pyName");
        			strParamValue = pg_param.getString("pyValue");
        		} else {
        			// Get name and value from a list of properties
        			strParamValue = cp_param.getStringValue();
        			strParamName = cp_param.getName();
        		}

        		// The name is taken as is; the value is added only if it is a literal
        		//   or we are at run-time.
        		if (StringUtils.isNotBlank(strParamName)) {
        			
        			// Puts "&" only between names, so the list never starts or ends with a
        			// separator.
        			if (StringUtils.isNotBlank(strParamNames)) {
        				strParamNames = strParamNames + "&";
        			}
        			strParamNames = strParamNames + strParamName;
        			// A name is listed in modalFlowParams even when its value is blank or a
        			// non-literal at design-time, so it can still be supplied later.
        			if (StringUtils.isNotBlank(strParamValue) && (StringUtils.isLiteral(strParamValue) || isRuntime())) {
        				// Add the parameter name and value to the params map
        				params.put(strParamName, strParamValue);
        			}
        		}
        	} // End-While list of parameters

        	// Add the names of parameters
			if (StringUtils.isNotBlank(strParamNames)) {
				// Add the flow parameter names to the params map
				params.put("modalFlowParams", strParamNames);
			}
        } // End-if parameters were found


	}

	@Override
	public Map<String, String> getConfigFromActionPage(ClipboardPage behaviorPage) {
		// Returns null when there is no behavior page or pyActionAPI is not a page; the method
		// then returns null rather than an empty map.
		ClipboardPage pg_pyActionAPI = getActionPage(behaviorPage);
		Map<String, String> params = null;

		if (pg_pyActionAPI != null) {
    		// extract all the config parameters
			params = new HashMap<String, String>();

			// 
			// First step is to pull out values that are always in the same location regardless
			//   of the context (run-time vs design-time).
			//
	    	String strSelectedFlow = pg_pyActionAPI.getString("pySelectedFlow");
	    	String strUsingPage = pg_pyActionAPI.getString("pyUsingPage");
	    	String strClassName = pg_pyActionAPI.getString("pyFlowClass");
	    	// pyOverrideTemplate is read only when present, so a missing property means the
	    	// default template is used.
	    	boolean overrideTemplate = (pg_pyActionAPI.getIfPresent("pyOverrideTemplate") != null) ? pg_pyActionAPI.getBoolean("pyOverrideTemplate") : false; 
            String strTemplateName = overrideTemplate ? pg_pyActionAPI.getString("pyCustomTemplateName") : "pyModalFlowTemplate";

            //
            // If run-time and no flow & class are found at design-time,
            //   get the run-time flow properties
			//
            if (isRuntime() && 
            		StringUtils.isBlank(strSelectedFlow) && 
            		StringUtils.isBlank(strClassName)) {
            	
            	// The run-time names are used only when both flow and class are blank; the
            	// template is replaced as well, even if it ends up blank.
            	strSelectedFlow = pg_pyActionAPI.getString("pyFlowName");
            	strClassName = pg_pyActionAPI.getString("pyClassName");
            	strTemplateName = pg_pyActionAPI.getString("pyCustomTemplateName");
            }

            //
            // Process all other action parameters depending on the context.
            //
            // Process flow name.
    		if (StringUtils.isNotBlank(strSelectedFlow) && (StringUtils.isLiteral(strSelectedFlow) || isRuntime())) {
    			// Add the selected flow to the params map
    			params.put("modalFlowType", strSelectedFlow);

    			// Process any parameters
    			processFlowParams(pg_pyActionAPI, params);
    		}

    		// Process the class name. Same as flow name above.
    		if (StringUtils.isNotBlank(strClassName) && (StringUtils.isLiteral(strClassName) || isRuntime())) {
    			// if a class was provided, add it to the map
    			params.put("modalInsClass", strClassName);
    		}

    		// The using page is also pulled from the same location regardless of context.
    		// Add the using page to the map of params. Same as flow name above.
    		if (StringUtils.isNotBlank(strUsingPage) && (StringUtils.isLiteral(strUsingPage) || isRuntime())) {
    			// Add modalUsingPage to params map
    			params.put("modalUsingPage", strUsingPage);
    			// Add usingpage name
    			params.put("UsingPage", strUsingPage);
    			//Add pagetocopy name
    			params.put("PagesToCopy", strUsingPage);
    		}

    		// Always process the template name.
            if (StringUtils.isNotBlank(strTemplateName) && (StringUtils.isLiteral(strTemplateName) || isRuntime())) {
    			// if a template was provided, add it to the map
    			params.put("templateStreamName", strTemplateName);
    		}
	    }
    	return params;
	}

	/**
	 * Always returns three steps in order: the configured flow, removeThead, then
	 * GoToPreviousTask.
	 */
	@Override
	public List<Map<String, String>> getStaticParams(Map<String, String> actionConfig) {
		List<Map<String, String>> featureList = new ArrayList<Map<String, String>>();

		// A null config still produces the fixed steps; a given map is changed in place.
		if (actionConfig == null)
			actionConfig = new HashMap<String, String>();

		actionConfig.put("pyActivity", "pzPerformFlow");
		// Configure UIAction to close the current flow and open the modal flow
		//   in its place
		actionConfig.put("FlowInModal", "true");
		
		Map<String, String> removeTheadConfig = new HashMap<String, String>();
		removeTheadConfig.put("pyActivity", "removeThead");
		
		Map<String, String> goToPreviousTask = new HashMap<String, String>();
		goToPreviousTask.put("pyActivity", "GoToPreviousTask");
		
		featureList.add(actionConfig);
		featureList.add(removeTheadConfig);
		featureList.add(goToPreviousTask);
		
		return featureList;
	}
	
    @Override
    public ClipboardPage getDefaultActionPage() {
    	return getBehaviorPage(IUIAction.ActionType.LAUNCHFLOWINMODAL, "Embed-DesktopAPI-RunFlow");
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
}
