/*
 * Shortens text to a maximum length and marks the cut with an ellipsis. invoke casts argument 0 to
 * String and unboxes argument 1 from Integer before calling the helper.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.pub.runtime.Function;

public class truncateLongText_080101__3311158320509786543 extends pega_rules_string implements Function
{
private static final com.lanritec.belvarex.priv.LogHelper oLog=new com.lanritec.belvarex.priv.LogHelper(pega_rules_string.class); public truncateLongText_080101__3311158320509786543() { }
public Object invoke(Object[] aArgs) throws Exception  {final String pzReturnValue=truncateLongText08_01_01((String)(aArgs[0]),((Integer)(aArgs[1])).intValue());
return pzReturnValue; }




public static final String truncateLongText08_01_01 (String StringToUse, int maxLength) {
// Text is cut only when it is longer than maxLength and maxLength is above 3, and the result is
// then exactly maxLength characters: "abcdefgh" with 6 gives "abc...". Longer text with maxLength
// 3 or less comes back whole, and null gives "".
if (StringToUse==null) return""; else if (StringToUse.length()>maxLength && maxLength>3) { return StringToUse.substring(0, maxLength-3)+"..."; } return StringToUse; } private static final String[] pzMetadataString=new String[]{"truncateLongText","RULE-UTILITY-FUNCTION STRING TRUNCATELONGTEXT #20180713T131442.840 GMT","08-01-01","20180713T131442.840 GMT","Pega-RULES","Yes"};public final String[] pzGetMetaData(){return pzMetadataString;} public static String[] getRuleSetForUnqualifiedVersion(){return new String[]{pzMetadataString[4],pzMetadataString[2]};} }
