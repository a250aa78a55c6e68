/*
 * Strips leading and trailing whitespace from the string given as invoke's first argument and
 * returns the result.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.pub.runtime.Function;

public class trim_080101__2200285716210908609 extends pega_rules_string implements Function
{
private static final com.lanritec.belvarex.priv.LogHelper oLog=new com.lanritec.belvarex.priv.LogHelper(pega_rules_string.class); public trim_080101__2200285716210908609() { }
public Object invoke(Object[] aArgs) throws Exception  {final String pzReturnValue=trim08_01_01((String)(aArgs[0]));
return pzReturnValue; }




public static final String trim08_01_01 (String input) {
// Null becomes the empty string. String.trim removes only characters at or below U+0020, so a
// non-breaking space at either end is kept; "  ab " gives "ab".
if (input == null) return ""; else return input.trim(); } private static final String[] pzMetadataString=new String[]{"trim","RULE-UTILITY-FUNCTION STRING TRIM #20180713T131442.833 GMT","08-01-01","20180713T131442.833 GMT","Pega-RULES","Yes"};public final String[] pzGetMetaData(){return pzMetadataString;} public static String[] getRuleSetForUnqualifiedVersion(){return new String[]{pzMetadataString[4],pzMetadataString[2]};} }
