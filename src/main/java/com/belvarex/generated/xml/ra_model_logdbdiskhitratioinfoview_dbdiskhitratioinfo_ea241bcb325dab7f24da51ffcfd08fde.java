/*
 * Builds, once when the class loads, a two-level field map for XML input and hands it to the
 * runtime through perform. The top level, index_1, maps a ClusterName value and links repeated
 * Entries\Entry elements to the LogDBDiskHitRatioInfoList property. The nested level, index_4,
 * maps seven per-entry text fields, and the entry class is PegaAES-Data-DBDiskHitRatioInfo.
 * perform takes the input map and options from the parameter page, wraps the map with index_1 in a
 * ParseXMLSAXRuleWrapper, and attaches that wrapper to the step page. The other members return
 * fixed identity data: dependencies, applies-to class, aspect and trace info.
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

import org.w3c.dom.Element;

public class ra_model_logdbdiskhitratioinfoview_dbdiskhitratioinfo_ea241bcb325dab7f24da51ffcfd08fde
  extends AbstractFUASupport
  implements Activity, FUASupport
{

  /**
   * The category string embeds this rule's name and applies-to class, and perform writes to it
   * only when debug logging is enabled.
   */
  private static final LogHelper oLog = new LogHelper("Rule_Parse_XML.LogDBDiskHitRatioInfoView.DBDiskHitRatioInfo.PegaAES_Interface_LogDBDiskHitRatioInfo.Model");

  /** Constructor
   * @param _aContext the context */
  public ra_model_logdbdiskhitratioinfoview_dbdiskhitratioinfo_ea241bcb325dab7f24da51ffcfd08fde(PegaAPI _aContext)
  {
    // The single context is stored in both inherited fields, and perform reaches the step and
    // parameter pages through tools. A null context therefore fails inside perform's try block and
    // surfaces as PRRuntimeException.
    super();
    tools = _aContext;
    pega = _aContext;
  }

  private static java.util.Set elementSubstitutableSet = null;

  /**
   * This field is the switch in perform: null means the input map is taken ready-made from the
   * source parameter instead of being produced from xmlString.
   */
  private static java.lang.String nodeConfiguredForElementSubstitution = null;

  /**
   * Must stay declared before index_1, because static initializers run in text order and
   * createSingleNodeindex_4 passes index_4 to addElementMapping. Moving it below index_1 would
   * hand that call null.
   */
  private static final XmlIndexCollection index_4 = createindex_4();
  private static XmlIndexCollection createindex_4()
  {
    // Each create method uses one fresh Builder and passes it down a chain of helpers that add
    // mappings. build() runs only after the whole chain returns.
    XmlIndex.Builder builder = new XmlIndex.Builder();
    createSingleNodeIndex_5(builder);
    return builder.build();
  }
  private static void createSingleNodeIndex_5(XmlIndex.Builder builder)
  {
    createSingleNodeindex_6(builder);
  }
  private static void createSingleNodeindex_6(XmlIndex.Builder builder)
  {
    // Each of these seven helpers adds one text mapping under Entries\Entry with the Entry{}
    // context, then calls the next helper. The calls differ only in the names and the
    // single-character argument. The chain ends at createSingleNodeindex_12, so a new field needs
    // a helper spliced into the chain or it is never added.
    builder.addTextValueMapping("DiskHitsPercent", "", "DiskHitsPercent", "Entries{}\\Entry{}\\DiskHitsPercent{}", "Entry{}", false, "", false, false, 'R', 's', false, false, false, false);
    createSingleNodeindex_7(builder);
}
  private static void createSingleNodeindex_7(XmlIndex.Builder builder)
  {
    builder.addTextValueMapping("TotalHits", "", "TotalHits", "Entries{}\\Entry{}\\TotalHits{}", "Entry{}", false, "", false, false, 'E', 's', false, false, false, false);
    createSingleNodeindex_8(builder);
}
  private static void createSingleNodeindex_8(XmlIndex.Builder builder)
  {
    builder.addTextValueMapping("TableName", "", "TableName", "Entries{}\\Entry{}\\TableName{}", "Entry{}", false, "", false, false, 'T', 's', false, false, false, false);
    createSingleNodeindex_9(builder);
}
  private static void createSingleNodeindex_9(XmlIndex.Builder builder)
  {
    builder.addTextValueMapping("CacheHitsPercent", "", "CacheHitsPercent", "Entries{}\\Entry{}\\CacheHitsPercent{}", "Entry{}", false, "", false, false, 'R', 's', false, false, false, false);
    createSingleNodeindex_10(builder);
}
  private static void createSingleNodeindex_10(XmlIndex.Builder builder)
  {
    builder.addTextValueMapping("DiskHits", "", "DiskHits", "Entries{}\\Entry{}\\DiskHits{}", "Entry{}", false, "", false, false, 'E', 's', false, false, false, false);
    createSingleNodeindex_11(builder);
}
  private static void createSingleNodeindex_11(XmlIndex.Builder builder)
  {
    builder.addTextValueMapping("SchemaName", "", "SchemaName", "Entries{}\\Entry{}\\SchemaName{}", "Entry{}", false, "", false, false, 'T', 's', false, false, false, false);
    createSingleNodeindex_12(builder);
}
  private static void createSingleNodeindex_12(XmlIndex.Builder builder)
  {
    builder.addTextValueMapping("CacheHits", "", "CacheHits", "Entries{}\\Entry{}\\CacheHits{}", "Entry{}", false, "", false, false, 'E', 's', false, false, false, false);
  }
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
    // ClusterName uses a root-level path and an empty context, unlike the per-entry fields inside
    // Entry{}.
    builder.addTextValueMapping("ClusterName", "", "ClusterName", "ClusterName{}", "", false, "", false, false, 'T', 's', false, false, false, false);
    createSingleNodeindex_4(builder);
}
  private static void createSingleNodeindex_4(XmlIndex.Builder builder)
  {
    // Links each Entries\Entry element to LogDBDiskHitRatioInfoList, reading the entry fields
    // through index_4 and naming PegaAES-Data-DBDiskHitRatioInfo as the entry class.
    builder.addElementMapping("LogDBDiskHitRatioInfoList", "Entry", index_4, "", "Entries{}\\Entry{}", "Entry{}", 'L', "PegaAES-Data-DBDiskHitRatioInfo", null, false, false);
  }

  /**
   * Does no parsing itself: it packages the input map and index_1 into a wrapper and attaches it
   * to the step page. Any failure is rethrown as PRRuntimeException.
   */
  public void perform()
  {
    try
    {
      ClipboardPage myStepPage = tools.getStepPage();

      if (oLog.isDebugEnabled())
        oLog.debug("executing current parse rule with 7.1 assembler");

      ParameterPage paramPage = tools.getParameterPage();
      java.util.Map saxOutputMap = null;
      PRObjectWrapper wrapper = null;

      Element rootElement = null;

      // With nodeConfiguredForElementSubstitution null, the map comes from the source parameter. A
      // non-HashMap value throws ClassCastException, which is caught below, and a missing value
      // passes on as null.
      if (nodeConfiguredForElementSubstitution == null)
        saxOutputMap = (java.util.HashMap) paramPage.getObject("source");
      else
        saxOutputMap = ParseXMLBase.parse71DataModel(paramPage.getString("xmlString"), elementSubstitutableSet, nodeConfiguredForElementSubstitution,paramPage);

      // Example: parentRuleContext a with both substitution parameters set gives the six-argument
      // form. If isElementSubstitutable is null, the four-argument form is used instead. An empty
      // parentRuleContext always reaches the three-argument form, and testing for null before
      // equals avoids a NullPointerException.
      if ((paramPage.getString("parentRuleContext") != null) && !paramPage.getString("parentRuleContext").equals("") && (paramPage.getString("isElementSubstitutable") != null) && (paramPage.getString("elementSubstitutableRoot") != null))
      {
        wrapper = new ParseXMLSAXRuleWrapper(saxOutputMap, index_1, tools.getParameterPage().getString("parentRuleContext"), tools.getParameterPage().getString("isElementSubstitutable"), tools.getParameterPage().getString("elementSubstitutableRoot"), rootElement);
      }
      else if((paramPage.getString("parentRuleContext") != null) && !paramPage.getString("parentRuleContext").equals("")){
        wrapper = new ParseXMLSAXRuleWrapper(saxOutputMap, index_1, tools.getParameterPage().getString("parentRuleContext"), rootElement);
      }
      else {
        wrapper = new ParseXMLSAXRuleWrapper(saxOutputMap, index_1, rootElement);
      }
      ((ParseXMLSAXRuleWrapper) wrapper).setInputSource(paramPage.getString("xmlString"));
      ((ParseXMLSAXRuleWrapper) wrapper).setPageClassName(myStepPage.getClassName());
      // Attaching is the method's only output, so the wrapper gets its raw xmlString and the step
      // page's class name first.
      myStepPage.attachJavaObject(wrapper);

      return;
    }
    catch(Exception ex)
    {
      // Any Exception, including a NullPointerException from a null context, becomes
      // PRRuntimeException. The message is appended without a separator, so a null message reads
      // failed.null, and the original exception object is not passed on.
      throw new PRRuntimeException("Parse XML runtime failed." + ex.getMessage());
    }

  }
  /**
   * Both lifecycle hooks have empty bodies, so no state is set up or released.
   */
  public void fuaInit()
  {
  }
  public void fuaDestroy()
  {
  }

  /**
   * getUsedRules returns this array itself, so every caller shares the same object.
   */
  private static final String[] oDependencies = {"Rule-Parse-XML:LOGDBDISKHITRATIOINFOVIEW!DBDISKHITRATIOINFO"};
  public String[] getUsedRules() { return oDependencies; }

  private static final com.lanritec.belvarex.priv.generator.DependentRuleInfo[] oDependentRuleInfos = {new DependentRuleInfo("LOGDBDISKHITRATIOINFOVIEW!DBDISKHITRATIOINFO","Rule-Parse-XML","PEGAAES-INTERFACE-LOGDBDISKHITRATIOINFO",false,"","PegaAES","09-01-01","RULE-PARSE-XML PEGAAES-INTERFACE-LOGDBDISKHITRATIOINFO LOGDBDISKHITRATIOINFOVIEW!DBDISKHITRATIOINFO #20210617T022744.962 GMT","!LOGDBDISKHITRATIOINFOVIEW!DBDISKHITRATIOINFO",true,false,"ABSOLUTE_ULTIMATE_STEP_PAGE",-319692657) };
  public DependentRuleInfo[] getDependentRuleInfos() { return oDependentRuleInfos; }

