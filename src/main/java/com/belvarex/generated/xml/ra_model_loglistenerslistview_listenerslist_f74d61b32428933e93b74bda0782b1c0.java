/*
 * Builds two static XML index collections when the class loads and uses them to turn parsed XML
 * into a wrapper object attached to the current step page. The inner index (index_5) maps twenty
 * child values of each Entry element to properties, and the outer index (index_1) maps Status and
 * ClusterName plus a list mapping that applies index_5 to every Entries\Entry element. perform()
 * gets a SAX output map from the parameter page, or parses the xmlString parameter, and picks a
 * ParseXMLSAXRuleWrapper constructor by which context parameters are present. The remaining
 * methods return fixed metadata: used rules, dependent rule info, content hash, applies-to class,
 * aspect and trace info.
 */
package com.belvarex.generated.xml;

import com.lanritec.belvarex.priv.AbstractFUASupport;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.generator.DependentRuleInfo;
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
 * Parse Rule.
 */
public class ra_model_loglistenerslistview_listenerslist_f74d61b32428933e93b74bda0782b1c0 extends AbstractFUASupport implements Activity, FUASupport
{
  /**
   * Shared by all instances; perform() uses it only to write a debug line, and only when debug
   * logging is enabled.
   */
  private static final LogHelper oLog = new LogHelper("Rule_Parse_XML.LogListenersListView.ListenersList.PegaAES_Interface_LogListenerInfo.Model");
  /**
   * Constructor for ra_model_loglistenerslistview_listenerslist_f74d61b32428933e93b74bda0782b1c0.
   * @param aContext PegaAPI
   */
  public ra_model_loglistenerslistview_listenerslist_f74d61b32428933e93b74bda0782b1c0(PegaAPI aContext)
  {
    // Both inherited fields get the same context object; perform() reads the step page and
    // parameter page through tools.
    this.tools = aContext;
    pega = aContext;
  }

  /**
   * Both start null, and no code in this class assigns them; perform() reads
   * nodeConfiguredForElementSubstitution to decide where the SAX map comes from and passes both to
   * the parser in the non-null case.
   */
  private static Set elementSubstitutableSet = null;
  private static String nodeConfiguredForElementSubstitution = null;
  /**
   * Must stay above index_1: static initializers run in textual order, and createSingleNodeindex_5
   * reads index_5 while building index_1, so moving this line below would hand it null.
   */
  private static final XmlIndexCollection index_5 = createindex_5();
  /**
   * Starts the mapping chain on a fresh builder, and build() runs only after the last link
   * returns, so the collection holds every mapping the chain adds.
   */
  private static XmlIndexCollection createindex_5()
  {
    XmlIndex.Builder builder = new XmlIndex.Builder();
    createSingleNodeIndex_6(builder);
    return builder.build();
  }

  /**
   * Forwards to the first link; because each link adds one mapping and then calls the next, the
   * builder receives mappings in chain order.
   */
  private static void createSingleNodeIndex_6(XmlIndex.Builder builder)
  {
    createSingleNodeindex_7(builder);
  }

  private static void createSingleNodeindex_7(XmlIndex.Builder builder)
  {
    // Pairs the XML name Status with the property @pyStatus, giving the full path under
    // Entries\Entry and the Entry context that every mapping in this chain shares.
    builder.addTextValueMapping("Status", "", "@pyStatus", "Entries{}\\Entry{}\\@pyStatus{}", "Entry{}", false, "" , false, false, 'T', 's', false, false, false, false);
    createSingleNodeindex_8(builder);
  }

  private static void createSingleNodeindex_8(XmlIndex.Builder builder)
  {
    builder.addTextValueMapping("ListenerClass", "", "@pyListenerClass", "Entries{}\\Entry{}\\@pyListenerClass{}", "Entry{}", false, "" , false, false, 'T', 's', false, false, false, false);
    createSingleNodeindex_9(builder);
  }

  private static void createSingleNodeindex_9(XmlIndex.Builder builder)
  {
    // One of the mappings whose type character differs from its neighbours; the builder receives
    // that character as given, so it must be kept with its name when editing.
    builder.addTextValueMapping("PendingRequestCount", "", "@pyPendingRequestCount", "Entries{}\\Entry{}\\@pyPendingRequestCount{}", "Entry{}", false, "" , false, false, 'N', 's', false, false, false, false);
    createSingleNodeindex_10(builder);
  }

