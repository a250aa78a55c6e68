/*
 * Returns the part of a string before the first occurrence of a character. invoke casts argument 0
 * to String and unboxes argument 1 from Character.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.pub.runtime.Function;

/**
 * Unlike the "after" variants, a token that does not occur returns the whole input rather than "".
 * A token at index 0 gives "", the same result substring(0,0) would give. For "a.b.c" with '.',
 * index 1 yields "a".
 */
public class whatComesBeforeFirst_080101__1142324110890727466 extends pega_rules_string implements Function{private static final com.lanritec.belvarex.priv.LogHelper oLog=new com.lanritec.belvarex.priv.LogHelper(pega_rules_string.class);public whatComesBeforeFirst_080101__1142324110890727466(){}public Object invoke(Object[] aArgs) throws Exception{final String pzReturnValue=whatComesBeforeFirst08_01_01((String)(aArgs[0]),((Character)(aArgs[1])).charValue());return pzReturnValue;}public static final String whatComesBeforeFirst08_01_01(String input, char token){if(input==null)return "";int leftmost_position=input.indexOf(token);if(leftmost_position==0)return "";if(leftmost_position==-1)return input;return input.substring(0,leftmost_position);}private static final String[]pzMetadataString=new String[]{"whatComesBeforeFirst","RULE-UTILITY-FUNCTION STRING WHATCOMESBEFOREFIRST #20180713T131442.854 GMT","08-01-01","20180713T131442.854 GMT","Pega-RULES","Yes"};public final String[]pzGetMetaData(){return pzMetadataString;}public static String[]getRuleSetForUnqualifiedVersion(){return new String[]{pzMetadataString[4],pzMetadataString[2]};}}
