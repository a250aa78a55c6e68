package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.Function;

/**
 * Utility function to compute size of a property list. Returns -1
 * if the property is not a list or page list.
 */
public class SizeOfPropertyList_080101_6694456992079184679 extends pega_rules_utilities
    implements Function
{
  private static final LogHelper oLog = new LogHelper(pega_rules_utilities.class);

  /**
   * Utility function to compute size of a property list. Returns -1 if the
   * property is not a list or page list.
   * 
   * @param aArgs the property to measure
   * @return the size of the property
   * @throws Exception
   */
  public Object invoke(Object[] aArgs) throws Exception
  {
    // Only the first argument is read; a non-property argument fails the cast with
    // ClassCastException.
    int pzReturnValue = SizeOfPropertyList08_01_01((ClipboardProperty) aArgs[0]);
    return Integer.valueOf(pzReturnValue);
  }

  public static final int SizeOfPropertyList08_01_01(ClipboardProperty aProperty)
  {
    final int notListLength = -1;

    int nCount = notListLength;

    // A null property returns -1, the same as a non-list property, so callers cannot tell the two
    // apart.
    if (aProperty == null)
    {
      return notListLength;
    }

    int propMode = aProperty.getMode();
    switch (propMode)
    {
    // List, page list and value-group modes, in either case, report their element count.
    case 'G':
    case 'L':
    case 'U':
    case 'g':
    case 'l':
    case 'u':
      nCount = aProperty.size();
      break;

    // A single value or single page counts as one element.
    case 'S':
    case 's':
      nCount = 1;
      break;

    // Mode '?' means the mode is not yet known, so the property counts as empty rather than
    // not-a-list.
    case '?':
      nCount = 0;
      break;

    default:
      nCount = notListLength;
      break;
    }

    return nCount;
  }

  private static final String[] pzMetadataString = { "SizeOfPropertyList", "RULE-UTILITY-FUNCTION UTILITIES SIZEOFPROPERTYLIST #20180713T131446.032 GMT", "08-01-01", "20180713T131446.032 GMT", "Pega-RULES", "Yes" };

  public final String[] pzGetMetaData()
  {
    return pzMetadataString;
  }

  public static String[] getRuleSetForUnqualifiedVersion()
  {
    return new String[] { pzMetadataString[4], pzMetadataString[2] };
  }

}
