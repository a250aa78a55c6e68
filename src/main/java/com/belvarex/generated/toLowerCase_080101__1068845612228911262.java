/*
 * Lower-cases a string for callers that go through invoke. invoke casts the first argument to
 * String and returns the helper's result unchanged.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.pub.runtime.Function;

public class toLowerCase_080101__1068845612228911262 extends pega_rules_string implements Function
{
private static final com.lanritec.belvarex.priv.LogHelper oLog=new com.lanritec.belvarex.priv.LogHelper(pega_rules_string.class); public toLowerCase_080101__1068845612228911262() { }
public Object invoke(Object[] aArgs) throws Exception  {final String pzReturnValue=toLowerCase08_01_01((String)(aArgs[0]));
return pzReturnValue; }




public static final String toLowerCase08_01_01 (String InputString) {
if (InputString == null) return ""; else return InputString.toLowerCase(); } private static final String[] pzMetadataString=new String[]{"toLowerCase","RULE-UTILITY-FUNCTION STRING TOLOWERCASE #20180713T131442.825 GMT","08-01-01","20180713T131442.825 GMT","Pega-RULES","Yes"};public final String[] pzGetMetaData(){return pzMetadataString;} public static String[] getRuleSetForUnqualifiedVersion(){return new String[]{pzMetadataString[4],pzMetadataString[2]};} }
