/*
 * Turns a create-new-work behavior page into flat configuration, then into the request parameter
 * sets the UI posts. getConfigFromActionPage reads the nested pyActionAPI page and copies into one
 * map the class and flow names, the flow or rule parameters and, when no flow name is set, the
 * case initialisation properties; each list of names is also recorded as an ampersand-joined
 * string. getStaticParams consumes that map: it keeps it as the doUIAction request and builds a
 * second map for the NewFromFlow activity, using the joined name lists to pick which entries to
 * copy across.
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

public class CreateNewWork extends BaseUIAction {
	private static final String VERSION = ModuleVersion.register("$Id:$");	
	private static final LogHelper oLog = new LogHelper(CreateNewWork.class);	
	private static final String PYCLASSNAME = "pyClassName";
	private static final String PYFLOWNAME = "pyFlowName";	
	private static final String PYACTIVITY = "pyActivity";	
	private static final String ACTIONNAME = "createNewWork";
	private static final String PORTALNAME = "portalName";
	private static final String ACTION = "action";	
	private static final String REQUESTOR = "REQUESTOR";
	
	/**
	 * These two fields are static and are reassigned by getFlowParameters on every call, so
	 * getConfigFromActionPage picks its parameter key names locally instead of reading them.
	 */
	private static String strParamName = "pyParametersParamName";
	private static String strParamValue = "pyParametersParamValue";	
	private static String strCaseInitPropName = "pyName";
	private static String strCaseInitPropValue = "pyValue";		

	public CreateNewWork(Map<String, String> aConfig, IPRThread aPrThread) {
		super(aConfig, aPrThread);
	}
 
	/**
	 * Returns null when the behavior page is null, when pyActionAPI is absent or when it is not a
	 * page; callers treat null as no configuration.
	 */
	private ClipboardPage getActionPage(ClipboardPage behaviorPage){
		ClipboardPage pg_pyActionAPI = null;
		if(behaviorPage != null){
			ClipboardProperty cp_pyActionAPI = behaviorPage.getIfPresent("pyActionAPI");
			if(cp_pyActionAPI != null  && cp_pyActionAPI.isPage()){				
				pg_pyActionAPI = cp_pyActionAPI.getPageValue();	
			}			
		}
		return pg_pyActionAPI;
	}
	
	/**
	 * Prefers pzRuleParameters over pyFlowParameters and returns null when neither exists. As a
	 * side effect it sets the shared static key names to match the list it found.
	 */
	private ClipboardProperty getFlowParameters(ClipboardPage pg_pyActionAPI){
		ClipboardProperty cp_flowParams = null;
		//ruleParameters 
		strParamName = "pyParametersParamName";
		strParamValue = "pyParametersParamValue";	
		cp_flowParams = pg_pyActionAPI.getIfPresent("pzRuleParameters");
		if(cp_flowParams ==null){
			//flowparamters
			strParamName = "pyName";
			strParamValue = "pyValue";				
			cp_flowParams = pg_pyActionAPI.getIfPresent("pyFlowParameters");
		}
		return cp_flowParams;
	}
	
	/**
	 * Tries pyCaseInitProperties first, falls back to pyCaseInitialisationProperties, and returns
	 * null when neither exists.
	 */
	private ClipboardProperty getCaseInitProperties(ClipboardPage pg_pyActionAPI){
		ClipboardProperty cp_caseInitProps = null;		
        //pyCaseInitialisationProperties or pyCaseInitProperties
		cp_caseInitProps = pg_pyActionAPI.getIfPresent("pyCaseInitProperties");
        if (cp_caseInitProps == null) {
            cp_caseInitProps = pg_pyActionAPI.getIfPresent("pyCaseInitialisationProperties");
        }		
        
		return cp_caseInitProps;
	}	
	
	/**
	 * Returns null when there is no pyActionAPI page; otherwise returns a map, which may be empty.
	 */
	@Override
	public Map<String, String> getConfigFromActionPage(com.lanritec.belvarex.pub.clipboard.ClipboardPage behaviorPage) {
		ClipboardPage pg_pyActionAPI = getActionPage(behaviorPage);
		Map<String, String> params = null;
		if(pg_pyActionAPI != null){
			params = new HashMap();			
			String strClassName = pg_pyActionAPI.getString(PYCLASSNAME);
			String strFlowName = pg_pyActionAPI.getString(PYFLOWNAME);
			// A literal class name is stored even when blank, but a flow name must also be
			// non-blank.
			if(StringUtils.isLiteral(strClassName)) {
				params.put("className",strClassName);
			}		
			if((StringUtils.isNotBlank(strFlowName)) && StringUtils.isLiteral(strFlowName)) {
				params.put("flowName", strFlowName);
			}			
			ClipboardProperty cp_flowParams = getFlowParameters(pg_pyActionAPI);
			// The key names come from the same pzRuleParameters presence test that
			// getFlowParameters uses, so they always match the list it returned.
			boolean isRuleParams = pg_pyActionAPI.getIfPresent("pzRuleParameters") != null;
			String paramNameKey = isRuleParams ? "pyParametersParamName" : "pyName";
			String paramValueKey = isRuleParams ? "pyParametersParamValue" : "pyValue";
			if(cp_flowParams != null &&cp_flowParams.size() >0){
				Iterator itrParams = cp_flowParams.iterator();
				// Names are joined in list order. For example, entries a=1 and b=2 give "a&b" and
				// put a and b into params. A name is recorded even when its value is empty or
				// skipped.
				String flowParamNames ="";
				while(itrParams.hasNext()){
					ClipboardProperty flowParam = (ClipboardProperty)itrParams.next();
					ClipboardPage pg_param = flowParam.getPageValue();
					 String paramName = pg_param.getString(paramNameKey); 
					 if(!paramName.isEmpty()){
						String paramValue =  pg_param.getString(paramValueKey);		
						if(!flowParamNames.isEmpty()){
							flowParamNames += "&";
						}
						flowParamNames += paramName;
						//at runtime any value is put, otherwise only literal values
						if(!paramValue.isEmpty()){
							// At runtime every non-empty value is kept; otherwise only literal
							// values are kept, each passed through processStringValue.
							if(isRuntime() || StringUtils.isLiteral(paramValue)) {
								params.put(paramName,processStringValue(paramValue));
							}
						}
					 }
				}
				
				if(!flowParamNames.isEmpty()){
					params.put("flowParamNames",flowParamNames);
				}
			}	
			/*Case Init properties*/
			if(StringUtils.isBlank(strFlowName)){
				ClipboardProperty cp_caseInitProps = getCaseInitProperties(pg_pyActionAPI);
				if(cp_caseInitProps != null && cp_caseInitProps.size() >0 ){
					Iterator itrProps = cp_caseInitProps.iterator();
					String casePropNames ="";
					while(itrProps.hasNext()){
						ClipboardProperty caseInitProp = (ClipboardProperty)itrProps.next();
						ClipboardPage pg_param = caseInitProp.getPageValue();
						 String propName = pg_param.getString(strCaseInitPropName); 
						 if(!propName.isEmpty()){
							// A leading dot is dropped, so ".Status" is stored under "Status".
							if(propName.indexOf(".") ==0)
							{
								propName = propName.substring(1, propName.length());
							}
							String propValue =  pg_param.getString(strCaseInitPropValue);	
							if(!casePropNames.isEmpty()){
								casePropNames += "&";
							}
							casePropNames += propName;
							if(!propValue.isEmpty()){
								if(isRuntime() || StringUtils.isLiteral(propValue)) {
									params.put(propName,processStringValue(propValue));
								}
							}
						 }
					}
					
					// getStaticParams reads this key with the same spelling, so the two must stay
					// identical.
					if(!casePropNames.isEmpty()){
						params.put("caseIntializationProperties",casePropNames);
					}
				}	
			}
			/*Case Init properties*/					
		}
		return params;
	}	

	/**
	 * Adds pyActivity, action and, outside web mashup, portalName to the caller's map, mutating it
	 * in place, or to a new map when null. Returns exactly two maps: the doUIAction request first
	 * and the NewFromFlow request second.
	 */
	@Override
	public List<Map<String, String>> getStaticParams(Map<String, String> actionConfig) {
		String strPortalName = prThread.getThreadPage().getString("pxPortal");
		List<Map<String, String>> featureList = new ArrayList();
		if(actionConfig == null){
			actionConfig = new HashMap();
		}
		actionConfig.put(PYACTIVITY, "@baseclass.doUIAction");
		actionConfig.put(ACTION, ACTIONNAME);
		if(!isWebMashup()){
			actionConfig.put(PORTALNAME, strPortalName);
		}		
		Map<String, String> newFromFlowConfig = new HashMap();
		// Defaults to Work-.NewFromFlow; this is replaced by className.NewFromFlow, together with
		// InsClass, when a class name is configured.
		newFromFlowConfig.put(PYACTIVITY, "Work-.NewFromFlow");
		String className = actionConfig.get("className");
		String flowName = actionConfig.get("flowName");
		String strflowParamNames = actionConfig.get("flowParamNames");
		String caseIntializationProperties = actionConfig.get("caseIntializationProperties");					
		if(className != null && !className.isEmpty()){
			newFromFlowConfig.put(PYACTIVITY, className+".NewFromFlow");
			newFromFlowConfig.put("InsClass", className);
		}
		if(flowName != null && !flowName.isEmpty()){
			newFromFlowConfig.put("FlowType", flowName);
		}
		//Put this on NewFromFlow parameters
		if(strflowParamNames !=null && !strflowParamNames.isEmpty()){
			newFromFlowConfig.put("flowParamNames", strflowParamNames);
			// Splitting recovers each name. For example, "a&b" copies a and b from actionConfig
			// when their values are non-empty; names without a kept value still appear in
			// flowParamNames.
			String[] params = strflowParamNames.split("&");
			for(int index = 0;index < params.length;index++){
				String paramName = params[index];
				String paramValue = actionConfig.get(paramName);
				if(paramValue !=null && !paramValue.isEmpty()){
					newFromFlowConfig.put(paramName, paramValue);
				}
			}
		}	
		
		/*Adding Case Init properties*/
		if(caseIntializationProperties !=null && !caseIntializationProperties.isEmpty()){
			newFromFlowConfig.put("caseIntializationProperties", caseIntializationProperties);
			// Handled the same way as flow parameters, so a property and a parameter with the same
			// name share one entry.
			String[] props = caseIntializationProperties.split("&");
			for(int index = 0;index < props.length;index++){
				String propName = props[index];
				String propValue = actionConfig.get(propName);
				if(propValue !=null && !propValue.isEmpty()){
					newFromFlowConfig.put(propName, propValue);
				}
			}
		}
		/*Adding Case Init properties*/				
		
		featureList.add(actionConfig);
		featureList.add(newFromFlowConfig);
		return featureList;
	}

	
	/**
	 * Used when no behavior page is supplied; it is looked up under the CREATENEWWORK action type.
	 */
	@Override public ClipboardPage getDefaultActionPage() {
		return getBehaviorPage(IUIAction.ActionType.CREATENEWWORK, "Embed-DesktopAPI-CreateNewWork"); 
	}
}
