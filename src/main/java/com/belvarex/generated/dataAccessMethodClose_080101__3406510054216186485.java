/*
 * Supplies the close step of the data access snippet family; its generator method takes the
 * PublicAPI and the context page and emits nothing, so running it leaves the assembler's code
 * unchanged.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

public class dataAccessMethodClose_080101__3406510054216186485 extends pega_rulesengine_dataaccessfua implements Function
{
  private static final com.lanritec.belvarex.priv.LogHelper oLog = new com.lanritec.belvarex.priv.LogHelper(pega_rulesengine_dataaccessfua.class);

  public dataAccessMethodClose_080101__3406510054216186485()
  {
    super();
  }

  /**
   * The casts still run, so fewer than two arguments or wrong types throw, even though the target
   * method does nothing.
   */
  public Object invoke(Object[] args) throws Exception
  {
    dataAccessMethodClose08_01_01((PublicAPI)args[0], (ClipboardPage)args[1]);
    return null;
  }

  public static final void dataAccessMethodClose08_01_01(PublicAPI tools, ClipboardPage context)
  {
  }

    private static final String pzMetadataString[] = {
        "dataAccessMethodClose",
        "RULE-UTILITY-FUNCTION DATAACCESSFUA DATAACCESSMETHODCLOSE #20180713T132723.120 GMT",
        "08-01-01",
        "20180713T132723.120 GMT",
        "Pega-RulesEngine",
        "Yes"
    };

    public final String[] pzGetMetaData()
    {
        return pzMetadataString;
    }

    /**
     * Returns a new array holding the fifth and then the third metadata entry; the second element
     * is therefore 08-01-01.
     */
    public static String[] getRuleSetForUnqualifiedVersion()
    {
        return new String[] { pzMetadataString[4], pzMetadataString[2]};
    }
}
