package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.Function;

/**
 * <p>Rule definition: RULE-UTILITY-FUNCTION:PXRULEMANAGEMENT:PXGETPROPERTYVALUE--(CLIPBOARDPAGE,STRING) (#20180713T135617.938 GMT)</p>
 * <p>Obtains the value of the property specified by the sReference parameter, using the
 * clipboard page specified by the myStepPage parameter.</p>
 *
 */
public class pxGetPropertyValue_080101_4567196745541905299 extends pega_desktop_pxrulemanagement implements Function
{

  private static final LogHelper oLog =
    new LogHelper(pega_desktop_pxrulemanagement.class);

  /**
   *
   *
   * @throws Exception
   */
    public Object invoke(Object[] aArgs) throws Exception
    {
        String pzReturnValue = pxGetPropertyValue08_01_01((ClipboardPage)aArgs[0],
                                                          (String)aArgs[1]);

        return pzReturnValue;
    }

  /**
   * <p>Default implementation of function.</p>
   *
   * @param myStepPage - ClipboardPage, the page to use
   * @param sReference - String, the reference to the property to obtain

   */
  public static final String pxGetPropertyValue08_01_01(ClipboardPage myStepPage, String sReference)
  {
    // A missing page gives an empty string rather than a NullPointerException. A null sReference
    // is passed through to getString unchanged.
    if (myStepPage == null) {
      return "";
    }
    return myStepPage.getString(sReference);
  }


  private static final String[] pzMetadataString = {
    "pxGetPropertyValue",
    "RULE-UTILITY-FUNCTION PXRULEMANAGEMENT PXGETPROPERTYVALUE--(CLIPBOARDPAGE,STRING) #20180713T135617.938 GMT",
    "08-01-01",
    "20180713T135617.938 GMT",
    "Pega-Desktop",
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
