/*
 * Opens a rule by its key map within the ruleset context of a parent page and reports a missing
 * rule as a message on a property. invoke casts its four arguments, in order, to the key map, the
 * property, the message name and the parent page. It returns the found page, or null.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.pub.runtime.Function;

public class validateRuleExistence2_080101_4186341279772185976 extends pega_rules_utilities implements Function
{
private static final com.lanritec.belvarex.priv.LogHelper oLog=new com.lanritec.belvarex.priv.LogHelper(pega_rules_utilities.class); public validateRuleExistence2_080101_4186341279772185976() { }
public Object invoke(Object[] aArgs) throws Exception  {final com.lanritec.belvarex.pub.clipboard.ClipboardPage pzReturnValue=validateRuleExistence208_01_01((com.lanritec.belvarex.pub.util.HashStringMap)(aArgs[0]),(com.lanritec.belvarex.pub.clipboard.ClipboardProperty)(aArgs[1]),(String)(aArgs[2]),(com.lanritec.belvarex.pub.clipboard.ClipboardPage)(aArgs[3]));
return pzReturnValue; }





public static final com.lanritec.belvarex.pub.clipboard.ClipboardPage validateRuleExistence208_01_01 (final com.lanritec.belvarex.pub.util.HashStringMap hashRuleKeys, final com.lanritec.belvarex.pub.clipboard.ClipboardProperty cpRuleProperty, String strRuleNameForMessage, com.lanritec.belvarex.pub.clipboard.ClipboardPage pgParentRule) {
com.lanritec.belvarex.pub.runtime.PublicAPI tools=null;com.lanritec.belvarex.pub.context.PRThread thisThread=com.lanritec.belvarex.pub.context.ThreadContainer.get();
// With no thread context or public API there is no database to ask, so the method returns null and
// adds no message.
if (thisThread != null) tools=thisThread.getPublicAPI();if (tools==null) return null; com.lanritec.belvarex.pub.clipboard.ClipboardPage theRule=null; try{
// A null parent falls back to the primary page, which supplies the ruleset context. A bad class
// definition in the keys puts the exception text on the property, if there is one, and returns
// null.
if (pgParentRule==null) pgParentRule=tools.getPrimaryPage(); com.lanritec.belvarex.pub.database.RulesetContext rulesetContext=tools.getDatabase().getRulesetContext(pgParentRule); try { theRule=rulesetContext.openDefault(hashRuleKeys); } catch (com.lanritec.belvarex.pub.database.BadClassDefinitionException ex) { if (cpRuleProperty != null) cpRuleProperty.addMessage(ex.getMessage()); return null; } if (theRule==null){
// When no rule is found, backoutWorst is called on the activity status before any message is
// added. An empty name is replaced by the property's own value. The message is the literal key,
// then a tab, then that name.
tools.getActivityStatus().backoutWorst(); if (cpRuleProperty != null){ if (strRuleNameForMessage.equals("")) strRuleNameForMessage = cpRuleProperty.getStringValue(); cpRuleProperty.addMessage(new StringBuilder("Validate-InvalidForPreReq").append("\t").append(strRuleNameForMessage).toString());}}
// Database failures are not turned into null; they are rethrown wrapped in a runtime exception.
return theRule; } catch (com.lanritec.belvarex.pub.database.DatabaseException dbex) { throw new com.lanritec.belvarex.pub.PRRuntimeException(dbex); }  }





private static final String[] pzMetadataString=new String[]{"validateRuleExistence2","RULE-UTILITY-FUNCTION UTILITIES VALIDATERULEEXISTENCE2 #20180713T131446.070 GMT","08-01-01","20180713T131446.070 GMT","Pega-RULES","Final"};public final String[] pzGetMetaData(){return pzMetadataString;} public static String[] getRuleSetForUnqualifiedVersion(){return new String[]{pzMetadataString[4],pzMetadataString[2]};} }
