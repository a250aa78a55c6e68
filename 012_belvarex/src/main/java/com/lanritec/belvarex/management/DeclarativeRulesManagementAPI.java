/*
 * Backs the declarative-rules management operations with static methods that each return one XML
 * page built in a pooled StringBuffer. On success, each page is built the same way: acquire the
 * buffer, initialize it with a root tag, append elements, then finish and exchange the buffer for
 * a String. DeclarativeRulesList calls getRules once per network section. getRules walks each
 * cached network's map from class to ruleset list and parses each rule string for property records
 * with getPropertyValue. ClearNetworks empties both caches and then returns that list, while
 * DescribeDeclarativeRule needs an active requestor thread to build a clipboard page describing
 * one property's network.
 */
package com.lanritec.belvarex.management;

import com.lanritec.belvarex.engine.context.PRThreadImpl;
import com.lanritec.belvarex.engine.infengine.DeclarativeCache;
import com.lanritec.belvarex.engine.infengine.InfEngUtilsImpl;
import com.lanritec.belvarex.engine.infengine.InferenceEngine;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.priv.management.ManagementAPIHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.util.XMLUtils;
import com.lanritec.belvarex.util.RuleSetSpecificationImpl;
import com.lanritec.belvarex.util.RulesetList;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * <p>
 * Declarative Rules management API.
 * <ul>
 * <li>
 * List defined declarative rules</li>
 * </ul>
 * </p>
 */
public class DeclarativeRulesManagementAPI extends ManagementAPIHelper {

  public static final String COPYRIGHT = "Copyright (c) 2005 Acme Software";

  public static final String VERSION = ModuleVersion.register("$Id: DeclarativeRulesManagementAPI.java,v 1.10 2006/04/26 21:10:10 asmith Exp $"); 

  private final static LogHelper oLog = new LogHelper(DeclarativeRulesManagementAPI.class);
  
  // XML tags

  private static final String DECLARATIVERULES = "DeclarativeRules";
  
  /**
   * Root tag of the DescribeDeclarativeRule page, also passed to processException when that
   * operation fails.
   */
  private static final String DESCRIBEDECLARATIVERULES = "DescribeDeclarativeRules";
  
  private static final String EXPRESSIONS = "RuleDeclareExpressionNetworks";

  private static final String CONSTRAINTS = "RuleDeclareConstraintNetworks";

  private static final String ONCHANGE = "RuleDeclareOnChangeNetworks";

  private static final String TRIGGERS = "RuleDeclareTriggerNetworks";
  
  private static final String NETWORK = "Network";

  private static final String CLASS = "Class";

  private static final String RULEINFO = "RuleInfo";

  private static final String RULESETLIST = "RuleSetList";

  private static final String LOCALE = "Locale";

  private static final String UNLOCALIZEDRULESETLIST = "UnlocalizedRuleSetList";

  private static final String RULES = "Rules";

  private static final String RULE = "Rule";

  private static final String PROPERTIES = "Properties";

  private static final String PROPERTY = "Property";

  private static final String DESCRIPTION = "Description";

  /**
   * Emitted inside a Network element when its class maps to a null or empty set of ruleset
   * entries.
   */
  private static final String NOTBUILT = "NotBuilt";
  
  private static final String NOTBUILTMSG = "Declarative rules are defined but the network has not been built";
  
  /**
   * Attribute on the Properties element holding the rule text that precedes its first '['.
   */
  private static final String BUILDINFO = "BuildInfo";

  
  /**
   * Clear loaded declarative networks.
   * 
   * @return Formatted XML string from List operation
   */
  public static String ClearNetworks() {

    // Flush declarative cache and child networks
    DeclarativeCache.clear();
    // Both caches are emptied before the list is built, so the returned page shows the state just
    // after clearing.
    InferenceEngine.clear();

    // Return new list
    return DeclarativeRulesManagementAPI.DeclarativeRulesList();
  }

