package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

/**
 * <p>Rule definition: RULE-UTILITY-FUNCTION:UTILITIES:PXGETSTEPPAGEREFERENCE (#20180713T142134.102 GMT)</p>
 * <p>For simple activities, gets the reference to the page that a simple activity action works on</p>
 *
 */
public class pxGetStepPageReference_080101_7321281174641851825 extends pega_appdefinition_utilities implements Function
{

  private static final LogHelper oLog =
    new LogHelper(pega_appdefinition_utilities.class);

  /**
   *
   *
   * @throws Exception
   */
    public Object invoke(Object[] aArgs) throws Exception
    {
        String pzReturnValue = pxGetStepPageReference08_01_01();

        return pzReturnValue;
    }

  /**
   * <p>Default implementation of function.</p>
   *

   */
  public static final String pxGetStepPageReference08_01_01()
  {
     // Assumes a current thread exists; without one this throws NullPointerException. The cast
     // fails if the PublicAPI is not a PegaAPI.
     PublicAPI tools = PegaAPI.class.cast(ThreadContainer.get().getPublicAPI());
     // Throws if there is no step page.
     return tools.getStepPage().getReference();
  }


  private static final String[] pzMetadataString = {
    "pxGetStepPageReference",
    "RULE-UTILITY-FUNCTION UTILITIES PXGETSTEPPAGEREFERENCE #20180713T142134.102 GMT",
    "08-01-01",
    "20180713T142134.102 GMT",
    "Pega-AppDefinition",
    "Final"
  };

  /* (non-Javadoc)
   * @see Function#pzGetMetaData()
   */
  public final String[] pzGetMetaData()
  {
    return pzMetadataString;
  }

  /* (non-Javadoc)
   * @see Function#getRuleSetForUnqualifiedVersion()
   */
  public static String[] getRuleSetForUnqualifiedVersion()
  {
    return new String[] {pzMetadataString[4], pzMetadataString[2]};
  }
}
