/*
 * Has the same generator entry point and argument contract as the stage generators, but its body
 * only fetches the assembler, its definition page and the .pyStages list. It then discards the
 * list and appends no code, so the emitted output for this step is empty.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.runtime.Function;

public class pzStage_OnProcessEnd_080101__4410202798200062440 extends pega_processengine_casetypefua implements Function {
    private static final LogHelper oLog = new LogHelper(pega_processengine_casetypefua.class);

    @Override
    public Object invoke(Object[] aArgs) throws Exception {
        // The page must be the assembler context and the suffix a String, although the suffix is
        // never used.
        pzStage_OnProcessEnd08_01_01((ClipboardPage) aArgs[0], (String) aArgs[1]);
        return null;
    }

    public static final void pzStage_OnProcessEnd08_01_01(ClipboardPage aAssemblerContext, String strCircumSuffix) {
        FirstUseAssembler fua = (FirstUseAssembler)aAssemblerContext.getObject(".pyFUAInstance");
        ClipboardPage pgCaseType = ((ClipboardPage)fua.getDefinition());
        // The result is not kept and nothing is passed to addCode.
        pgCaseType.getIfPresent(".pyStages");

    }
    
    public final String[] pzGetMetaData()
    {
        return pzMetadataString;
    }

    public static String[] getRuleSetForUnqualifiedVersion()
    {
      // Returns a new array holding the fifth metadata entry followed by the third.
      return new String[] { pzMetadataString[4], pzMetadataString[2] };
    }

    private static final String pzMetadataString[] = {
        "pzStage_OnProcessEnd", "RULE-UTILITY-FUNCTION CASETYPEFUA PZSTAGE_ONPROCESSEND #20180713T133137.478 GMT"
        , "08-01-01", "20180713T133137.478 GMT", "Pega-ProcessEngine", "Final"
    };

}
