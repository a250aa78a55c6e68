/*
 * Opens the perform method in the assembled source: it records the step page, saves the current
 * backward-chaining flag, then sets chaining from bAllowMissingProperties. The body snippet
 * restores the saved flag in its finally clause, and the finish snippet closes the method and
 * declares the fields used here, so this snippet must come first of the three.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

public class dataAccessMethodHeader_080101__2856513245791703793 extends pega_rulesengine_dataaccessfua implements Function
{
  private static final com.lanritec.belvarex.priv.LogHelper oLog = new com.lanritec.belvarex.priv.LogHelper(pega_rulesengine_dataaccessfua.class);

  public dataAccessMethodHeader_080101__2856513245791703793()
  {
    super();
  }

  public Object invoke(Object[] args) throws Exception
  {
    dataAccessMethodHeader08_01_01((PublicAPI)args[0], (ClipboardPage)args[1]);
    return null;
  }

  public static final void dataAccessMethodHeader08_01_01(PublicAPI tools, ClipboardPage context)
  {
    FirstUseAssembler fua = (FirstUseAssembler)context.getObject(".pyFUAInstance");
    fua.isEditing();
    fua.setDeclarativeRule(true);
    fua.addCode("public void perform() {\n");
    fua.addCode("	myStepPage = tools.getStepPage();\n");
    // The flag must be saved before the next emitted line changes it; otherwise the body's finally
    // clause would restore the new value instead of the caller's.
    fua.addCode("	bInitialChaining = pega.isBackwardChaining();\n");
    fua.addCode("	\n");
    fua.addCode("	pega.setBackwardChaining(!bAllowMissingProperties);\n");
    fua.addCode("\n");
  }

    private static final String pzMetadataString[] = {
        "dataAccessMethodHeader",
        "RULE-UTILITY-FUNCTION DATAACCESSFUA DATAACCESSMETHODHEADER #20180713T132723.127 GMT",
        "08-01-01",
        "20180713T132723.127 GMT",
        "Pega-RulesEngine",
        "Yes"
    };

    public final String[] pzGetMetaData()
    {
        return pzMetadataString;
    }

    public static String[] getRuleSetForUnqualifiedVersion()
    {
        return new String[] { pzMetadataString[4], pzMetadataString[2]};
    }
}