  private static void createSingleNodeindex_10(XmlIndex.Builder builder)
  {
    builder.addTextValueMapping("RecentRequestProcessingTimeAvg", "", "@pyRecentRequestProcessingTimeAvg", "Entries{}\\Entry{}\\@pyRecentRequestProcessingTimeAvg{}", "Entry{}", false, "" , false, false, 'N', 's', false, false, false, false);
    createSingleNodeindex_11(builder);
  }

  private static void createSingleNodeindex_11(XmlIndex.Builder builder)
  {
    builder.addTextValueMapping("ListenerClassLabel", "", "@pyListenerClassLabel", "Entries{}\\Entry{}\\@pyListenerClassLabel{}", "Entry{}", false, "" , false, false, 'T', 's', false, false, false, false);
    createSingleNodeindex_12(builder);
  }

  private static void createSingleNodeindex_12(XmlIndex.Builder builder)
  {
    builder.addTextValueMapping("DisplayStatus", "", "@pyDisplayStatus", "Entries{}\\Entry{}\\@pyDisplayStatus{}", "Entry{}", false, "" , false, false, 'T', 's', false, false, false, false);
    createSingleNodeindex_13(builder);
  }

  private static void createSingleNodeindex_13(XmlIndex.Builder builder)
  {
    builder.addTextValueMapping("IsSelected", "", "@pyIsSelected", "Entries{}\\Entry{}\\@pyIsSelected{}", "Entry{}", false, "" , false, false, 'S', 's', false, false, false, false);
    createSingleNodeindex_14(builder);
  }

  private static void createSingleNodeindex_14(XmlIndex.Builder builder)
  {
    builder.addTextValueMapping("ListenerJavaClass", "", "@pyListenerJavaClass", "Entries{}\\Entry{}\\@pyListenerJavaClass{}", "Entry{}", false, "" , false, false, 'T', 's', false, false, false, false);
    createSingleNodeindex_15(builder);
  }

  private static void createSingleNodeindex_15(XmlIndex.Builder builder)
  {
    builder.addTextValueMapping("ListenerName", "", "@pyListenerName", "Entries{}\\Entry{}\\@pyListenerName{}", "Entry{}", false, "" , false, false, 'T', 's', false, false, false, false);
    createSingleNodeindex_16(builder);
  }

  private static void createSingleNodeindex_16(XmlIndex.Builder builder)
  {
    builder.addTextValueMapping("ErrorCount", "", "@pyErrorCount", "Entries{}\\Entry{}\\@pyErrorCount{}", "Entry{}", false, "" , false, false, 'N', 's', false, false, false, false);
    createSingleNodeindex_17(builder);
  }

  private static void createSingleNodeindex_17(XmlIndex.Builder builder)
  {
    builder.addTextValueMapping("RequestCount", "", "@pyRequestCount", "Entries{}\\Entry{}\\@pyRequestCount{}", "Entry{}", false, "" , false, false, 'N', 's', false, false, false, false);
    createSingleNodeindex_18(builder);
  }

  private static void createSingleNodeindex_18(XmlIndex.Builder builder)
  {
    builder.addTextValueMapping("ProcessedRequestCount", "", "@pyProcessedRequestCount", "Entries{}\\Entry{}\\@pyProcessedRequestCount{}", "Entry{}", false, "" , false, false, 'N', 's', false, false, false, false);
    createSingleNodeindex_19(builder);
  }

  private static void createSingleNodeindex_19(XmlIndex.Builder builder)
  {
    builder.addTextValueMapping("RequestProcessingTimeTotal", "", "@pyRequestProcessingTimeTotal", "Entries{}\\Entry{}\\@pyRequestProcessingTimeTotal{}", "Entry{}", false, "" , false, false, 'N', 's', false, false, false, false);
    createSingleNodeindex_20(builder);
  }

  private static void createSingleNodeindex_20(XmlIndex.Builder builder)
  {
    builder.addTextValueMapping("LastError", "", "@pyLastError", "Entries{}\\Entry{}\\@pyLastError{}", "Entry{}", false, "" , false, false, 'M', 's', false, false, false, false);
    createSingleNodeindex_21(builder);
  }

  private static void createSingleNodeindex_21(XmlIndex.Builder builder)
  {
    builder.addTextValueMapping("TimeStarted", "", "@pyTimeStarted", "Entries{}\\Entry{}\\@pyTimeStarted{}", "Entry{}", false, "" , false, false, 'M', 's', false, false, false, false);
    createSingleNodeindex_22(builder);
  }

