package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.PRAppRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.generator.RuleNotFoundException;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;

@SuppressWarnings({"unused","cast","rawtypes","unchecked"})
public  class getNavigationPath_080101_3309695663340595977 extends pega_processengine_flowutilities implements Function{

	private static final LogHelper oLog = new LogHelper(pega_processengine_flowutilities.class);

	public Object invoke(Object[] aArgs) throws Exception{
		boolean pzReturnValue = getNavigationPath08_01_01((ClipboardPage)aArgs[0], (String)aArgs[1], (String)aArgs[2], (String)aArgs[3], (String)aArgs[4], (Boolean)aArgs[5]);
		return pzReturnValue;
	}

/**
 * Runs the flow of the given class and type in navigation-path mode and reports
 * whether navigation steps were produced.
 *
 * @param workPage The primary page for the flow. If null, a new page of flowClass is created.
 * @param flowClass The class of the flow. If blank, the class of workPage is used.
 * If it differs from the class of workPage, a new page of this class is created.
 * @param flowType The flow type to run.
 * @param parentFlowPath Passed to the flow as the parentFlowPath parameter.
 * @param pageName Required. Name of the page where the navigation info is placed.
 * @param deferredLoad Passed to the flow as the deferredLoad parameter.
 * @return true if the page named pageName exists and has .pySteps; false if pageName is empty,
 * no flow class can be determined, the flow rule is not found, or no steps were produced.
 */
	public static final boolean getNavigationPath08_01_01(ClipboardPage workPage, String flowClass, String flowType, String parentFlowPath, String pageName, boolean deferredLoad){
		
		// A thread context is required, and without one the method fails before any argument is
		// checked.
		PublicAPI tools = null;
		PRThread thisThread = ThreadContainer.get();
		if(thisThread != null){
			tools = (PublicAPI)thisThread.getPublicAPI();
		}else{
			throw new PRAppRuntimeException("Pega-RULES", 0, "Unable to obtain current thread");
		}
		
		// pageName must not be null; an empty name returns false without creating a page.
		if (pageName.length() == 0){
			return false;
		}
		
		ClipboardPage flowPrimaryPage = workPage;
		if (flowPrimaryPage == null)
		{
			if (flowClass == null || flowClass.length() <= 0)
			{
				// When neither a page nor a class is given, an error page named pageName is
				// created so the caller can see why false was returned.
				ClipboardPage pgReturn = tools.createPage("Code-Flow-Navigation", pageName);
				pgReturn.addMessage("Unable to determine class of flow, no page or class given.");
				return false;
			}
			else
			{
				flowPrimaryPage = tools.createPage(flowClass, "");
			}
		}
		else{
			if(flowClass != null && flowClass.length() != 0){
				// A page of a different class is never reused. A fresh unnamed page of flowClass
				// becomes the flow's primary page, so workPage is left untouched.
				if (!flowPrimaryPage.getClassName().equals(flowClass)){
					flowPrimaryPage = tools.createPage(flowClass, "");
				}
			}else{
				// Filling flowClass here ensures the flow lookup below always has a class name.
				flowClass = flowPrimaryPage.getClassName();
			}
		}
		
		ParameterPage newParamsPage = new ParameterPage();
		// GetNavigationPath=true tells the flow to record its steps on pageName instead of running
		// normally.
		newParamsPage.putString("GetNavigationPath", "true");
		newParamsPage.putString("pageName", pageName);
		newParamsPage.putString("parentFlowPath", parentFlowPath);
		// deferredLoad is passed as a typed boolean parameter, unlike the string parameters above.
		newParamsPage.putParamValue("deferredLoad", 'S', deferredLoad);
		StringMap flow = new HashStringMap();
		flow.putString("pxObjClass", "Rule-Obj-Flow");
		flow.putString("pyClassName", flowClass);
		flow.putString("pyFlowType", flowType);
		
		try{
			// Runs the flow identified by class and type against the chosen primary page.
			tools.doActivity(flow, flowPrimaryPage, newParamsPage);
		}catch(RuleNotFoundException rnfe){
			// A missing flow rule is reported as a message on the primary page and turned into
			// false. Other exceptions propagate.
			flowPrimaryPage.addMessage(rnfe.getMessage());
			return false;
		}
		
		// Success is judged only by whether .pySteps exists on the named page, not by anything the
		// flow returned.
		if (tools.findPage(pageName) != null && tools.findPage(pageName).getIfPresent(".pySteps") != null){
			return true;
		}else{
			return false;
		}
		
	}



	private static final String[] pzMetadataString = new String[] {
		"getNavigationPath",
		"RULE-UTILITY-FUNCTION FLOWUTILITIES GETNAVIGATIONPATH #20180713T133139.074 GMT",
		"08-01-01",
		"20180713T133139.074 GMT",
		"Pega-ProcessEngine",
		"Final",
	};

    public final String[] pzGetMetaData()
    {
        return pzMetadataString;
    }



    public static String[] getRuleSetForUnqualifiedVersion(){
    	return new String[]{pzMetadataString[4], pzMetadataString[2]};
    }
}
