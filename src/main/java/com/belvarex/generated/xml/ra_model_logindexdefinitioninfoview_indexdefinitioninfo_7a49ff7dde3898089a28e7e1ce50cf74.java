/*
 * Builds two static XML mapping tables when the class loads and, on each perform call, wraps a
 * parsed XML result with the outer table and attaches that wrapper to the step page. The outer
 * table maps the root Status and ClusterName text elements to properties and maps every
 * Entries\Entry element to a list of pages. Each of those pages is filled by the inner table from
 * that entry's six attributes. perform reads all its inputs from the parameter page and picks one
 * of three wrapper constructors, depending on which context parameters are set.
 */
package com.belvarex.generated.xml;

import com.lanritec.belvarex.priv.AbstractFUASupport;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.generator.DependentRuleInfo;
import com.lanritec.belvarex.priv.integration.xml.ParseXMLBase;
import com.lanritec.belvarex.priv.integration.xml.ParseXMLSAXRuleWrapper;
import com.lanritec.belvarex.priv.integration.xml.XmlIndex;
import com.lanritec.belvarex.priv.integration.xml.XmlIndexCollection;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.PRObjectWrapper;
import com.lanritec.belvarex.pub.runtime.Activity;
import com.lanritec.belvarex.pub.runtime.FUASupport;
import com.lanritec.belvarex.pub.runtime.ParameterPage;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;

/**
 * Runs as an activity against the current step page; apart from perform, the methods return fixed
 * values.
 */
public class ra_model_logindexdefinitioninfoview_indexdefinitioninfo_7a49ff7dde3898089a28e7e1ce50cf74 extends AbstractFUASupport implements Activity, FUASupport
{
  private static final LogHelper oLog = new LogHelper("Rule_Parse_XML.LogIndexDefinitionInfoView.IndexDefinitionInfo.PegaAES_Interface_LogIndexDefinitionInfo.Model");

  /**
   * Stores the context in both inherited fields; perform reads the step and parameter pages
   * through tools.
   */
  public ra_model_logindexdefinitioninfoview_indexdefinitioninfo_7a49ff7dde3898089a28e7e1ce50cf74(PegaAPI aContext)
  {
    this.tools = aContext;
    this.pega = aContext;
  }

  /**
   * While nodeConfiguredForElementSubstitution is null, perform takes its SAX map from the
   * "source" parameter; otherwise it re-parses xmlString using these two values.
   */
  private static Set elementSubstitutableSet = null;
  private static String nodeConfiguredForElementSubstitution = null;

  /**
   * Must stay above index_1, because static fields initialise in textual order and createindex_1
   * passes index_5 into its element mapping; moved below, that mapping would receive null.
   */
  private static final XmlIndexCollection index_5 = createindex_5();

  private static XmlIndexCollection createindex_5()
  {
    XmlIndex.Builder builder = new XmlIndex.Builder();
    createSingleNodeIndex_6(builder);
    return builder.build();
  }

  /**
   * Each step in this chain registers one mapping and then calls the next, so the chain fixes the
   * order in which the entry attributes reach the builder.
   */
  private static void createSingleNodeIndex_6(XmlIndex.Builder builder)
  {
    createSingleNodeindex_7(builder);
  }

  private static void createSingleNodeindex_7(XmlIndex.Builder builder)
  {
    // Copies the IndexName attribute of each Entry (path Entries\Entry\@IndexName, context Entry)
    // into the IndexName property; the five mappings that follow have the same shape for other
    // attributes.
    builder.addTextValueMapping("IndexName", "", "@IndexName", "Entries{}\\Entry{}\\@IndexName{}", "Entry{}", false, "", false, false, 'T', 's', false, false, false, false);
    createSingleNodeindex_8(builder);
  }

  private static void createSingleNodeindex_8(XmlIndex.Builder builder) {
    builder.addTextValueMapping("TableName", "", "@TableName", "Entries{}\\Entry{}\\@TableName{}", "Entry{}", false, "", false, false, 'T', 's', false, false, false, false);
    createSingleNodeindex_9(builder);
  }

