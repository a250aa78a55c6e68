/*
 * Upper-cases a string through invoke, which casts argument 0 to String and passes the helper's
 * result straight back.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.pub.runtime.Function;

public class toUpperCase_080101_5501935732195293163 extends pega_rules_string implements Function
{
private static final com.lanritec.belvarex.priv.LogHelper oLog=new com.lanritec.belvarex.priv.LogHelper(pega_rules_string.class); public toUpperCase_080101_5501935732195293163() { }
public Object invoke(Object[] aArgs) throws Exception  {final String pzReturnValue=toUpperCase08_01_01((String)(aArgs[0]));
return pzReturnValue; }




public static final String toUpperCase08_01_01 (String InputString) {
// Null maps to the empty string. Other input goes through toUpperCase with the default locale,
// which can also change the length: for example, the sharp s becomes the two letters SS.
if (InputString == null) return ""; else return InputString.toUpperCase(); } private static final String[] pzMetadataString=new String[]{"toUpperCase","RULE-UTILITY-FUNCTION STRING TOUPPERCASE #20180713T131442.829 GMT","08-01-01","20180713T131442.829 GMT","Pega-RULES","Yes"};public final String[] pzGetMetaData(){return pzMetadataString;} public static String[] getRuleSetForUnqualifiedVersion(){return new String[]{pzMetadataString[4],pzMetadataString[2]};} }
