/*
 * Returns the part of a string after the first occurrence of a character. invoke casts argument 0
 * to String and unboxes argument 1 from Character.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.pub.runtime.Function;

public class whatComesAfterFirst_080101_3092537999238293597 extends pega_rules_string implements Function
{
private static final com.lanritec.belvarex.priv.LogHelper oLog=new com.lanritec.belvarex.priv.LogHelper(pega_rules_string.class); public whatComesAfterFirst_080101_3092537999238293597() { }
public Object invoke(Object[] aArgs) throws Exception  {final String pzReturnValue=whatComesAfterFirst08_01_01((String)(aArgs[0]),((Character)(aArgs[1])).charValue());
return pzReturnValue; }




public static final String whatComesAfterFirst08_01_01 (String input, char token) {
if (input==null) return ""; int leftmost_position = input.indexOf(token);
// Null input or a token that does not occur gives "". For "a.b.c" with '.', indexOf returns 1 and
// the result is "b.c". A token in the last position gives "", because substring then starts at the
// length.
if (leftmost_position == -1 ) return ""; return input.substring(leftmost_position+1); } private static final String[] pzMetadataString=new String[]{"whatComesAfterFirst","RULE-UTILITY-FUNCTION STRING WHATCOMESAFTERFIRST #20180713T131442.842 GMT","08-01-01","20180713T131442.842 GMT","Pega-RULES","Yes"};public final String[] pzGetMetaData(){return pzMetadataString;} public static String[] getRuleSetForUnqualifiedVersion(){return new String[]{pzMetadataString[4],pzMetadataString[2]};} }