  private static void createSingleNodeindex_22(XmlIndex.Builder builder)
  {
    builder.addTextValueMapping("LastAccess", "", "@pyLastAccess", "Entries{}\\Entry{}\\@pyLastAccess{}", "Entry{}", false, "" , false, false, 'M', 's', false, false, false, false);
    createSingleNodeindex_23(builder);
  }

  private static void createSingleNodeindex_23(XmlIndex.Builder builder)
  {
    // The XML name is NodeID while the property is @pyNodeId, so the two spellings differ in case
    // and each must be kept exactly as written.
    builder.addTextValueMapping("NodeID", "", "@pyNodeId", "Entries{}\\Entry{}\\@pyNodeId{}", "Entry{}", false, "" , false, false, 'T', 's', false, false, false, false);
    createSingleNodeindex_24(builder);
  }

  private static void createSingleNodeindex_24(XmlIndex.Builder builder)
  {
    builder.addTextValueMapping("ListenerInsName", "", "@pyListenerInsName", "Entries{}\\Entry{}\\@pyListenerInsName{}", "Entry{}", false, "" , false, false, 'T', 's', false, false, false, false);
    createSingleNodeindex_25(builder);
  }

  private static void createSingleNodeindex_25(XmlIndex.Builder builder)
  {
    builder.addTextValueMapping("ListenerID", "", "@pyListenerID", "Entries{}\\Entry{}\\@pyListenerID{}", "Entry{}", false, "" , false, false, 'T', 's', false, false, false, false);
    createSingleNodeindex_26(builder);
  }

  private static void createSingleNodeindex_26(XmlIndex.Builder builder)
  {
    // Last link: it calls nothing further, which ends the chain, so index_5 holds exactly twenty
    // text mappings.
    builder.addTextValueMapping("LastRequest", "", "@pyLastRequest", "Entries{}\\Entry{}\\@pyLastRequest{}", "Entry{}", false, "" , false, false, 'M', 's', false, false, false, false);
  }

  /**
   * Depends on index_5 already being built (see createSingleNodeindex_5), which the field order
   * above ensures.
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
    // The XML name Status is stored under the property pyStatusMessage, with no Entry context
    // because it sits at the top level.
    builder.addTextValueMapping("pyStatusMessage", "", "Status", "Status{}", "", false, "" , false, false, 'T', 's', false, false, false, false);
    createSingleNodeindex_4(builder);
  }

  private static void createSingleNodeindex_4(XmlIndex.Builder builder)
  {
    builder.addTextValueMapping("ClusterName", "", "ClusterName", "ClusterName{}", "", false, "" , false, false, 'T', 's', false, false, false, false);
    createSingleNodeindex_5(builder);
  }

  private static void createSingleNodeindex_5(XmlIndex.Builder builder)
  {
    // Ties the nested index_5 to each Entries\Entry element, so every entry is filled through the
    // twenty mappings above and collected under LogListenersList as items of the class named here.
    builder.addElementMapping("LogListenersList", "Entry", index_5, "", "Entries{}\\Entry{}", "Entry{}", 'L', "PegaAES-Data-ListenerInfo", null, false, true);
  }

  /**
   * Builds the wrapper from the parameter page and attaches it to the step page; any failure along
   * the way is rethrown as a PRRuntimeException.
   */
  public void perform()
  {
    try
    {
        // Read first because the finished wrapper is attached to this page and takes its class
        // name.
        ClipboardPage myStepPage = tools.getStepPage();
        if(oLog.isDebugEnabled())
        {
            oLog.debug("executing current parse rule with 7.1 assembler");
        }

        ParameterPage paramPage = tools.getParameterPage();
        Map saxOutputMap = null;

        PRObjectWrapper wrapper = null;
             Element rootElement = null;

        // While no substitution node is set, the SAX map must already sit on the parameter page
        // under source; otherwise the xmlString parameter is parsed with the substitution
        // settings.
        if(nodeConfiguredForElementSubstitution == null)
        {
            // The cast requires a HashMap; any other type throws ClassCastException, which the
            // catch below rethrows.
            saxOutputMap = (HashMap)paramPage.getObject("source");
        }
        else
        {
            saxOutputMap = com.lanritec.belvarex.priv.integration.xml.ParseXMLBase.parse71DataModel(paramPage.getString("xmlString"), elementSubstitutableSet, nodeConfiguredForElementSubstitution, paramPage);
        }
        // Both a null and an empty parentRuleContext fall to the plain constructor; for example,
        // parentRuleContext "X" with isElementSubstitutable missing takes the four-argument
        // constructor at the inner else.
        if(paramPage.getString("parentRuleContext") != null && !paramPage.getString("parentRuleContext").equals(""))
        {
            // The extended constructor is used only when both substitution parameters are
            // non-null; if just one is present, only the parent context is passed.
            if((paramPage.getString("isElementSubstitutable") != null) && (paramPage.getString("elementSubstitutableRoot") != null))
            {
            wrapper = new ParseXMLSAXRuleWrapper (saxOutputMap, index_1, tools.getParameterPage().getString("parentRuleContext"), tools.getParameterPage().getString("isElementSubstitutable"), tools.getParameterPage().getString("elementSubstitutableRoot"), rootElement);
            }
            else
            {
                wrapper = new ParseXMLSAXRuleWrapper (saxOutputMap, index_1, tools.getParameterPage().getString("parentRuleContext"), rootElement);
            }
        }
        else
        {
            // The plain constructor receives only the map, the outer index and rootElement.
            wrapper = new ParseXMLSAXRuleWrapper (saxOutputMap, index_1, rootElement);
        }
        ((ParseXMLSAXRuleWrapper)wrapper).setInputSource(paramPage.getString("xmlString"));
        ((ParseXMLSAXRuleWrapper)wrapper).setPageClassName(myStepPage.getClassName());
        // Input source and class name are set before attaching, so the page gets a fully set-up
        // wrapper.
        myStepPage.attachJavaObject(wrapper);
      }
    catch (Exception ex)
    {
        // Catches every Exception, including the cast and parse failures above, and appends its
        // message directly after the fixed text with no separator.
        throw new PRRuntimeException("Parse XML runtime failed."+ex.getMessage());
    }
  }

