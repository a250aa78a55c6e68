/*
 * Builds, once when the class loads, a two-level field map for XML input and attaches it to the
 * step page when perform runs. The top level, index_1, maps the Status value into pyStatusMessage
 * and also maps ClusterName. It then links repeated Entries\Entry elements to LogDBObjectsInfoList
 * with entry class PegaAES-Data-DBObjectsInfo, whose four fields come from index_5. perform reads
 * the input map and options from the parameter page, wraps them with index_1 in a
 * ParseXMLSAXRuleWrapper, and attaches the wrapper. The remaining members return fixed identity
 * and trace data.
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

public class ra_model_logdbobjectsinfoview_dbobjectsinfo_b62e9b76243585f2810b4179df4de6f6
  extends AbstractFUASupport
  implements Activity, FUASupport
{

  /**
   * Debug-only logger whose category carries this rule's name and applies-to class.
   */
  private static final LogHelper oLog = new LogHelper("Rule_Parse_XML.LogDBObjectsInfoView.DBObjectsInfo.PegaAES_Interface_LogDBObjectsInfo.Model");

  /** Constructor
   * @param _aContext the context */
  public ra_model_logdbobjectsinfoview_dbobjectsinfo_b62e9b76243585f2810b4179df4de6f6(PegaAPI _aContext)
  {
    // Both inherited fields receive the same context. perform uses tools, so a null context fails
    // inside its try block.
    super();
    tools = _aContext;
    pega = _aContext;
  }

  private static java.util.Set elementSubstitutableSet = null;

  /**
   * When this is null, perform takes the map from the source parameter. Otherwise it calls
   * ParseXMLBase.parse71DataModel with xmlString and the set above.
   */
  private static java.lang.String nodeConfiguredForElementSubstitution = null;

  /**
   * Must precede index_1, because static fields initialize in text order and
   * createSingleNodeindex_5 passes index_5 to addElementMapping; placed later, it would be null.
   */
  private static final XmlIndexCollection index_5 = createindex_5();
  private static XmlIndexCollection createindex_5()
  {
    XmlIndex.Builder builder = new XmlIndex.Builder();
    createSingleNodeIndex_6(builder);
    return builder.build();
  }
  private static void createSingleNodeIndex_6(XmlIndex.Builder builder)
  {
    createSingleNodeindex_7(builder);
  }
  private static void createSingleNodeindex_7(XmlIndex.Builder builder)
  {
    // Four chained helpers each add one per-entry mapping with the Entry{} context. The source
    // names carry an @ prefix that the property names lack. createSingleNodeindex_10 ends the
    // chain, so a helper not linked in is never called.
    builder.addTextValueMapping("ObjectType", "", "@ObjectType", "Entries{}\\Entry{}\\@ObjectType{}", "Entry{}", false, "", false, false, 'T', 's', false, false, false, false);
    createSingleNodeindex_8(builder);
}
  private static void createSingleNodeindex_8(XmlIndex.Builder builder)
  {
    builder.addTextValueMapping("ClusterName", "", "@ClusterName", "Entries{}\\Entry{}\\@ClusterName{}", "Entry{}", false, "", false, false, 'T', 's', false, false, false, false);
    createSingleNodeindex_9(builder);
}
  private static void createSingleNodeindex_9(XmlIndex.Builder builder)
  {
    builder.addTextValueMapping("ObjectCount", "", "@ObjectCount", "Entries{}\\Entry{}\\@ObjectCount{}", "Entry{}", false, "", false, false, 'E', 's', false, false, false, false);
    createSingleNodeindex_10(builder);
}
  private static void createSingleNodeindex_10(XmlIndex.Builder builder)
  {
    builder.addTextValueMapping("SchemaName", "", "@SchemaName", "Entries{}\\Entry{}\\@SchemaName{}", "Entry{}", false, "", false, false, 'T', 's', false, false, false, false);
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
    // The property name pyStatusMessage differs from the source name Status, so renaming the
    // element means changing the third and fourth arguments, not the first.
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
    // Links each Entries\Entry element to LogDBObjectsInfoList, reading the entries through
    // index_5; the last flag is true here.
    builder.addElementMapping("LogDBObjectsInfoList", "Entry", index_5, "", "Entries{}\\Entry{}", "Entry{}", 'L', "PegaAES-Data-DBObjectsInfo", null, false, true);
  }

  /**
   * Produces no return value; the attached wrapper is the result, and every failure becomes
   * PRRuntimeException.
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

      // A source value that is not a HashMap throws ClassCastException, which is handled below; a
      // missing one passes on as null.
      if (nodeConfiguredForElementSubstitution == null)
        saxOutputMap = (java.util.HashMap) paramPage.getObject("source");
      else
        saxOutputMap = ParseXMLBase.parse71DataModel(paramPage.getString("xmlString"), elementSubstitutableSet, nodeConfiguredForElementSubstitution,paramPage);

      // Example: parentRuleContext x with isElementSubstitutable null uses the four-argument
      // constructor. An empty or missing parentRuleContext always uses the three-argument one,
      // since null is tested before equals.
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
      // Input source and page class name are set before attaching, because attaching is the only
      // way the result leaves perform.
      myStepPage.attachJavaObject(wrapper);

      return;
    }
    catch(Exception ex)
    {
      // Only the message text is kept, appended without a separator, so a null message reads
      // failed.null.
      throw new PRRuntimeException("Parse XML runtime failed." + ex.getMessage());
    }

  }
  /**
   * Empty hooks: nothing is initialized or released.
   */
  public void fuaInit()
  {
  }
  public void fuaDestroy()
  {
  }

  /**
   * getUsedRules returns this shared array directly rather than a copy.
   */
  private static final String[] oDependencies = {"Rule-Parse-XML:LOGDBOBJECTSINFOVIEW!DBOBJECTSINFO"};
  public String[] getUsedRules() { return oDependencies; }

  private static final com.lanritec.belvarex.priv.generator.DependentRuleInfo[] oDependentRuleInfos = {new DependentRuleInfo("LOGDBOBJECTSINFOVIEW!DBOBJECTSINFO","Rule-Parse-XML","PEGAAES-INTERFACE-LOGDBOBJECTSINFO",false,"","PegaAES","09-01-01","RULE-PARSE-XML PEGAAES-INTERFACE-LOGDBOBJECTSINFO LOGDBOBJECTSINFOVIEW!DBOBJECTSINFO #20210617T022744.976 GMT","!LOGDBOBJECTSINFOVIEW!DBOBJECTSINFO",true,false,"ABSOLUTE_ULTIMATE_STEP_PAGE",-670636983) };
  public DependentRuleInfo[] getDependentRuleInfos() { return oDependentRuleInfos; }