//fuacontenthash: 8853eab5356b5951b81058d58f32b239
  public static String getFUAContentHash()
  {
    return "8853eab5356b5951b81058d58f32b239";
  }
  public String getDefinitionAppliesToClass() {return "PegaAES-Interface-LogDBDiskHitRatioInfo";}
  public String getAspect() {return "Model";}
  public RuleTraceInfo getTraceInfoForUnqualifiedVersion() {return oTraceInfo_0;}
  /**
   * Builds a new two-element array on each call, holding the rule-set name then the version, both
   * read from oTraceInfo_0.
   */
  public static String[] getRuleSetForUnqualifiedVersion() {return new String[] {oTraceInfo_0.getRuleSetName(),oTraceInfo_0.getRuleSetVersion()};}

  /**
   * It is declared after the methods that read it, but class initialization completes before any
   * of them can run.
   */
  private static final com.lanritec.belvarex.priv.tracer.RuleTraceInfo oTraceInfo_0 =
  new com.lanritec.belvarex.priv.tracer.RuleTraceInfo("RULE-PARSE-XML PEGAAES-INTERFACE-LOGDBDISKHITRATIOINFO LOGDBDISKHITRATIOINFOVIEW!DBDISKHITRATIOINFO #20210617T022744.962 GMT","PegaAES-Interface-LogDBDiskHitRatioInfo LogDBDiskHitRatioInfoView DBDiskHitRatioInfo","PegaAES","09-01-01","20210617T022744.962 GMT");
}
