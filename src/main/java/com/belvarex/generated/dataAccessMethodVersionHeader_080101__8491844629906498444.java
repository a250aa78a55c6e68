/*
 * Opens a new private no-argument method in the assembled class, named by the assembler's
 * getUniqueID with the prefix performVersion, and saves that name on the context page in
 * pyParamMethodVersionName. The call-version snippet later reads that property to emit a call to
 * the method, and the version-finish snippet closes its body.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

public class dataAccessMethodVersionHeader_080101__8491844629906498444 extends pega_rulesengine_dataaccessfua implements Function
{
  private static final com.lanritec.belvarex.priv.LogHelper oLog = new com.lanritec.belvarex.priv.LogHelper(pega_rulesengine_dataaccessfua.class);

  public dataAccessMethodVersionHeader_080101__8491844629906498444()
  {
    super();
  }

  public Object invoke(Object[] args) throws Exception
  {
    dataAccessMethodVersionHeader08_01_01((PublicAPI)args[0], (ClipboardPage)args[1]);
    return null;
  }

  public static final void dataAccessMethodVersionHeader08_01_01(PublicAPI tools, ClipboardPage context)
  {
    FirstUseAssembler fua = (FirstUseAssembler)context.getObject(".pyFUAInstance");
    String methodName = fua.getUniqueID("performVersion");
    // The property is overwritten on each call, so a later call-version snippet always targets the
    // most recently opened versioned method.
    context.putString("pyParamMethodVersionName", methodName);
    fua.addCode("private void ").append(methodName).append("() {\n");
  }

    private static final String pzMetadataString[] = {
        "dataAccessMethodVersionHeader",
        "RULE-UTILITY-FUNCTION DATAACCESSFUA DATAACCESSMETHODVERSIONHEADER #20180713T132723.137 GMT",
        "08-01-01",
        "20180713T132723.137 GMT",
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
