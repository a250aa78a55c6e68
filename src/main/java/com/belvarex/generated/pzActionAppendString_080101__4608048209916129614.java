package com.belvarex.generated;

/**
 * Summary: Generate code for this action
 * 
 */



/**
 * Generated Function:  pzActionAppendString
 */
public class pzActionAppendString_080101__4608048209916129614 extends pega_uiengine_pzcontrol  implements com.lanritec.belvarex.pub.runtime.Function {


    private static final com.lanritec.belvarex.priv.LogHelper oLog = new com.lanritec.belvarex.priv.LogHelper(pega_uiengine_pzcontrol.class);


    /**
    * @{inheritDoc}
    */
    @SuppressWarnings("unused")
    public Object invoke(Object[] aArgs) throws Exception {

    String tmp_param_1 = (String)aArgs[0];
    com.lanritec.belvarex.pub.generator.FirstUseAssembler tmp_param_2 = (com.lanritec.belvarex.pub.generator.FirstUseAssembler)aArgs[1];
    // Slot 0 is the text to append and slot 1 the assembler, which may be null.
    pzActionAppendString08_01_01(tmp_param_1,tmp_param_2);

        return null;
    }

    public final static void pzActionAppendString08_01_01(
            String appendStr,
            com.lanritec.belvarex.pub.generator.FirstUseAssembler assembler)
            {
        //A function that combines string and appends to js stream
        if (assembler != null) {
            // At assembly time the string goes into generated code as it is, with no surrounding
            // operators.
            assembler.emitASraw(appendStr);
        } else {
            com.lanritec.belvarex.pub.context.PRThread thrHandle  = com.lanritec.belvarex.pub.context.ThreadContainer.get();
            ((com.lanritec.belvarex.pub.runtime.StreamBuilderToolKit) thrHandle.getPublicAPI()).appendString(" + "+appendStr+" + "); //Add + to append the string
        }

    }


    /**   Keeps the ruleset and version information.
     */
    private static final String[] pzMetadataString = new String[]{
            "pzActionAppendString",                                  // Rule name
            "RULE-UTILITY-FUNCTION PZCONTROL PZACTIONAPPENDSTRING #20180713T133342.971 GMT",  // Instance ID
            "08-01-01",                                                   // Ruleset version name
            "20180713T133342.971 GMT",                                       // Date/Time
            "Pega-UIEngine",                      // Ruleset
            "Final"};                                                  // Ruleset version status

    /**
    * @return the meta data.
    */
    public final String[] pzGetMetaData() {
        return pzMetadataString;
    }

    /**
    * @return the ruleset and the ruleset version name.
    */
    public static String[] getRuleSetForUnqualifiedVersion() {
        String[] ruleSetInfo = new String[2];
        ruleSetInfo[0] = pzMetadataString[4];
        ruleSetInfo[1] = pzMetadataString[2];
        return ruleSetInfo;
    }

}