  /**
   * Describe declarative rules.
   * 
   * @return Formatted XML string
   */
  public static String DescribeDeclarativeRule(String classname, String property, String rulesets, String locale) {
    

    // Construct response page
    StringBuffer sb = StringBufferFactory.acquire(3000);
    initialize(sb, DESCRIBEDECLARATIVERULES);

    PRThreadImpl theThread;
    // The requestor comes from the thread-bound container, and the cast assumes it is a
    // PRThreadImpl.
    theThread = (PRThreadImpl) ThreadContainer.get(); 
    
    // Any exception in this block, including the one thrown when no thread is bound, lands in the
    // catch below.
    try {
      if (theThread == null) {
        oLog.error("Must be invoked in context of an active requestor");
        throw new NullPointerException("No active PRThread in ThreadContainer");
      }

      // Strip the enclosing delimiters from the ruleset list
      rulesets = rulesets.substring(1,rulesets.length() - 1);

      // Each '|'-separated token becomes one ruleset specification, kept in input order;
      // StringTokenizer skips empty tokens, so 'A||B' yields two entries.
      StringTokenizer st = new StringTokenizer(rulesets,"|");
      List listOfRulesets = new LinkedList();
      while (st.hasMoreTokens()) {
        String strRuleset = st.nextToken();
        RuleSetSpecificationImpl aRuleset = RuleSetSpecificationImpl.getInstance(strRuleset);
        listOfRulesets.add(aRuleset);
      }
      // The locale is trimmed for the ruleset list but echoed untrimmed in the Locale element
      // below.
      RulesetList rulesetList = new RulesetList(listOfRulesets,locale.trim());
      rulesetList.performLocalization(false);  // assumes that rulesets have already been localized  
      
      // This new clipboard page is filled by the describe call, and its XML becomes the
      // Description.
      ClipboardPage clipboardPage = theThread.createPage("Code-Pega-DeclarativeNetwork","");
      
      ((InfEngUtilsImpl) theThread.getInfEngUtils()).describeDeclarativeNetwork(clipboardPage,classname,property,false,rulesetList);

      // These elements are appended only after the describe call returns, so a failure leaves none
      // of them in the page; the ruleset list is echoed without its enclosing delimiters.
      appendSimpleElement(sb,CLASS,classname);
      appendSimpleElement(sb,RULESETLIST,rulesets);
      appendSimpleElement(sb,PROPERTY,property);
      appendSimpleElement(sb,LOCALE,locale);
      // The page XML is encoded so that it nests as text inside Description instead of as child
      // elements.
      appendSimpleElement(sb,DESCRIPTION,XMLUtils.encodeString(clipboardPage.getXML()));
      
    } catch (Exception e){
      // By this point rulesets may already hold the stripped form, so the message shows the text
      // that was being parsed.
      String msg = "Exception while parsing ruleset list: " + rulesets + ", " + e.getMessage();
      processException(sb, msg, DESCRIBEDECLARATIVERULES);  
      // The error path returns without calling finish and leaves the page as processException
      // built it.
      return StringBufferFactory.exchangeForString(sb);
    }
      
         
    
    // Finish page
    finish(sb, DESCRIBEDECLARATIVERULES);

    return StringBufferFactory.exchangeForString(sb);
  } 
  
  /**
   * Lists defined declarative rules by network.
   * 
   * <p>
   * Response format is:
   * 
   * <pre>
   * 
   *  &lt;DeclarativeRules&gt;
   *    &lt;RuleDeclareExpressionNetworks&gt;
   *      &lt;Network Class=&quot;network-class&quot;&gt;
   *        &lt;RuleInfo&gt;
   *          &lt;RuleSetList&gt;ruleset-list&lt;/RuleSetList &gt;
   *          &lt;Locale&gt;locale&lt;/Locale&gt;
   *          &lt;UnlocalizedRuleSetList&gt;unlocalized-ruleset-list&lt;/UnlocalizedRuleSetList&gt;
   *          &lt;Rules&gt;network-rules&lt;/Rules&gt;
   *        &lt;/RuleInfo&gt;
   *        ...
   *      &lt;/Network&gt;
   *      ...
   *    &lt;/RuleDeclareExpressionNetworks&gt;
   * 
   *    &lt;RuleDeclareConstraintNetworks&gt;
   *    ...
   * </pre>
   * 
   * </p>
   * 
   * @return Formatted XML string from List operation
   */
  public static String DeclarativeRulesList() {

    // Construct response page
    StringBuffer sb = StringBufferFactory.acquire(3000);
    initialize(sb, DECLARATIVERULES);

    // Append expressions
    appendElementStart(sb, EXPRESSIONS);
    // The numeric code selects which cache describeCache reports, and this method fixes which
    // section tag wraps each result and the order of the sections.
    getRules(sb, 1);
    appendElementEnd(sb, EXPRESSIONS);

    // Append constraints
    appendElementStart(sb, CONSTRAINTS);
    getRules(sb, 2);
    appendElementEnd(sb, CONSTRAINTS);

    // Append change observers
    appendElementStart(sb, ONCHANGE);
    getRules(sb, 4);
    appendElementEnd(sb, ONCHANGE);

    // Append event triggers
    appendElementStart(sb, TRIGGERS);
    getRules(sb, 5);
    appendElementEnd(sb, TRIGGERS);

    // Finish page
    finish(sb, DECLARATIVERULES);

    return StringBufferFactory.exchangeForString(sb);
  }

