/*
 * Provides the init step of the data access snippet family; its generator method emits no code and
 * reads nothing from the context page, so it changes neither the assembler nor the page.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

public class dataAccessMethodInit_080101__839200144566305630 extends pega_rulesengine_dataaccessfua implements Function
{
  private static final com.lanritec.belvarex.priv.LogHelper oLog = new com.lanritec.belvarex.priv.LogHelper(pega_rulesengine_dataaccessfua.class);

  public dataAccessMethodInit_080101__839200144566305630()
  {
    super();
  }

  /**
   * The casts still happen, so a call with fewer than two arguments or the wrong types throws even
   * though the target method does nothing.
   */
  public Object invoke(Object[] args) throws Exception
  {
    dataAccessMethodInit08_01_01((PublicAPI)args[0], (ClipboardPage)args[1]);
    return null;
  }

  public static final void dataAccessMethodInit08_01_01(PublicAPI tools, ClipboardPage context)
  {
  }

    private static final String pzMetadataString[] = {
        "dataAccessMethodInit",
        "RULE-UTILITY-FUNCTION DATAACCESSFUA DATAACCESSMETHODINIT #20180713T132723.131 GMT",
        "08-01-01",
        "20180713T132723.131 GMT",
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
