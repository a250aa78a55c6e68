/*
 * Emits a call to the versioned method whose name the version-header snippet stored in
 * pyParamMethodVersionName, so that snippet has to run first on the same context page.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

public class dataAccessMethodCallVersion_080101__6553395750705343942 extends pega_rulesengine_dataaccessfua implements Function
{
  private static final com.lanritec.belvarex.priv.LogHelper oLog = new com.lanritec.belvarex.priv.LogHelper(pega_rulesengine_dataaccessfua.class);

  public dataAccessMethodCallVersion_080101__6553395750705343942()
  {
    super();
  }

  public Object invoke(Object[] args) throws Exception
  {
    // args[0] must be the PublicAPI and args[1] the context page, or the casts throw; the snippet
    // only writes into the assembler, and this method always returns null.
    dataAccessMethodCallVersion08_01_01((PublicAPI)args[0], (ClipboardPage)args[1]);
    return null;
  }

  public static final void dataAccessMethodCallVersion08_01_01(PublicAPI tools, ClipboardPage context)
  {
    FirstUseAssembler fua = (FirstUseAssembler)context.getObject(".pyFUAInstance");
    // If the property holds doIt, the emitted line is doIt(); followed by a newline.
    String methodName = context.getString("pyParamMethodVersionName");
    fua.addCode(methodName).append("();\n");
  }

    private static final String pzMetadataString[] = {
        "dataAccessMethodCallVersion",
        "RULE-UTILITY-FUNCTION DATAACCESSFUA DATAACCESSMETHODCALLVERSION #20180713T132723.116 GMT",
        "08-01-01",
        "20180713T132723.116 GMT",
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
