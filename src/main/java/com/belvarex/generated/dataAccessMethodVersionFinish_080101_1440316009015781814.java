/*
 * Emits the closing brace and newline that end a versioned method opened by the version-header
 * snippet. Calls must be paired, one finish after each header, or the assembled class has
 * unbalanced braces.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

public class dataAccessMethodVersionFinish_080101_1440316009015781814 extends pega_rulesengine_dataaccessfua implements Function
{
  private static final com.lanritec.belvarex.priv.LogHelper oLog = new com.lanritec.belvarex.priv.LogHelper(pega_rulesengine_dataaccessfua.class);

  public dataAccessMethodVersionFinish_080101_1440316009015781814()
  {
    super();
  }

  public Object invoke(Object[] args) throws Exception
  {
    dataAccessMethodVersionFinish08_01_01((PublicAPI)args[0], (ClipboardPage)args[1]);
    return null;
  }

  public static final void dataAccessMethodVersionFinish08_01_01(PublicAPI tools, ClipboardPage context)
  {
    FirstUseAssembler fua = (FirstUseAssembler)context.getObject(".pyFUAInstance");
    // This brace is followed by a newline, unlike the bare brace of the finish snippet, so the
    // next emitted text starts on its own line.
    fua.addCode("}\n");
  }

    private static final String pzMetadataString[] = {
        "dataAccessMethodVersionFinish",
        "RULE-UTILITY-FUNCTION DATAACCESSFUA DATAACCESSMETHODVERSIONFINISH #20180713T132723.134 GMT",
        "08-01-01",
        "20180713T132723.134 GMT",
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