  private static void createSingleNodeindex_9(XmlIndex.Builder builder) {
    builder.addTextValueMapping("IndexDefinition", "", "@IndexDefinition", "Entries{}\\Entry{}\\@IndexDefinition{}", "Entry{}", false, "", false, false, 'T', 's', false, false, false, false);
    createSingleNodeindex_10(builder);
  }

  private static void createSingleNodeindex_10(XmlIndex.Builder builder) {
    // Differs from its sibling mappings only in the type code it passes, 'S' where the others pass
    // 'T'.
    builder.addTextValueMapping("IndexIsValid", "", "@IndexIsValid", "Entries{}\\Entry{}\\@IndexIsValid{}", "Entry{}", false, "", false, false, 'S', 's', false, false, false, false);
    createSingleNodeindex_11(builder);
  }

  private static void createSingleNodeindex_11(XmlIndex.Builder builder) {
    builder.addTextValueMapping("IndexColumnOrder", "", "@IndexColumnOrder", "Entries{}\\Entry{}\\@IndexColumnOrder{}", "Entry{}", false, "", false, false, 'T', 's', false, false, false, false);
    createSingleNodeindex_12(builder);
  }

  private static void createSingleNodeindex_12(XmlIndex.Builder builder) {
    // Last link of the chain; it calls nothing further.
    builder.addTextValueMapping("SchemaName", "", "@SchemaName", "Entries{}\\Entry{}\\@SchemaName{}", "Entry{}", false, "", false, false, 'T', 's', false, false, false, false);
  }

  /**
   * Outer table applied to the whole document.
   */
  private static final XmlIndexCollection index_1 = createindex_1();

  private static XmlIndexCollection createindex_1()
  {
    XmlIndex.Builder builder = new XmlIndex.Builder();
    createSingleNodeIndex_2(builder);
    return builder.build();
  }

  private static void createSingleNodeIndex_2(XmlIndex.Builder builder)
  {
    createSingleNodeindex_3(builder);
  }

  private static void createSingleNodeindex_3(XmlIndex.Builder builder)
  {
    // Root-level text elements: Status is stored as pyStatusMessage, and ClusterName keeps its
    // name.
    builder.addTextValueMapping("pyStatusMessage", "", "Status", "Status{}", "", false, "", false, false, 'T', 's', false, false, false, false);
    createSingleNodeindex_4(builder);
  }

  private static void createSingleNodeindex_4(XmlIndex.Builder builder)
  {
    builder.addTextValueMapping("ClusterName", "", "ClusterName", "ClusterName{}", "", false, "", false, false, 'T', 's', false, false, false, false);
    createSingleNodeindex_5(builder);
  }

  private static void createSingleNodeindex_5(XmlIndex.Builder builder)
  {
    // Turns each Entries\Entry element into one page of the named data class in the list property
    // LogIndexDefinitionInfoList, filling each page through index_5.
    builder.addElementMapping("LogIndexDefinitionInfoList", "Entry", index_5, "", "Entries{}\\Entry{}", "Entry{}", 'L', "PegaAES-Data-IndexDefinitionInfo", null, false, true);
  }

