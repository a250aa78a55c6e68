/*
 * Builds one lookup index once, when the class loads, and on each run attaches a parse wrapper
 * over it to the current step page. The index registers five text elements: NodeName, NodeID,
 * ClusterName, MRUCachesReport and Date. Each sits at a top-level path, with no group and no
 * nested index. perform takes its input map from the parameter page and builds the wrapper with
 * that index. It then passes the wrapper the xmlString parameter and the step page's class name,
 * and attaches it. The other public methods return fixed metadata about the parse rule.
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

public class ra_model_logmrucacheusageview_memorycacheinfo_56d2f50e2c431a9c5e4ac330fef1db1e extends AbstractFUASupport implements Activity, FUASupport {
    private static final LogHelper oLog = new LogHelper("Rule_Parse_XML.LogMRUCacheUsageView.MemoryCacheInfo.PegaAES_Interface_LogMRUCacheUsage.Model");

    /**
     * Stores one context in both inherited fields; perform reads it through tools, so a null
     * context fails inside perform's try and becomes a PRRuntimeException.
     */
    public ra_model_logmrucacheusageview_memorycacheinfo_56d2f50e2c431a9c5e4ac330fef1db1e(PegaAPI aContext) {
        tools = aContext;
        pega = aContext;
    }

    private static Set elementSubstitutableSet = null;

    /**
     * Selects perform's input: null takes a ready map from the source parameter, while non-null
     * builds it with parse71DataModel from xmlString and elementSubstitutableSet.
     */
    private static String nodeConfiguredForElementSubstitution = null;

    /**
     * Built once at class load and shared by every instance; each wrapper built in perform
     * receives it.
     */
    private static final XmlIndexCollection memoryCacheInfoIndex = createMemoryCacheInfoIndex();

    private static XmlIndexCollection createMemoryCacheInfoIndex() {
        XmlIndex.Builder builder = new XmlIndex.Builder();
        addMemoryCacheInfoMappings(builder);
        return builder.build();
    }

    /**
     * Each add method registers one mapping and then calls the next, so the order is NodeName,
     * NodeID, ClusterName, MRUCachesReport, Date; adding a mapping means adding a link and
     * relinking the call before it.
     */
    private static void addMemoryCacheInfoMappings(XmlIndex.Builder builder) {
        addNodeNameMapping(builder);
    }

    private static void addNodeNameMapping(XmlIndex.Builder builder) {
        // Element and leaf names match, and the path NodeName{} has no group prefix.
        builder.addTextValueMapping("NodeName", "", "NodeName", "NodeName{}", "", false, "", false, false, 'T', 's', false, false, false, false);
        addNodeIDMapping(builder);
    }

    private static void addNodeIDMapping(XmlIndex.Builder builder) {
        builder.addTextValueMapping("NodeID", "", "NodeID", "NodeID{}", "", false, "", false, false, 'T', 's', false, false, false, false);
        addClusterNameMapping(builder);
    }

    private static void addClusterNameMapping(XmlIndex.Builder builder) {
        builder.addTextValueMapping("ClusterName", "", "ClusterName", "ClusterName{}", "", false, "", false, false, 'T', 's', false, false, false, false);
        addMRUCachesReportMapping(builder);
    }

    private static void addMRUCachesReportMapping(XmlIndex.Builder builder) {
        builder.addTextValueMapping("MRUCachesReport", "", "MRUCachesReport", "MRUCachesReport{}", "", false, "", false, false, 'T', 's', false, false, false, false);
        addDateMapping(builder);
    }

    private static void addDateMapping(XmlIndex.Builder builder) {
        // Last link: with no further call, the index holds exactly five mappings.
        builder.addTextValueMapping("Date", "", "Date", "Date{}", "", false, "", false, false, 'T', 's', false, false, false, false);
    }

    /**
     * Calls parse71DataModel only when nodeConfiguredForElementSubstitution is non-null; otherwise
     * it wraps the map given as source. Any exception, such as from a null step page or parameter
     * page, or a failed cast, is rethrown as PRRuntimeException.
     */
    public void perform() {
        try {
            ClipboardPage myStepPage = tools.getStepPage();

            if (oLog.isDebugEnabled())
                oLog.debug("executing current parse rule with 7.1 assembler");

            ParameterPage paramPage = tools.getParameterPage();

            Map saxOutputMap = null;

            PRObjectWrapper wrapper = null;

            Element rootElement = null;

            if (nodeConfiguredForElementSubstitution == null) {
                // The source parameter must hold a HashMap: null passes the cast, while any other
                // Map type throws ClassCastException.
                saxOutputMap = (HashMap) paramPage.getObject("source");
            } else {
                saxOutputMap = ParseXMLBase.parse71DataModel(paramPage.getString("xmlString"), elementSubstitutableSet, nodeConfiguredForElementSubstitution, paramPage);
            }

            // The first constructor needs parentRuleContext non-empty and both substitution
            // parameters non-null; an empty or null parentRuleContext always takes the third
            // branch. rootElement stays null in all three.
            if (paramPage.getString("parentRuleContext") != null && !paramPage.getString("parentRuleContext").equals("") && paramPage.getString("isElementSubstitutable") != null && paramPage.getString("elementSubstitutableRoot") != null) {
                wrapper = new ParseXMLSAXRuleWrapper(saxOutputMap, memoryCacheInfoIndex, tools.getParameterPage().getString("parentRuleContext"), tools.getParameterPage().getString("isElementSubstitutable"), tools.getParameterPage().getString("elementSubstitutableRoot"), rootElement);
            } else if (paramPage.getString("parentRuleContext") != null && !paramPage.getString("parentRuleContext").equals("")) {
                wrapper = new ParseXMLSAXRuleWrapper(saxOutputMap, memoryCacheInfoIndex, tools.getParameterPage().getString("parentRuleContext"), rootElement);
            } else {
                wrapper = new ParseXMLSAXRuleWrapper(saxOutputMap, memoryCacheInfoIndex, rootElement);
            }

            ((ParseXMLSAXRuleWrapper) wrapper).setInputSource(paramPage.getString("xmlString"));

            ((ParseXMLSAXRuleWrapper) wrapper).setPageClassName(myStepPage.getClassName());

            // Attached last, after both setters; an earlier exception leaves the step page without
            // a wrapper.
            myStepPage.attachJavaObject(wrapper);
        } catch (Exception ex) {
            // The cause's message follows the period with no space; a null message is appended as
            // the text null.
            throw new PRRuntimeException(new StringBuilder().append("Parse XML runtime failed.").append(ex.getMessage()).toString());
        }
    }

    /**
     * Nothing to set up or release: the index is built once at class load.
     */
    public void fuaInit() {
    }

    public void fuaDestroy() {
    }

    /**
     * getUsedRules returns this same array on every call, so all callers share it.
     */
    private static final String[] oDependencies = new String[]{"Rule-Parse-XML:LOGMRUCACHEUSAGEVIEW!MEMORYCACHEINFO"};

    public String[] getUsedRules() {
        return oDependencies;
    }

    private static final DependentRuleInfo[] oDependentRuleInfos = new DependentRuleInfo[]{new DependentRuleInfo("LOGMRUCACHEUSAGEVIEW!MEMORYCACHEINFO", "Rule-Parse-XML", "PEGAAES-INTERFACE-LOGMRUCACHEUSAGE", false, "", "PegaAES", "09-01-01", "RULE-PARSE-XML PEGAAES-INTERFACE-LOGMRUCACHEUSAGE LOGMRUCACHEUSAGEVIEW!MEMORYCACHEINFO #20210617T022745.159 GMT", "!LOGMRUCACHEUSAGEVIEW!MEMORYCACHEINFO", true, false, "ABSOLUTE_ULTIMATE_STEP_PAGE", -1621119133)};

    public DependentRuleInfo[] getDependentRuleInfos() {
        return oDependentRuleInfos;
    }

    public static String getFUAContentHash() {
        return "ea804d92f3ef5a8c88cb13dd3f144f05";
    }

    public String getDefinitionAppliesToClass() {
        return "PegaAES-Interface-LogMRUCacheUsage";
    }

    public String getAspect() {
        return "Model";
    }

    public RuleTraceInfo getTraceInfoForUnqualifiedVersion() {
        return oTraceInfo;
    }

    /**
     * Calling this static method first triggers class initialization, which assigns oTraceInfo
     * before the body runs; each call returns a new two-element array.
     */
    public static String[] getRuleSetForUnqualifiedVersion() {
        return new String[]{oTraceInfo.getRuleSetName(), oTraceInfo.getRuleSetVersion()};
    }

    private static final RuleTraceInfo oTraceInfo = new RuleTraceInfo("RULE-PARSE-XML PEGAAES-INTERFACE-LOGMRUCACHEUSAGE LOGMRUCACHEUSAGEVIEW!MEMORYCACHEINFO #20210617T022745.159 GMT", "PegaAES-Interface-LogMRUCacheUsage LogMRUCacheUsageView MemoryCacheInfo", "PegaAES", "09-01-01", "20210617T022745.159 GMT");
}
