/*
 * Evaluates a named condition block for the current thread. It puts the block name into a key map
 * and hands that map to the public API. invoke casts argument 0 to String and boxes the boolean
 * result.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.pub.runtime.Function;

public class when_080101_9083228348879974472 extends pega_rules_expressionevaluators implements Function
{
private static final com.lanritec.belvarex.priv.LogHelper oLog=new com.lanritec.belvarex.priv.LogHelper(pega_rules_expressionevaluators.class); public when_080101_9083228348879974472() { }
public Object invoke(Object[] aArgs) throws Exception  {final boolean pzReturnValue=when08_01_01((String)(aArgs[0]));
return new Boolean(pzReturnValue); }



public static final boolean when08_01_01 (String blockName) {
// This needs a thread context: both ThreadContainer.get() and getPublicAPI are dereferenced
// directly, so a missing context throws instead of returning false. The name is stored under
// pyBlockName, the only key in the map.
com.lanritec.belvarex.pub.runtime.PublicAPI tools = com.lanritec.belvarex.pub.context.ThreadContainer.get().getPublicAPI(); com.lanritec.belvarex.pub.util.StringMap strMap = new com.lanritec.belvarex.pub.util.HashStringMap(); strMap.putString ("pyBlockName", blockName);
return tools.evaluateWhen(strMap); }




private static final String[] pzMetadataString=new String[]{"when","RULE-UTILITY-FUNCTION EXPRESSIONEVALUATORS WHEN #20180713T131439.763 GMT","08-01-01","20180713T131439.763 GMT","Pega-RULES","Yes"};public final String[] pzGetMetaData(){return pzMetadataString;} public static String[] getRuleSetForUnqualifiedVersion(){return new String[]{pzMetadataString[4],pzMetadataString[2]};} }