  /**
   * Both lifecycle hooks are empty, since the indexes are static and built when the class loads.
   */
  public void fuaInit()
  {
  }
  public void fuaDestroy()
  {
  }
  /**
   * The same array instance is returned on every call, so callers share it.
   */
  private static final String[] oDependencies = {"Rule-Parse-XML:LOGLISTENERSLISTVIEW!LISTENERSLIST"};
  public String[] getUsedRules()
  {
    return oDependencies;
  }
  private static final DependentRuleInfo[] oDependentRuleInfos = {new DependentRuleInfo("LOGLISTENERSLISTVIEW!LISTENERSLIST", "Rule-Parse-XML", "PEGAAES-INTERFACE-LOGLISTENERINFO", false, "", "PegaAES", "09-01-01", "RULE-PARSE-XML PEGAAES-INTERFACE-LOGLISTENERINFO LOGLISTENERSLISTVIEW!LISTENERSLIST #20210617T022745.125 GMT", "!LOGLISTENERSLISTVIEW!LISTENERSLIST", true, false, "ABSOLUTE_ULTIMATE_STEP_PAGE", -1475493962)};
  public DependentRuleInfo[] getDependentRuleInfos()
  {
      return oDependentRuleInfos;
  }
  /**
   * Fixed value returned as is; nothing here computes it.
   */
  public static String getFUAContentHash()
  {
    return "fc164ec051a4cc4410dcf9c6d011eb4d";
  }
  public String getDefinitionAppliesToClass()
  {
      return "PegaAES-Interface-LogListenerInfo";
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
   * Builds a new two-element array on each call, holding the rule set name and version taken from
   * oTraceInfo_0.
   */
  public static String[] getRuleSetForUnqualifiedVersion()
  {
      return new String[]{oTraceInfo_0.getRuleSetName(), oTraceInfo_0.getRuleSetVersion()};
  }
  /**
   * Read by both trace methods above; it is a static final field, so it is set once the class has
   * loaded.
   */
  private final static RuleTraceInfo oTraceInfo_0 = new RuleTraceInfo("RULE-PARSE-XML PEGAAES-INTERFACE-LOGLISTENERINFO LOGLISTENERSLISTVIEW!LISTENERSLIST #20210617T022745.125 GMT", "PegaAES-Interface-LogListenerInfo LogListenersListView ListenersList", "PegaAES", "09-01-01", "20210617T022745.125 GMT");
}
