/*
 * Reports whether any item of a list property occurs, ignoring case, inside a given string. The
 * scan stops at the first item found, through either invoke or the static method.
 */
package com.belvarex.generated;

import org.apache.commons.lang3.StringUtils;

public class ValueListItemInString_090101_6752585107700782344 extends pegaaes_pegaaes implements com.lanritec.belvarex.pub.runtime.Function
{
  private static final com.lanritec.belvarex.priv.LogHelper oLog = new com.lanritec.belvarex.priv.LogHelper(pegaaes_pegaaes.class);
  public java.lang.Object invoke(java.lang.Object[] aArgs) throws java.lang.Exception
  {
    boolean pzReturnValue = ValueListItemInString09_01_01 ( ((com.lanritec.belvarex.pub.clipboard.ClipboardProperty) aArgs[0]), ((java.lang.String) aArgs[1]));
    return pzReturnValue;
  }

  public static final boolean ValueListItemInString09_01_01( com.lanritec.belvarex.pub.clipboard.ClipboardProperty list, java.lang.String string)
  {
    if (list != null){
    for (int i=1; i<=list.size(); i++) {
		String tableName = list.getStringValue(i);
		// containsIgnoreCase returns false when either side is null, and an empty item matches any
		// non-null string. For example, items ORDERS and LINES with the string "select * from
		// orders" match on the first item.
		if ( StringUtils.containsIgnoreCase(string, tableName)) {
			return true;
		}
	}
     return false;
    }
    else
      return false;
  }
  private static final String[] pzMetadataString =  { "ValueListItemInString","RULE-UTILITY-FUNCTION PEGAAES VALUELISTITEMINSTRING--(CLIPBOARDPROPERTY,STRING) #20210617T022802.609 GMT","09-01-01","20210617T022802.609 GMT","PegaAES","Yes"} ;
  public final String[] pzGetMetaData()  { return pzMetadataString; }
  public static String[] getRuleSetForUnqualifiedVersion(){return new String[]{ "PegaAES" , "09-01-01" };}
}
