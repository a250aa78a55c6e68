/*
 * Prepares two static XML mapping tables when the class loads; each perform call wraps the parsed
 * XML with the outer table and attaches the wrapper to the step page. At the root, the outer table
 * reads the Status and ClusterName text elements. It also turns every Entries\Entry element into a
 * list page, which the inner table fills from seven attributes of that entry. Parameters on the
 * parameter page decide where the SAX map comes from and which of three wrapper constructors is
 * used.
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
 * Works as an activity on the current step page; every other method returns fixed metadata.
 */
public class ra_model_logindexusedinfoview_indexusedinfo_a0466ede7616832b1f087586f43cfbeb extends AbstractFUASupport implements Activity, FUASupport
{
  private static final LogHelper oLog = new LogHelper("Rule_Parse_XML.LogIndexUsedInfoView.IndexUsedInfo.PegaAES_Interface_LogIndexUsedInfo.Model");

  /**
   * Both inherited fields get the same context; perform uses tools to reach the step and parameter
   * pages.
   */
  public ra_model_logindexusedinfoview_indexusedinfo_a0466ede7616832b1f087586f43cfbeb(PegaAPI aContext)
  {
    this.tools = aContext;
    this.pega = aContext;
  }

  /**
   * perform reads its SAX map from the "source" parameter only while the node name is null; once
   * set, it re-parses xmlString with the node name and the set.
   */
  private static Set elementSubstitutableSet = null;
  private static String nodeConfiguredForElementSubstitution = null;
  /**
   * Order matters here: static initialisers run top to bottom, and index_1's element mapping takes
   * index_5, so index_5 has to be built first or that mapping would get null.
   */
  private static final XmlIndexCollection index_5 = createindex_5();

  private static XmlIndexCollection createindex_5()
  {
    XmlIndex.Builder builder = new XmlIndex.Builder();
    createSingleNodeIndex_6(builder);
    return builder.build();
  }

  /**
   * The chain below adds one attribute mapping per step and then hands the builder to the next
   * step, which fixes the order of registration.
   */
  private static void createSingleNodeIndex_6(XmlIndex.Builder builder)
  {
    createSingleNodeindex_7(builder);
  }

  private static void createSingleNodeindex_7(XmlIndex.Builder builder)
  {
    // Reads the IndexScan attribute of each Entry (path Entries\Entry\@IndexScan, context Entry)
    // into IndexScan; the following mappings follow this pattern with either type code 'E' or 'I'.
    builder.addTextValueMapping("IndexScan", "", "@IndexScan", "Entries{}\\Entry{}\\@IndexScan{}", "Entry{}", false, "", false, false, 'E', 's', false, false, false, false);
    createSingleNodeindex_8(builder);
  }

  private static void createSingleNodeindex_8(XmlIndex.Builder builder) {
    builder.addTextValueMapping("IndexRelationName", "", "@IndexRelationName", "Entries{}\\Entry{}\\@IndexRelationName{}", "Entry{}", false, "", false, false, 'I', 's', false, false, false, false);
    createSingleNodeindex_9(builder);
  }

  private static void createSingleNodeindex_9(XmlIndex.Builder builder) {
    builder.addTextValueMapping("ClusterName", "", "@ClusterName", "Entries{}\\Entry{}\\@ClusterName{}", "Entry{}", false, "", false, false, 'I', 's', false, false, false, false);
    createSingleNodeindex_10(builder);
  }

  private static void createSingleNodeindex_10(XmlIndex.Builder builder) {
    builder.addTextValueMapping("RelationName", "", "@RelationName", "Entries{}\\Entry{}\\@RelationName{}", "Entry{}", false, "", false, false, 'I', 's', false, false, false, false);
    createSingleNodeindex_11(builder);
  }

  private static void createSingleNodeindex_11(XmlIndex.Builder builder) {
    builder.addTextValueMapping("IndexTuplesRead", "", "@IndexTuplesRead", "Entries{}\\Entry{}\\@IndexTuplesRead{}", "Entry{}", false, "", false, false, 'E', 's', false, false, false, false);
    createSingleNodeindex_12(builder);
  }

  private static void createSingleNodeindex_12(XmlIndex.Builder builder) {
    builder.addTextValueMapping("IndexTuplesFetch", "", "@IndexTuplesFetch", "Entries{}\\Entry{}\\@IndexTuplesFetch{}", "Entry{}", false, "", false, false, 'E', 's', false, false, false, false);
    createSingleNodeindex_13(builder);
  }

  private static void createSingleNodeindex_13(XmlIndex.Builder builder) {
    // Ends the chain without calling further.
    builder.addTextValueMapping("SchemaName", "", "@SchemaName", "Entries{}\\Entry{}\\@SchemaName{}", "Entry{}", false, "", false, false, 'I', 's', false, false, false, false);
  }

