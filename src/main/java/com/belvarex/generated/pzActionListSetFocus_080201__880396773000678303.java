package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

public class pzActionListSetFocus_080201__880396773000678303 extends pega_uiengine_pzcontrol implements Function {

    private static final LogHelper oLog = new LogHelper(pega_uiengine_pzcontrol.class);

    /**
     * Default constructor.
     */
    public pzActionListSetFocus_080201__880396773000678303() {}

    /*
     *  Executes the function with the arguments unpacked from params.
     *  @return always null
     */
    @Override
    public Object invoke(Object[] params) throws Exception {
        pzActionListSetFocus08_02_01(((ClipboardPage)params[0]) /* pgActionAPI */, ((Boolean)params[1]).booleanValue() /* bIsNavigationAction */, ((ClipboardPage)params[2]) /* pyGenJava */);
        return null;
    }
    
    /**
     * Java code for the RULE-UTILITY-FUNCTION PZACTIONLISTSETFOCUS version 08-02-01.
     * @param pgActionAPI The current action API object
     * @param bIsNavigationAction Is this a navigation action
     * @param pyGenJava The current java generating helper
     */     
    public static final void pzActionListSetFocus08_02_01(ClipboardPage pgActionAPI, boolean bIsNavigationAction, ClipboardPage pyGenJava) {
	    FirstUseAssembler assembler = null;
	 
	    // Without a generation page the assembler stays null and is passed on as null.
	    if (pyGenJava != null) { 
	        assembler = (FirstUseAssembler)pyGenJava.getObject("pyFUAInstance"); 
	    }
	    
	    String pyItem = pgActionAPI.getString("pyItem");
	    String strOffset = "0";
	
	    // Any pyItem other than nextItem or previousItem gives offset 0; for example nextItem
	    // gives {"offset":1}.
	    if (!pyItem.equals(""))
	    {
	        if (pyItem.equals("nextItem"))
	        {
	            strOffset = "1";
	        }
	        else if (pyItem.equals("previousItem"))
	        {
	            strOffset = "-1";
	        }
	    }
	
	    String methodName = "doGridAction";
	    String closeBrace = "]";
	    PRThread thrHandle =  ThreadContainer.get();
	    PublicAPI tools = thrHandle.getPublicAPI();
	
	    // doGridAction is used only when pzIsGrid is true and isTemplatizedGrid is false; every
	    // other case uses doListAction.
	    if (!tools.getParamAsBoolean('s', "pzIsGrid") || tools.getParamAsBoolean('s', "isTemplatizedGrid"))
	        methodName = "doListAction";
	    
	    String behaviorString = "[\"" + methodName + "\",[\":event\",\"SETFOCUS\",null,{\"offset\":" + strOffset + "}";
	    
	    // A navigation action wraps the action in an outer array, so it needs a second closing
	    // bracket.
	    if (bIsNavigationAction)
	        closeBrace = "]]";
        
        pzActionAppendConstant(behaviorString + closeBrace, assembler);
    }



    /**
     * Immutable metadata about the pzActionListSetFocus rule, 
     * or the relevant version of it for this class only, as an array of Strings:
     * <ul><li>0: rule name (unqualified) = “pzActionListSetFocus”</li><li>1: operation name and full qualified version of the specific ruleset that requested this version = "RULE-UTILITY-FUNCTION PZCONTROL PZACTIONLISTSETFOCUS #20180915T103511.020 GMT"</li><li>2: piecewise unqualified ruleset version = “08-02-01”</li><li>3: complete qualified version = “20180915T103511.020 GMT”</li><li>4: rule set to which this class and all related artifacts belong (unqualified) = “Pega-UIEngine”</li><li>5: rule set maturity level = “Final”</li></ul>
     */
    private static final String[] pzMetadataString = new String[]{"pzActionListSetFocus", "RULE-UTILITY-FUNCTION PZCONTROL PZACTIONLISTSETFOCUS #20180915T103511.020 GMT", "08-02-01", "20180915T103511.020 GMT", "Pega-UIEngine", "Final"};
    /** {@inheritDoc} */
    @Override
    public final String[] pzGetMetaData() {
        return pzMetadataString; 
    }
  
    /**
     * Identify the latest unqualified ruleset version and rule set under which the corresponding rule instance belongs.
     * @return an array of Strings:
     * <ul><li>0: rule set</li><li>1: latest ruleset version</li></ul>
     */     
    public static String[] getRuleSetForUnqualifiedVersion() {
        return new String[] { "Pega-UIEngine", "08-02-01" };
    }
    
}
