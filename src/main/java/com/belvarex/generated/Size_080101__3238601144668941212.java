package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

/**
 * Utility function to compute size of a property list, given a property
 * reference on the activity's step page.
 */
public class Size_080101__3238601144668941212 extends pega_rules_default
    implements Function
{
  private static final LogHelper oLog = new LogHelper(pega_rules_default.class);

  /**
   * Utility function to compute size of a property list, given a property
   * reference on the activity's step page.
   * 
   * @param aArgs the property reference and the activity
   * @return the size of the referenced property
   * @throws Exception
   */
  public Object invoke(Object[] aArgs) throws Exception
  {
    // The arguments must come in the order reference then activity; a null activity fails at
    // getStepPage, not with -1.
    int pzReturnValue = Size08_01_01((String) aArgs[0], (PublicAPI) aArgs[1]);
    return Integer.valueOf(pzReturnValue);
  }

  public static final int Size08_01_01(String strReference, PublicAPI insActivity) {

    int nCount = -1;

    // Fetch the property object
    ClipboardProperty aProperty = insActivity.getStepPage().getIfPresent(strReference);
    
    if (aProperty == null)
    {
      return -1;
    }
    
    int propMode = aProperty.getMode();
    switch (propMode)
    {
    // The mode codes and their results match SizeOfPropertyList: lists give size(), single values
    // give 1, '?' gives 0 and any other mode gives -1.
    case 'G':
    case 'L':
    case 'U':
    case 'g':
    case 'l':
    case 'u':
      nCount = aProperty.size();
      break;

    case 'S':
    case 's':
      nCount = 1;
      break;

    case '?':
      nCount = 0;
      break;

    default:
      nCount = -1;
      break;
    }

    return nCount;
  }
  private static final String[] pzMetadataString = { "Size", "RULE-UTILITY-FUNCTION DEFAULT SIZE #20180713T131438.309 GMT", "08-01-01", "20180713T131438.309 GMT", "Pega-RULES", "Yes" };

  public final String[] pzGetMetaData()
  {
    return pzMetadataString;
  }

  public static String[] getRuleSetForUnqualifiedVersion()
  {
    // Gives the ruleset name and version from the metadata array, here Pega-RULES and 08-01-01.
    return new String[] { pzMetadataString[4], pzMetadataString[2] };
  }

}
