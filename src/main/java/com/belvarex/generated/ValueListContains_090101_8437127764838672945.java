/*
 * Looks up a property by reference through the runtime API and reports whether any of its items
 * equals a given value, ignoring case. invoke casts three positional arguments in this order: API,
 * reference, value.
 */
package com.belvarex.generated;

public class ValueListContains_090101_8437127764838672945 extends pegaaes_pegaaes implements com.lanritec.belvarex.pub.runtime.Function
{
  private static final com.lanritec.belvarex.priv.LogHelper oLog = new com.lanritec.belvarex.priv.LogHelper(pegaaes_pegaaes.class);
  public java.lang.Object invoke(java.lang.Object[] aArgs) throws java.lang.Exception
  {
    boolean pzReturnValue = ValueListContains09_01_01 ( ((com.lanritec.belvarex.pub.runtime.PublicAPI) aArgs[0]), ((java.lang.String) aArgs[1]), ((java.lang.String) aArgs[2]));
    return pzReturnValue;
  }

  public static final boolean ValueListContains09_01_01( com.lanritec.belvarex.pub.runtime.PublicAPI tools, java.lang.String aPropRef, java.lang.String aValue)
  {
  	// An absent property comes back as null and the result is false. aValue is dereferenced only
  	// once an item is read, so a null value throws NullPointerException only when the list has
  	// items.
  	com.lanritec.belvarex.pub.clipboard.ClipboardProperty prop = tools.getIfPresent(aPropRef);
  	
  	if (prop != null) {
  		for (int i = 1; i <= prop.size(); i++) {
  			String temp = prop.getStringValue(i);
  			if (aValue.equalsIgnoreCase(temp)) {
  				return true;
  			}
  		}
  		
  		return false;
  	} else {
    	return false;
  	}
  }
  private static final String[] pzMetadataString =  { "ValueListContains","RULE-UTILITY-FUNCTION PEGAAES VALUELISTCONTAINS #20210617T022802.568 GMT","09-01-01","20210617T022802.568 GMT","PegaAES","Final"} ;
  public final String[] pzGetMetaData()  { return pzMetadataString; }
  public static String[] getRuleSetForUnqualifiedVersion(){return new String[]{ "PegaAES" , "09-01-01" };}
}
