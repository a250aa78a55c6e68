/*
 * Converts text to an int for callers using the generic invoke entry point. invoke casts its first
 * argument to String, passes it to toInt08_01_01 and boxes the int result in an Integer.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.pub.runtime.Function;

public class toInt_080101_6308096707147670592 extends pega_rules_string implements Function
{
private static final com.lanritec.belvarex.priv.LogHelper oLog=new com.lanritec.belvarex.priv.LogHelper(pega_rules_string.class); public toInt_080101_6308096707147670592() { }
public Object invoke(Object[] aArgs) throws Exception  {final int pzReturnValue=toInt08_01_01((String)(aArgs[0]));
return new Integer(pzReturnValue); }



public static final int toInt08_01_01 (String input) {
// Any exception from the localized parse, including text that cannot be parsed, gives 0. A caller
// therefore sees the same result for a failed parse and for a real zero.
int myInt = 0;try{myInt = com.lanritec.belvarex.pub.util.PRNumberFormat.parseLocalizedAsInteger(null, input);
return myInt; }
catch (Exception e) { return 0; } }






private static final String[] pzMetadataString=new String[]{"toInt","RULE-UTILITY-FUNCTION STRING TOINT #20180713T131442.815 GMT","08-01-01","20180713T131442.815 GMT","Pega-RULES","Yes"};public final String[] pzGetMetaData(){return pzMetadataString;} public static String[] getRuleSetForUnqualifiedVersion(){return new String[]{pzMetadataString[4],pzMetadataString[2]};} }
