/*
 * Returns everything before the last occurrence of a character in a string. invoke casts argument
 * 0 to String and unboxes argument 1 from Character.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.pub.runtime.Function;

/**
 * Null gives "". A token that does not occur returns the input whole, and a token found only at
 * index 0 gives "". For "a.b.c" with '.', lastIndexOf finds 3, so the result is "a.b", and only
 * the final segment is dropped.
 */
public class whatComesBeforeLast_080101_7552861171906441129 extends pega_rules_string implements Function{private static final com.lanritec.belvarex.priv.LogHelper oLog=new com.lanritec.belvarex.priv.LogHelper(pega_rules_string.class);public whatComesBeforeLast_080101_7552861171906441129(){}public Object invoke(Object[] aArgs) throws Exception{final String pzReturnValue=whatComesBeforeLast08_01_01((String)(aArgs[0]),((Character)(aArgs[1])).charValue());return pzReturnValue;}public static final String whatComesBeforeLast08_01_01(String input, char token){if(input==null)return "";int rightmost_position=input.lastIndexOf(token);if(rightmost_position==0)return "";if(rightmost_position==-1)return input;return input.substring(0,rightmost_position);}private static final String[]pzMetadataString=new String[]{"whatComesBeforeLast","RULE-UTILITY-FUNCTION STRING WHATCOMESBEFORELAST #20180713T131442.860 GMT","08-01-01","20180713T131442.860 GMT","Pega-RULES","Yes"};public final String[]pzGetMetaData(){return pzMetadataString;}public static String[]getRuleSetForUnqualifiedVersion(){return new String[]{pzMetadataString[4],pzMetadataString[2]};}}