  public void perform()
  {
    try
    {
      ClipboardPage myStepPage = this.tools.getStepPage();
      if (oLog.isDebugEnabled())
      {
        oLog.debug("executing current parse rule with 7.1 assembler");
      }

      ParameterPage paramPage = this.tools.getParameterPage();
      Map saxOutputMap = null;
      PRObjectWrapper wrapper = null;
      Element rootElement = null;

      if (nodeConfiguredForElementSubstitution == null)
      {
        // The cast requires the "source" parameter to hold a HashMap; any other type throws
        // ClassCastException, which the catch below rewraps.
        saxOutputMap = ((HashMap)paramPage.getObject("source"));
      }
      else
      {
        saxOutputMap = ParseXMLBase.parse71DataModel(paramPage.getString("xmlString"), elementSubstitutableSet, nodeConfiguredForElementSubstitution, paramPage);
      }

      // The full constructor is chosen only when parentRuleContext is non-empty and both
      // substitution parameters are non-null. For example, parentRuleContext "A" with
      // isElementSubstitutable null falls to the context-only branch, and an empty
      // parentRuleContext falls to the context-free one.
      if (paramPage.getString("parentRuleContext") != null && !paramPage.getString("parentRuleContext").equals("") && paramPage.getString("isElementSubstitutable") != null && paramPage.getString("elementSubstitutableRoot") != null)
      {
        wrapper = new ParseXMLSAXRuleWrapper(saxOutputMap, index_1, tools.getParameterPage().getString("parentRuleContext"), tools.getParameterPage().getString("isElementSubstitutable"), tools.getParameterPage().getString("elementSubstitutableRoot"), rootElement);
      }
      else
      {
        if (paramPage.getString("parentRuleContext") != null && !paramPage.getString("parentRuleContext").equals(""))
        {
          wrapper = new ParseXMLSAXRuleWrapper(saxOutputMap, index_1, tools.getParameterPage().getString("parentRuleContext"), rootElement);
        }
        else
        {
          wrapper = new ParseXMLSAXRuleWrapper(saxOutputMap, index_1, rootElement);
        }
      }

      ((ParseXMLSAXRuleWrapper)wrapper).setInputSource(paramPage.getString("xmlString"));
      ((ParseXMLSAXRuleWrapper)wrapper).setPageClassName(myStepPage.getClassName());
      // Attaching the wrapper is the method's only output; if any earlier step throws, nothing is
      // attached.
      myStepPage.attachJavaObject(wrapper);
    } catch (Exception ex) {
      // Every exception becomes a PRRuntimeException whose text is the fixed prefix followed
      // directly by the original message.
      throw new PRRuntimeException("Parse XML runtime failed." + ex.getMessage());
    }
  }

  /**
   * No setup or teardown is needed, because all mapping state is static and built at class load.
   */
  public void fuaInit()
  {
  }

  public void fuaDestroy()
  {
  }

  /**
   * getUsedRules returns this array itself, not a copy, so a change made by one caller would be
   * seen by every later call.
   */
  private static final String[] oDependencies = { "Rule-Parse-XML:LOGINDEXDEFINITIONINFOVIEW!INDEXDEFINITIONINFO" };

  public String[] getUsedRules()
  {
    return oDependencies;
  }

  private static final DependentRuleInfo[] oDependentRuleInfos = { new DependentRuleInfo("LOGINDEXDEFINITIONINFOVIEW!INDEXDEFINITIONINFO", "Rule-Parse-XML", "PEGAAES-INTERFACE-LOGINDEXDEFINITIONINFO", false, "", "PegaAES", "09-01-01", "RULE-PARSE-XML PEGAAES-INTERFACE-LOGINDEXDEFINITIONINFO LOGINDEXDEFINITIONINFOVIEW!INDEXDEFINITIONINFO #20210617T022745.082 GMT", "!LOGINDEXDEFINITIONINFOVIEW!INDEXDEFINITIONINFO", true, false, "ABSOLUTE_ULTIMATE_STEP_PAGE", -515955153) };

  public DependentRuleInfo[] getDependentRuleInfos()
  {
    return oDependentRuleInfos;
  }

  public static String getFUAContentHash()
  {
    return "02836ca367b9f4f54b12e81c7fc7e08a";
  }

  public String getDefinitionAppliesToClass()
  {
    return "PegaAES-Interface-LogIndexDefinitionInfo";
  }

  public String getAspect()
  {
    return "Model";
  }

  public RuleTraceInfo getTraceInfoForUnqualifiedVersion()
  {
    return oTraceInfo_0;
  }

  /**
   * Builds a new two-element array on each call, holding the rule set name and then its version,
   * both read from oTraceInfo_0.
   */
  public static String[] getRuleSetForUnqualifiedVersion() {
    return new String[] { oTraceInfo_0.getRuleSetName(), oTraceInfo_0.getRuleSetVersion() };
  }

  /**
   * Declared last, yet the methods above always see it set, because static initialisation
   * completes before any of them can run.
   */
  private static final RuleTraceInfo oTraceInfo_0 = new RuleTraceInfo("RULE-PARSE-XML PEGAAES-INTERFACE-LOGINDEXDEFINITIONINFO LOGINDEXDEFINITIONINFOVIEW!INDEXDEFINITIONINFO #20210617T022745.082 GMT", "PegaAES-Interface-LogIndexDefinitionInfo LogIndexDefinitionInfoView IndexDefinitionInfo", "PegaAES", "09-01-01", "20210617T022745.082 GMT");
}