//fuacontenthash: 8eceae327501903861135e05e51d2b59
  public static String getFUAContentHash()
  {
    return "8eceae327501903861135e05e51d2b59";
  }
  public String getDefinitionAppliesToClass() {return "PegaAES-Interface-LogDBObjectsInfo";}
  public String getAspect() {return "Model";}
  public RuleTraceInfo getTraceInfoForUnqualifiedVersion() {return oTraceInfo_0;}
  /**
   * Returns a fresh array holding the rule-set name and version from oTraceInfo_0.
   */
  public static String[] getRuleSetForUnqualifiedVersion() {return new String[] {oTraceInfo_0.getRuleSetName(),oTraceInfo_0.getRuleSetVersion()};}

  private static final com.lanritec.belvarex.priv.tracer.RuleTraceInfo oTraceInfo_0 =
  new com.lanritec.belvarex.priv.tracer.RuleTraceInfo("RULE-PARSE-XML PEGAAES-INTERFACE-LOGDBOBJECTSINFO LOGDBOBJECTSINFOVIEW!DBOBJECTSINFO #20210617T022744.976 GMT","PegaAES-Interface-LogDBObjectsInfo LogDBObjectsInfoView DBObjectsInfo","PegaAES","09-01-01","20210617T022744.976 GMT");
}
