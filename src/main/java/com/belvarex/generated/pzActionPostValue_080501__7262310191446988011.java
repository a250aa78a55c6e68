/*
 * Writes Java source text into the first-use assembler kept on pyGenJava under pyFUAInstance, then
 * appends a postValue action fragment. The emitted block declares a stream name, page name and
 * property target, and registers an action request that reloads the cell with them. It also
 * registers a runActivity UI action when the cell page does not set pyAutoHTML. invoke adapts a
 * positional argument array to the static method, and the metadata accessors return the fixed rule
 * identity array.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

/**
 * The Generated Java class for the Rule : Rule-Utility-Function PZCONTROL  pzActionPostValue 
 **/

public class pzActionPostValue_080501__7262310191446988011 extends pega_uiengine_pzcontrol implements Function    { 

    private   static final LogHelper oLog              = new LogHelper(com.belvarex.generated.pega_uiengine_pzcontrol.class);
    public Object invoke(Object[] aArgs) throws Exception {
        // Arguments arrive by position: navigation flag, generation page, cell page; the Boolean
        // unboxes into the primitive parameter.
        pzActionPostValue08_05_01((Boolean)aArgs[0], (ClipboardPage)aArgs[1], (ClipboardPage)aArgs[2]);
        return null;
    }
    public static final void pzActionPostValue08_05_01( boolean bIsNavigationAction , ClipboardPage pyGenJava , ClipboardPage cellPage ){ 
        PRThread thrHandle = ThreadContainer.get();
        PublicAPI tools = thrHandle.getPublicAPI();
        FirstUseAssembler assembler = null;
        if(pyGenJava != null){
            assembler = (FirstUseAssembler)pyGenJava.getObject("pyFUAInstance");
        }
        
        // This opening brace, together with the closing one emitted last, scopes the declared
        // locals to the emitted block.
        assembler.addCode("{String strStreamName=\"\";");
        assembler.addCode("String strPropertyTarget =\"\";");
        assembler.addCode("String strPageName =\"\";");
        if(tools.getPrimaryPage() != null){

            // The stream name is read now and written into the emitted text as a quoted literal;
            // it stays empty when there is no primary page.
            assembler.addCode("strStreamName=\""+ tools.getPrimaryPage().getString("pyStreamName") + "\";");

        }
        // Unlike the stream name, the page name is looked up by the emitted code when that code
        // runs.
        assembler.addCode("if(tools.getPrimaryPage() != null){");
        assembler.addCode(" strPageName = tools.getPrimaryPage().getName();");
        assembler.addCode("}");
        // With isValueList equal to "true", the target comes from pzGetActiveName passed through
        // crossScriptingFilter; otherwise it is the active property's entry handle, or empty when
        // nothing is active.
        if(tools.getParamValue("isValueList").equals("true")){

            assembler.addCode("strPropertyTarget = StringUtils.crossScriptingFilter(pega_uiengine_pzcontrol.pzGetActiveName((PegaStreamAPI)tools,true));");

        }else{
            assembler.addCode("if(tools.getActive() != null){");
            assembler.addCode("strPropertyTarget = tools.getActive().getEntryHandle();");
            assembler.addCode("}");
        }
        boolean isAutoGenControl = false;
        if(cellPage != null){
            isAutoGenControl = cellPage.getBoolean("pyAutoHTML");                   
        }
        if(!isAutoGenControl) {
            
            assembler.addCode("Map<String, String> config = new HashMap<String, String>();");
            assembler.addCode("config.put(\"pyActivity\", \"pzRunActionWrapper\");");
            assembler.addCode("config.put(\"pzActivity\", \"ReloadCell\");");
            assembler.addCode("config.put(\"StreamName\", strStreamName);");
            assembler.addCode("config.put(\"pyPropertyTarget\", strPropertyTarget ); "); 
            assembler.addCode("config.put(\"pySubAction\",\"runAct\");");
            assembler.addCode("config.put(\"inStandardsMode\",\"true\");");     
            assembler.addCode("pega.getUIEngine().getUIAction(\"runActivity\", config).register();");
        
        }
        // This request registration is emitted in both cases, after the optional runActivity
        // block; the emitted text refers to pzAuto, so that name must be in scope where the code
        // lands.
        assembler.addCode("com.lanritec.belvarex.priv.runtime.IActionRequest actionRequest = pzAuto.getActionRequest();");    
        assembler.addCode("actionRequest.registerFixedParameter(\"pyActivity\", \"ReloadCell\"); ");
        assembler.addCode("actionRequest.registerFixedParameter(\"pyPropertyTarget\", strPropertyTarget ); "); 
        assembler.addCode("actionRequest.registerFixedParameter(\"StreamName\", strStreamName); ");  
        assembler.addCode("actionRequest.registerFixedParameter(\"pzPrimaryPageName\", strPageName); "); 
        assembler.addCode("pzAuto.registerActionRequest(actionRequest);");
        assembler.addCode("}");
        // The fragment opens two brackets and closes one, so ["postValue",[":event"] leaves the
        // outer array open; only navigation actions get its closing bracket here.
        pzActionAppendConstant( "[\"postValue\"," + "[\":event\"" + "]", assembler);
        if(bIsNavigationAction) {
            pzActionAppendConstant( "]" , assembler) ;
        }
    }
    /**
     * Element 0 is the function name and element 2 its version string;
     * getRuleSetForUnqualifiedVersion pairs element 4 with element 2, and pzGetMetaData hands out
     * this same array instance.
     */
    private static final String[] pzMetadataString = {
        "pzActionPostValue",        
        "RULE-UTILITY-FUNCTION PZCONTROL PZACTIONPOSTVALUE--(BOOLEAN,CLIPBOARDPAGE,CLIPBOARDPAGE) #20200623T114924.749 GMT",        
        "08-05-01",        
        "20200626T092833.607 GMT",        
        "Pega-UIEngine",        
        "Final"};        

    public final String[] pzGetMetaData() {    
        return pzMetadataString;
    }
    public static String[] getRuleSetForUnqualifiedVersion() {
        return new String[] {pzMetadataString[4], pzMetadataString[2]}; 
    }
}
