/*
 * Emits the client script for finishing an assignment: a user-start marker followed by a
 * form-submit entry that names the FinishAssignment activity. When no generation page is passed,
 * the method registers a fixed pyActivity parameter on the runtime's action request at once; when
 * one is passed, it takes an assembler from that page and appends equivalent Java source lines, so
 * the registration happens whenever that code later runs. The output order is fixed: mobile
 * transition, opening constant, request block, closing constant, then an optional bracket for
 * navigation actions.
 */
package com.belvarex.generated;

//class file for manually authored function pzActionFinishAssignment

public class pzActionFinishAssignment_080101__5539448748783737447 extends com.belvarex.generated.pega_uiengine_pzcontrol implements com.lanritec.belvarex.pub.runtime.Function
{


    /**
     * Slots 2 and 4 may hold null, since a cast of null succeeds; a null slot 2 selects run-time
     * mode below.
     */
    @Override
    public Object invoke(Object aAobj[]) throws Exception {
        pzActionFinishAssignment08_01_01(
            (com.lanritec.belvarex.pub.clipboard.ClipboardPage )aAobj[0],
            ((Boolean )aAobj[1]).booleanValue(),
            (com.lanritec.belvarex.pub.clipboard.ClipboardPage )aAobj[2],
            (com.lanritec.belvarex.priv.runtime.IAutoStreamRuntime )aAobj[3],
            (java.lang.StringBuffer )aAobj[4]
        );

        return null;
    
    }


    private static final com.lanritec.belvarex.priv.LogHelper oLog = new com.lanritec.belvarex.priv.LogHelper(com.belvarex.generated.pega_uiengine_pzcontrol.class);




//Function pzActionFinishAssignment
//contains: 08_01_01
//base ruleset: Pega-UIEngine
//current ruleset: Pega-UIEngine
public static final void pzActionFinishAssignment08_01_01(com.lanritec.belvarex.pub.clipboard.ClipboardPage pgActionAPI, boolean bIsNavigationAction, com.lanritec.belvarex.pub.clipboard.ClipboardPage pyGenJava, com.lanritec.belvarex.priv.runtime.IAutoStreamRuntime pzAuto, StringBuffer conditionBuffer) {
    com.lanritec.belvarex.pub.context.PRThread thrHandle = com.lanritec.belvarex.pub.context.ThreadContainer.get();
    thrHandle.getPublicAPI();

    // a generation page means the action is assembled as code instead of run
    com.lanritec.belvarex.pub.generator.FirstUseAssembler scriptAssembler = null;
    // Run-time mode is the default, and scriptAssembler stays null in that mode, so the append
    // helpers below receive a null assembler.
    boolean bIsRunTime= true;
    if (pyGenJava!=null){
        scriptAssembler = (com.lanritec.belvarex.pub.generator.FirstUseAssembler)pyGenJava.getObject("pyFUAInstance");
        bIsRunTime =false;
    }

// The mobile transition is written before the setUserStart constant, and conditionBuffer is passed
// only here.
pzSetMobileTransition(pgActionAPI, pyGenJava, conditionBuffer);
// The constant closes the setUserStart entry but leaves the doFormSubmit entry, its argument array
// and a quoted string all open for the closing constant below.
pzActionAppendConstant("[\"setUserStart\",[\"FINISHASSIGNMENT\"]],[\"doFormSubmit\",[\"pyActivity=FinishAssignment\",\":this\",\"", scriptAssembler);
//build action request
if (bIsRunTime){
    
    // pzAuto is dereferenced only in run-time mode, so it must be non-null whenever pyGenJava is
    // null.
    com.lanritec.belvarex.priv.runtime.IActionRequest actionRequest = pzAuto.getActionRequest();

    actionRequest.registerFixedParameter("pyActivity", "FinishAssignment");
    pzAuto.registerActionRequest(actionRequest);
    
} else{
    // The four appended lines form one braced block whose closing brace comes from the last line;
    // the statements mirror the run-time branch, so both modes register the same fixed parameter.
    pzActionAppendln("{",scriptAssembler, false, false);
        pzActionAppendln("com.lanritec.belvarex.priv.runtime.IActionRequest actionRequest = pzAuto.getActionRequest();",scriptAssembler, true, false);
        pzActionAppendln("actionRequest.registerFixedParameter(\"pyActivity\", \"FinishAssignment\");", scriptAssembler, false, false);
        pzActionAppendln("pzAuto.registerActionRequest(actionRequest);}", scriptAssembler, false, false);
}
//close the submit action
pzActionAppendConstant("\",\":event\"]", scriptAssembler);
// Only navigation actions get the bracket that closes the doFormSubmit entry; other callers must
// close it themselves.
if (bIsNavigationAction){
    pzActionAppendConstant("]", scriptAssembler);
}




}








    /**
     * Same layout as the other metadata arrays, with version "08-01-01" at index 2 and the ruleset
     * name at index 4.
     */
    private final static String pzMetadataString[] = {
            "pzActionFinishAssignment", //Name
            "RULE-UTILITY-FUNCTION PZCONTROL PZACTIONFINISHASSIGNMENT--(CLIPB4281A841AE2C9D90A1C4923B41464152 #20180713T133343.075 GMT", //internal name
            "08-01-01", //current ruleset version
            "20180713T133343.075 GMT", //current timestamp
            "Pega-UIEngine", //ruleset current
            "Final" //ruleset state
        };

	@Override
    public final String[] pzGetMetaData() {
        return pzMetadataString;
    }

    
    public static String[] getRuleSetForUnqualifiedVersion() {
		return new String[] { pzMetadataString[4], pzMetadataString[2]};
	}
    

}
