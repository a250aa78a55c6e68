/*
 * Counts the items of a property found by name and treats a missing property as zero. invoke boxes
 * the int into an Integer for the caller.
 */
package com.belvarex.generated;

public class ValueListSize_090101__3937153299940389534 extends pegaaes_pegaaes implements com.lanritec.belvarex.pub.runtime.Function
{
  private static final com.lanritec.belvarex.priv.LogHelper oLog = new com.lanritec.belvarex.priv.LogHelper(pegaaes_pegaaes.class);
  public java.lang.Object invoke(java.lang.Object[] aArgs) throws java.lang.Exception
  {
    int pzReturnValue = ValueListSize09_01_01 ( ((com.lanritec.belvarex.pub.runtime.PublicAPI) aArgs[0]), ((java.lang.String) aArgs[1]));
    return pzReturnValue;
  }

  public static final int ValueListSize09_01_01( com.lanritec.belvarex.pub.runtime.PublicAPI tools, java.lang.String aPropName)
  {
  	// A null lookup result yields 0, the same answer an existing but empty list gives, so callers
  	// cannot tell the two apart from the count.
  	com.lanritec.belvarex.pub.clipboard.ClipboardProperty prop = tools.getIfPresent(aPropName);
    
  	if (prop != null) {
    	return prop.size();
  	} else {
    	return 0;
  	}
  }
  private static final String[] pzMetadataString =  { "ValueListSize","RULE-UTILITY-FUNCTION PEGAAES VALUELISTSIZE #20210617T022802.636 GMT","09-01-01","20210617T022802.636 GMT","PegaAES","Final"} ;
  public final String[] pzGetMetaData()  { return pzMetadataString; }
  public static String[] getRuleSetForUnqualifiedVersion(){return new String[]{ "PegaAES" , "09-01-01" };}
}