  /**
   * Outer table used for the whole document.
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
    // The root Status element fills pyStatusMessage, and ClusterName maps to a property of the
    // same name.
    builder.addTextValueMapping("pyStatusMessage", "", "Status", "Status{}", "", false, "", false, false, 'T', 's', false, false, false, false);
    createSingleNodeindex_4(builder);
  }

  private static void createSingleNodeindex_4(XmlIndex.Builder builder)
  {
    builder.addTextValueMapping("ClusterName", "", "ClusterName", "ClusterName{}", "", false, "", false, false, 'T', 's', false, false, false, false);
    createSingleNodeindex_5(builder);
  }

  private static void createSingleNodeindex_5(XmlIndex.Builder builder) {
    // Every Entries\Entry element becomes one page of the named data class in
    // LogIndexUsedInfoList, and index_5 fills each page.
    builder.addElementMapping("LogIndexUsedInfoList", "Entry", index_5, "", "Entries{}\\Entry{}", "Entry{}", 'L', "PegaAES-Data-IndexUsedInfo", null, false, true);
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
        // A "source" value that is not a HashMap fails this cast; the resulting ClassCastException
        // is rewrapped by the catch below.
        saxOutputMap = ((HashMap)paramPage.getObject("source"));
      }
      else
      {
        saxOutputMap = ParseXMLBase.parse71DataModel(paramPage.getString("xmlString"), elementSubstitutableSet, nodeConfiguredForElementSubstitution, paramPage);
      }

      // All three context parameters must be usable for the full constructor: parentRuleContext
      // non-empty, the two substitution parameters non-null. For example, parentRuleContext "B"
      // with elementSubstitutableRoot null uses the context-only branch, and a null or empty
      // parentRuleContext uses the plain one.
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
      // The attached wrapper is the only result, and it is not attached when any earlier step
      // fails.
      myStepPage.attachJavaObject(wrapper);
    } catch (Exception ex) {
      // Any exception is replaced by a PRRuntimeException holding the fixed prefix immediately
      // followed by the original message.
      throw new PRRuntimeException("Parse XML runtime failed." + ex.getMessage());
    }
  }

  /**
   * Nothing to initialise or release per instance, since the mapping tables are static and exist
   * from class load.
   */
  public void fuaInit()
  {
  }

  public void fuaDestroy()
  {
  }

  /**
   * getUsedRules hands back this same array on every call, so an edit by one caller would show up
   * for all later callers.
   */
  private static final String[] oDependencies = { "Rule-Parse-XML:LOGINDEXUSEDINFOVIEW!INDEXUSEDINFO" };

  public String[] getUsedRules()
  {
    return oDependencies;
  }

  private static final DependentRuleInfo[] oDependentRuleInfos = { new DependentRuleInfo("LOGINDEXUSEDINFOVIEW!INDEXUSEDINFO", "Rule-Parse-XML", "PEGAAES-INTERFACE-LOGINDEXUSEDINFO", false, "", "PegaAES", "09-01-01", "RULE-PARSE-XML PEGAAES-INTERFACE-LOGINDEXUSEDINFO LOGINDEXUSEDINFOVIEW!INDEXUSEDINFO #20210617T022745.095 GMT", "!LOGINDEXUSEDINFOVIEW!INDEXUSEDINFO", true, false, "ABSOLUTE_ULTIMATE_STEP_PAGE", 273960125) };

  public DependentRuleInfo[] getDependentRuleInfos()
  {
    return oDependentRuleInfos;
  }

  public static String getFUAContentHash()
  {
    return "a0b52c3f3a174589696480f602ab0ec5";
  }

  public String getDefinitionAppliesToClass()
  {
    return "PegaAES-Interface-LogIndexUsedInfo";
  }

  public String getAspect()
  {
    return "Model";
  }

  public RuleTraceInfo getTraceInfoForUnqualifiedVersion() {
    return oTraceInfo_0;
  }
  /**
   * Returns a fresh array each time: the rule set name first, then its version, both taken from
   * oTraceInfo_0.
   */
  public static String[] getRuleSetForUnqualifiedVersion() {
    return new String[] { oTraceInfo_0.getRuleSetName(), oTraceInfo_0.getRuleSetVersion() };
  }

  /**
   * Although it is declared after the methods that read it, static initialisation completes before
   * any method runs, so they always find it set.
   */
  private static final RuleTraceInfo oTraceInfo_0 = new RuleTraceInfo("RULE-PARSE-XML PEGAAES-INTERFACE-LOGINDEXUSEDINFO LOGINDEXUSEDINFOVIEW!INDEXUSEDINFO #20210617T022745.095 GMT", "PegaAES-Interface-LogIndexUsedInfo LogIndexUsedInfoView IndexUsedInfo", "PegaAES", "09-01-01", "20210617T022745.095 GMT");
}
