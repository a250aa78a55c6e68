/*
 * Builds the client action text for opening a work item by key, in run-time mode (pyGenJava null)
 * or in code generation mode through a FirstUseAssembler. It first registers fixed action-request
 * parameters on pzAuto, either directly or by emitting equivalent Java lines inside a
 * brace-delimited scope. It then sets the mobile transition and appends
 * ["openWorkByHandle",["key","","element","target","skip","reload",{target}]], with an extra
 * closing bracket for navigation actions.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.runtime.IActionRequest;
import com.lanritec.belvarex.priv.runtime.IAutoStreamRuntime;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.runtime.StreamBuilderToolKit;

import java.util.List;
import java.util.UUID;

public class pzActionOpenWorkByHandle_080301__2191340356428685469 extends pega_uiengine_pzcontrol
implements Function
{
    private static final LogHelper oLog = new LogHelper(pega_uiengine_pzcontrol.class);

    /**
     * Nine positional slots, with the condition buffer in slot 8; null Booleans in slots 3 to 5
     * fail on unboxing. The method always returns null.
     */
    public Object invoke(
        Object aArgs[])
    throws Exception
    {
        /**
         * Macro generated invoke method which will call actual generated method.
         */
    
        pzActionOpenWorkByHandle08_03_01(
            (IAutoStreamRuntime)aArgs[0],
            (ClipboardPage)aArgs[1],
            (ClipboardPage)aArgs[2],
            (java.lang.Boolean)aArgs[3],
            (java.lang.Boolean)aArgs[4],
            (java.lang.Boolean)aArgs[5],
            (List)aArgs[6],
            (ClipboardPage)aArgs[7],
            (StringBuffer)aArgs[8]);
        return null;
    }

    public final static void pzActionOpenWorkByHandle08_03_01(
        IAutoStreamRuntime pzAuto, 
        ClipboardPage pgActionAPI,
        ClipboardPage cellPage,
        boolean bIsRowAction, 
        boolean bIsGrid,
        boolean bIsNavigationAction,
        List propRefList, 
        ClipboardPage pyGenJava,
        StringBuffer conditionBuffer)
    {        
        PRThread thrHandle = ThreadContainer.get();
        PublicAPI tools = thrHandle.getPublicAPI();
        FirstUseAssembler assembler = null;
        boolean isRunTime = true;
        if(pyGenJava!=null)
        {
            assembler = ((FirstUseAssembler)pyGenJava.getObject("pyFUAInstance"));
            isRunTime = false;
        }
        else
        {
            StreamBuilderToolKit kit = (StreamBuilderToolKit)tools;                
        }
        String key = pgActionAPI.getString("pyKey");      
        String elementName = pgActionAPI.getString("pyElementName");      
        String targetElement = pgActionAPI.getString("pyTargetElement");
        
        // Normalized to the text "true" or "false": "TRUE" gives "true", while null or any other
        // value gives "false".
        String skipConflictCheck = "true".equalsIgnoreCase(pgActionAPI.getString("pySkipConflictCheck")) + "";      
        String reloadAlways = pgActionAPI.getString("pyReloadAlways");      

        //Register the fixed parameters of the openWorkByHandle action request
        if (isRunTime) {
            // At run time the fixed parameters are registered on the live action request.
            IActionRequest actionRequest = pzAuto.getActionRequest();
            actionRequest.registerFixedParameter("pyActivity","@baseclass.doUIAction");
            actionRequest.registerFixedParameter("action", "openWorkByHandle");
            actionRequest.registerFixedParameter("key", key);    
            pzAuto.registerActionRequest(actionRequest);                                                
        } 
        else {                            
            // Opens a scope in the generated code that is closed by the brace emitted at the very
            // end.
            pzActionAppendln("{",assembler, true, false);        	    		    	   
            pzActionAppendln("com.lanritec.belvarex.priv.runtime.IActionRequest actionRequest = pzAuto.getActionRequest();",assembler, false, false);  
            pzActionAppendln("actionRequest.registerFixedParameter(\"pyActivity\", \"@baseclass.doUIAction\");",assembler, false, false);  
            pzActionAppendln("actionRequest.registerFixedParameter(\"action\", \"openWorkByHandle\");",assembler, false, false);  
            // In generation mode the key is registered only if it contains a double quote. The key
            // text is then spliced in as a Java expression, so "\"W-1\"" emits
            // registerFixedParameter("key", "W-1").
            if (key.contains("\"")) {                    
                pzActionAppendln("actionRequest.registerFixedParameter(\"key\", " + key + ");", assembler, false, false);
            }
            pzActionAppendln("pzAuto.registerActionRequest(actionRequest);",assembler, false, false);  
        }    	    		    	    	
        
        if(bIsNavigationAction)
        {
            // A random UUID replaces the element name only when it is the empty string; null is
            // left as is.
            String elementNameUUID = UUID.randomUUID().toString();	              
            if("".equals(elementName))
            {
                elementName = elementNameUUID;
            }
        } 


                  
        // Runs in both modes, with the caller's condition buffer.
        pzSetMobileTransition(pgActionAPI,pyGenJava,conditionBuffer);               



        pzActionAppendConstant("[\"openWorkByHandle\",[\"", assembler);         
        pzActionAppendValue(key, cellPage, bIsGrid, bIsRowAction, propRefList, assembler);        
        // The second slot of the action array is always an empty string.
        pzActionAppendConstant("\",\"\",\"", assembler);   
        pzActionAppendValue(elementName, cellPage, bIsGrid, bIsRowAction, propRefList, assembler);              
        pzActionAppendConstant("\",\"", assembler);   
        pzActionAppendValue(targetElement, cellPage, bIsGrid, bIsRowAction, propRefList, assembler); 
        pzActionAppendConstant("\",\"", assembler);   
        pzActionAppendConstant(skipConflictCheck, assembler);
        pzActionAppendConstant("\",\"", assembler); 
        pzActionAppendConstant(reloadAlways, assembler);
        pzActionAppendConstant("\",{", assembler);
        String pyIsTargetMicroDC = pgActionAPI.getString("pyIsTargetMicroDC");
        String pyTargetName = pgActionAPI.getString("pyTargetName");
        String pyACName = pgActionAPI.getString("pyACName");		
        // The case-sensitive "true" check routes the name through the current dynamic-container
        // instance, which requires tools to be a PegaAPI.
        if(pyIsTargetMicroDC!=null&&"true".equals(pyIsTargetMicroDC))
        {						
            pyACName = ((PegaAPI)tools).getUIEngine().getDCInstance().getUpdatedACName(pyACName);
        }		
        // A dynamicContainer target overrides any name computed above.
        if("dynamicContainer".equals(pyTargetName))
        {
            pyACName = pyTargetName;
        }		
        // An empty name leaves the trailing object as {}; otherwise it becomes
        // {"target":"<name>"}.
        if(!"".equals(pyACName))
        {	
            String pyTarget = "\"target\":\""+pyACName+"\""; 
            pzActionAppendConstant(pyTarget, assembler);
        }			        
        pzActionAppendConstant("}]", assembler);  
        // Without this bracket, non-navigation output leaves the outer array open when the method
        // returns.
        if(bIsNavigationAction) {
        pzActionAppendConstant("]", assembler);
        }  
        if (!isRunTime) {
            pzActionAppendln("}",assembler, false, true);        	    		    	   
        }
    }	

    private static final String pzMetadataString[] = {
        "pzActionOpenWorkByHandle", 
        "RULE-UTILITY-FUNCTION PZCONTROL PZACTIONOPENWORKBYHANDLE--(IAUTO591205311DA543B2EDDD2E46D0E6BB0F #20190520T072316.567 GMT",
        "08-03-01",
        "20190520T072316.567 GMT",
        "Pega-UIEngine",
        "Final"
    };

    public final String[] pzGetMetaData()
    {
        return pzMetadataString;
    }
 
    public static String[] getRuleSetForUnqualifiedVersion()
    {
        // Returns elements 4 and 2 in a new array, so callers cannot change the shared metadata.
        return (new String[]{pzMetadataString[4], pzMetadataString[2]}); 
    }
}