  /**
   * Appends one Network element per class key of the map for the given type. Each holds one
   * RuleInfo per ruleset list, or a NotBuilt note when the class has none. The inner map is keyed
   * by RulesetList, and each value is rule text.
   */
  private static void getRules(StringBuffer sb, int type) {

    // Get networks
    Map networkmap = InfEngUtilsImpl.describeCache(type);
    Iterator it = networkmap.keySet().iterator();
    while (it.hasNext()) {

      // Get network class
      String classname = (String) it.next();

      // Append network section
      appendElementWithAtts(sb, NETWORK);
      // The class name goes in as an attribute, and appendElementGTNL then closes the start tag
      // before the children.
      appendAttribute(sb, CLASS, classname);
      appendElementGTNL(sb);

      // Append networks for class
      Map classmap = (Map) networkmap.get(classname);
      if ((classmap != null) && (classmap.size() > 0)) {

        // Append rule set lists for Class
        Iterator it2 = classmap.keySet().iterator();
        while (it2.hasNext()) {

          // Start ruleinfo section
          appendElementStart(sb, RULEINFO);

          // Get rule set list and sources
          RulesetList mRuleSetList = (RulesetList) it2.next();
          // The rule text is both echoed whole in Rules and parsed below for property records.
          String content = (String) classmap.get(mRuleSetList);
          
          String ruleSetString = mRuleSetList.toString();
          String unLocalizedRuleSetString = mRuleSetList.toStringUnlocalized();
          String localeString = mRuleSetList.getLocale();

          // Append ruleset list
          appendSimpleElement(sb, RULESETLIST, ruleSetString);
          appendSimpleElement(sb, LOCALE, localeString);
          appendSimpleElement(sb, UNLOCALIZEDRULESETLIST, unLocalizedRuleSetString);          
          appendSimpleElement(sb, RULES, content);

          // Process properties
          int p = content.indexOf("{");
          int q = content.lastIndexOf("}");
          // Properties are emitted only when the text contains both a '{' and a '}'.
          if ((p != -1) && (q != -1)) {
            appendElementWithAtts(sb, PROPERTIES);
            // Build info is the text preceding the first '['
            appendAttribute(sb,BUILDINFO,content.substring(0,content.indexOf("[")));
            appendElementGTNL(sb);
            // Narrowing to the span from the first '{' to the last '}' drops the build info and
            // any trailing text. For 'info[x] {a=1, b=2}{a=3}', BuildInfo is 'info' and the loop
            // yields the records '{a=1, b=2}' and '{a=3}'.
            content = content.substring(p, q + 1);
            p = content.indexOf("{");
            q = content.indexOf("}");
            while ((p != -1) && (q != -1)) {
              String record = content.substring(p, q + 1);
              // Cutting content after this record's '}' advances the scan, so the loop ends once
              // no '{' or no '}' remains.
              content = content.substring(q + 1);              
              p = content.indexOf("{");
              q = content.indexOf("}");

              String className = getPropertyValue(record,"pyClassName");
              String targetProperty = getPropertyValue(record,"pyTargetProperty");
              // Each record becomes an empty Property element that carries the target property as
              // Name and its class as Class.
              appendElementWithAtts(sb, PROPERTY);
              appendAttribute(sb, "Name", targetProperty);
              appendAttribute(sb, CLASS, className);
              appendElementWithAttsEnd(sb);
            }
            appendElementEnd(sb, PROPERTIES);
          }

          // Finish ruleinfo section
          appendElementEnd(sb, RULEINFO);

        }

      } else {
        appendSimpleElement(sb, NOTBUILT, NOTBUILTMSG);
      }

      // Append network close
      appendElementEnd(sb, NETWORK);
    }
  }

  /**
   * Splits the record on braces and commas, trims each piece, and returns the text after '=' in
   * the first piece that starts with the name. For '{pyClassName=Data-X, pyTargetProperty=Total}'
   * and 'pyTargetProperty' it returns 'Total'. Matching is by prefix, and null comes back when no
   * piece matches.
   */
  private static String getPropertyValue(String record, String propertyName) {
    StringTokenizer st = new StringTokenizer(record,"{,}");
    while (st.hasMoreTokens()) {
      String token = st.nextToken();
      token = token.trim();
      if (token.startsWith(propertyName)) {
        // When the token has no '=', indexOf gives -1, so the whole token is returned.
        return token.substring(token.indexOf('=') + 1);
      }
    }
    return null;
  }

}
