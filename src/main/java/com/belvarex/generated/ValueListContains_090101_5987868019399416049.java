/*
 * Reports whether a list property holds a given text value, ignoring case. invoke unpacks the
 * positional argument array, casts its entries to a list property and a string, and returns the
 * boxed boolean from the static check, which can also be called directly.
 */
package com.belvarex.generated;

public class ValueListContains_090101_5987868019399416049 extends pegaaes_pegaaes implements com.lanritec.belvarex.pub.runtime.Function
{
  private static final com.lanritec.belvarex.priv.LogHelper oLog = new com.lanritec.belvarex.priv.LogHelper(pegaaes_pegaaes.class);
  public java.lang.Object invoke(java.lang.Object[] aArgs) throws java.lang.Exception
  {
    boolean pzReturnValue = ValueListContains09_01_01 ( ((com.lanritec.belvarex.pub.clipboard.ClipboardProperty) aArgs[0]), ((java.lang.String) aArgs[1]));
    return pzReturnValue;
  }

  public static final boolean ValueListContains09_01_01( com.lanritec.belvarex.pub.clipboard.ClipboardProperty list, java.lang.String aValue)
  {
    if (list != null){
    // Items are read with 1-based indexes, so the loop runs from 1 through size inclusive. An
    // empty list skips the loop and gives false, as a null list does.
    for (int i=1; i<=list.size(); i++) {
		String itemValue = list.getStringValue(i);
		if (aValue.equalsIgnoreCase(itemValue)) {
			return true;
		}
  	}
      return false;
    }
    else
      return false;
  }
  private static final String[] pzMetadataString =  { "ValueListContains","RULE-UTILITY-FUNCTION PEGAAES VALUELISTCONTAINS--(CLIPBOARDPROPERTY,STRING) #20210617T022802.582 GMT","09-01-01","20210617T022802.582 GMT","PegaAES","Final"} ;
  public final String[] pzGetMetaData()  { return pzMetadataString; }
  public static String[] getRuleSetForUnqualifiedVersion(){return new String[]{ "PegaAES" , "09-01-01" };}
}
