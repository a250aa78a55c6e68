/*
 * Declares UI helper operations that read clipboard pages and properties and either write output
 * into a StringBuffer the caller supplies or return it as a String. Several pairs are overloads
 * that differ only by a trailing context page, so a change to one variant needs checking against
 * its partner.
 */
package com.lanritec.belvarex.pub.generator;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.List;
import java.util.Set;

public interface IUICommonUtils
{
  String COPYRIGHT = "Copyright (c) 2011  Example Software Corp.";
  String VERSION = ModuleVersion.register("$Id: IUICommonUtils.java 0 2019-10-10 14:59:55Z - $");
  
  void addHTMLHeader(ClipboardPage aPage, StringBuffer aBuffer);
  
  void updateClipboardModels(ClipboardPage aPage, StringBuffer aBuffer);
  
  void addHTMLMeta(ClipboardPage aPage, StringBuffer aBuffer);
  
  void addCustomCSS2(ClipboardPage aPage, ClipboardPage aContextPage, StringBuffer aBuffer);
  
  String getProcessCommanderRulesetVersion();
  
  ClipboardPage getReferencedRules(String aClassName, String aRuleName);
  
  String getSelectors(String aName);
  
  String generateModalDialog(boolean aFlag);
  
  String generateDocStatetrack();
  
  void generateShowStreamInsert(StringBuffer aBuffer, boolean aFlag);
  
  void includeSectionBody(StringBuffer aBuffer, ClipboardPage aSectionPage, String aName, boolean aFlag, ClipboardPage aContextPage);
  
  /**
   * Each of these three tests takes the raw String and returns only a boolean, so callers that
   * need the parsed number must convert it themselves.
   */
  boolean isLiteral(String aValue);
  
  boolean isInteger(String aValue);
  
  boolean isDouble(String aValue);
  
  void generateAdvParam(StringBuffer aBuffer, ClipboardProperty aProperty, String aName);
  
  /**
   * Overload of the next method with a trailing aContextPage; the two boolean flags are
   * positional, so swapping them still compiles.
   */
  void generateClientWhenDiv(StringBuffer aBuffer, String aExpression, String aName, boolean aFlag1, boolean aFlag2, String aValue, ClipboardPage aPage, ClipboardPage aContextPage);
  
  void generateClientWhenDiv(StringBuffer aBuffer, String aExpression, String aName, boolean aFlag1, boolean aFlag2, String aValue, ClipboardPage aPage);
  
  String getClientWhenProperties(String aExpression);
  
  /**
   * Returns a String and also receives a StringBuffer, so a result can come back through either;
   * check the implementation before relying on just one.
   */
  String getRefreshWhenPreActivity(ClipboardPage aPage, String aName, StringBuffer aBuffer, ClipboardPage aContextPage);
  
  String getPreDataTransform(ClipboardPage aPage, StringBuffer aBuffer, ClipboardPage aContextPage);
  
  /**
   * Returns a raw Set, so element types are unchecked and callers must cast each element.
   */
  Set getPropsForTracking(boolean aFlag, String aExpression);
  
  String getRefreshWhenPreActivity(ClipboardPage aPage, String aName, StringBuffer aBuffer);
  
  String getPreDataTransform(ClipboardPage aPage, StringBuffer aBuffer);
  
  void generateSectionPropertyParams(StringBuffer aBuffer, ClipboardProperty aProperty, boolean aFlag);
  
  void generateEntryHandleJSON(ClipboardProperty aProperty, StringBuffer aBuffer, boolean aFlag1, boolean aFlag2);
  
  void generateDeclareParams(StringBuffer aBuffer, ClipboardProperty aProperty, String aName, ClipboardProperty aParams, boolean aFlag);
  
  /**
   * aTokens is a raw List, so the compiler does not check what the implementation adds to or reads
   * from it.
   */
  String controlActionTokenizer(String aActions, List aTokens, boolean aFlag1, boolean aFlag2);
  
  void generateElementModel(StringBuffer aBuffer, ClipboardPage aElementPage, ClipboardPage aContainerPage, ClipboardPage aContextPage);
  
  String includeLazyLoad(PublicAPI aTools);
}
