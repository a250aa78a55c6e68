/*
 * Returns what follows the last occurrence of a character in a string. It is reached through
 * invoke, which casts argument 0 to String and unboxes argument 1 from Character.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.pub.runtime.Function;

/**
 * Null input or a token that does not occur gives "". lastIndexOf picks the rightmost match, so
 * "a.b.c" with '.' finds index 3 and returns "c"; a token at the very end returns "".
 */
public class whatComesAfterLast_080101__7926393516030586230 extends pega_rules_string implements Function{private static final com.lanritec.belvarex.priv.LogHelper oLog=new com.lanritec.belvarex.priv.LogHelper(pega_rules_string.class);public whatComesAfterLast_080101__7926393516030586230(){}public Object invoke(Object[] aArgs) throws Exception{final String pzReturnValue=whatComesAfterLast08_01_01((String)(aArgs[0]),((Character)(aArgs[1])).charValue());return pzReturnValue;}public static final String whatComesAfterLast08_01_01(String input, char token){if(input==null)return "";int rightmost_position=input.lastIndexOf(token);if(rightmost_position==-1)return "";return input.substring(rightmost_position+1);}private static final String[]pzMetadataString=new String[]{"whatComesAfterLast","RULE-UTILITY-FUNCTION STRING WHATCOMESAFTERLAST #20180713T131442.850 GMT","08-01-01","20180713T131442.850 GMT","Pega-RULES","Yes"};public final String[]pzGetMetaData(){return pzMetadataString;}public static String[]getRuleSetForUnqualifiedVersion(){return new String[]{pzMetadataString[4],pzMetadataString[2]};}}
