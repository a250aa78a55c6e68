/*
 * Builds two lookup indexes once, when the class loads, and on each run attaches a parse wrapper
 * over them to the current step page. The inner index registers twenty elements, each filed under
 * one of seven groups such as RequestorTypesCountSize or ClassLoaderCountSize. The outer index
 * registers NodeName and NodeID as text and nests the inner index under MemoryUsage. perform takes
 * its input map from the parameter page and builds the wrapper with the outer index. It then
 * passes the wrapper the xmlString parameter and the step page's class name, and attaches it. The
 * other public methods return fixed metadata about the parse rule.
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
 * The caller constructs it with a context and then calls perform; tools and pega are inherited
 * fields, not declared here.
 */
public class ra_model_logmemoryusageview_memoryinfo_1ed248cab529d8cc5430c53d37af1732 extends AbstractFUASupport implements Activity, FUASupport {
    private static final LogHelper oLog = new LogHelper("Rule_Parse_XML.LogMemoryUsageView.MemoryInfo.PegaAES_Interface_LogMemoryUsage.Model");

    /**
     * Stores one context in both inherited fields; perform reads it through tools, so a null
     * context fails inside perform's try and surfaces as a PRRuntimeException.
     */
    public ra_model_logmemoryusageview_memoryinfo_1ed248cab529d8cc5430c53d37af1732(PegaAPI aContext) {
        tools = aContext;
        pega = aContext;
    }

    /**
     * Read only when nodeConfiguredForElementSubstitution is non-null, and then passed unchanged
     * to parse71DataModel.
     */
    private static Set elementSubstitutableSet = null;

    /**
     * Selects perform's input: null takes a ready map from the source parameter, while non-null
     * builds it with parse71DataModel from the xmlString parameter.
     */
    private static String nodeConfiguredForElementSubstitution = null;

    /**
     * Static initializers run in textual order, so this must stay declared above memoryInfoIndex,
     * whose MemoryUsage mapping passes it in; declared below, it would still be null there.
     */
    private static final XmlIndexCollection memoryUsageIndex = createMemoryUsageIndex();

    /**
     * Fills one builder through the add chain below and returns the built collection, which all
     * instances share.
     */
    private static XmlIndexCollection createMemoryUsageIndex() {
        XmlIndex.Builder builder = new XmlIndex.Builder();
        addMemoryUsageMappings(builder);
        return builder.build();
    }

    /**
     * Each add method registers one mapping and then calls the next, so the twenty mappings go in
     * chain order from ClassLoaderSize to RuleAssemblyCacheCount; adding a mapping means adding a
     * link and relinking the call before it.
     */
    private static void addMemoryUsageMappings(XmlIndex.Builder builder) {
        addClassLoaderSizeMapping(builder);
    }

    private static void addClassLoaderSizeMapping(XmlIndex.Builder builder) {
        // Registers the element with a leaf name and a Group{}\\Leaf{} path; in Java source the
        // doubled backslash is one character. Every group used in this chain appears in the list
        // passed by addMemoryUsageMapping.
        builder.addTextValueMapping("ClassLoaderSize", "", "CurrentClassSize", "ClassLoaderCountSize{}\\CurrentClassSize{}", "", false, "", false, false, 'E', 's', false, false, false, false);
        addBrowserRequestorSizeMapping(builder);
    }

    private static void addBrowserRequestorSizeMapping(XmlIndex.Builder builder) {
        builder.addTextValueMapping("BrowserRequestorSize", "", "browserReqSize", "RequestorTypesCountSize{}\\browserReqSize{}", "", false, "", false, false, 'E', 's', false, false, false, false);
        addApplicationRequestorCountMapping(builder);
    }

    private static void addApplicationRequestorCountMapping(XmlIndex.Builder builder) {
        builder.addTextValueMapping("ApplicationRequestorCount", "", "applicationRequestors", "RequestorTypesCountSize{}\\applicationRequestors{}", "", false, "", false, false, 'E', 's', false, false, false, false);
        addDeclarativeCacheSizeMapping(builder);
    }

    private static void addDeclarativeCacheSizeMapping(XmlIndex.Builder builder) {
        builder.addTextValueMapping("DeclarativeCacheSize", "", "CacheSize", "DeclarativeCacheCountSize{}\\CacheSize{}", "", false, "", false, false, 'E', 's', false, false, false, false);
        addClassMapCacheCountMapping(builder);
    }

    private static void addClassMapCacheCountMapping(XmlIndex.Builder builder) {
        builder.addTextValueMapping("ClassMapCacheCount", "", "ClassCount", "ClassMapCountSize{}\\ClassCount{}", "", false, "", false, false, 'E', 's', false, false, false, false);
        addBrowserRequestorCountMapping(builder);
    }

    private static void addBrowserRequestorCountMapping(XmlIndex.Builder builder) {
        builder.addTextValueMapping("BrowserRequestorCount", "", "browserRequestors", "RequestorTypesCountSize{}\\browserRequestors{}", "", false, "", false, false, 'E', 's', false, false, false, false);
        addRuleAssemblyCacheSizeMapping(builder);
    }

    private static void addRuleAssemblyCacheSizeMapping(XmlIndex.Builder builder) {
        // CacheSize recurs as the leaf under four groups (DeclarativeCacheCountSize,
        // RuleAssemblyCacheCountSize, DictionaryCacheCountSize, RuleCacheCountSize), so only the
        // group prefix separates these paths.
        builder.addTextValueMapping("RuleAssemblyCacheSize", "", "CacheSize", "RuleAssemblyCacheCountSize{}\\CacheSize{}", "", false, "", false, false, 'E', 's', false, false, false, false);
        addPortalRequestorCountMapping(builder);
    }

    private static void addPortalRequestorCountMapping(XmlIndex.Builder builder) {
        builder.addTextValueMapping("PortalRequestorCount", "", "portalRequestors", "RequestorTypesCountSize{}\\portalRequestors{}", "", false, "", false, false, 'E', 's', false, false, false, false);
        addDeclarativeCacheCountMapping(builder);
    }

    private static void addDeclarativeCacheCountMapping(XmlIndex.Builder builder) {
        builder.addTextValueMapping("DeclarativeCacheCount", "", "CacheCount", "DeclarativeCacheCountSize{}\\CacheCount{}", "", false, "", false, false, 'E', 's', false, false, false, false);
        addApplicationRequestorSizeMapping(builder);
    }

    private static void addApplicationRequestorSizeMapping(XmlIndex.Builder builder) {
        builder.addTextValueMapping("ApplicationRequestorSize", "", "applicationReqSize", "RequestorTypesCountSize{}\\applicationReqSize{}", "", false, "", false, false, 'E', 's', false, false, false, false);
        addBatchRequestorSizeMapping(builder);
    }

    private static void addBatchRequestorSizeMapping(XmlIndex.Builder builder) {
        builder.addTextValueMapping("BatchRequestorSize", "", "batchReqSize", "RequestorTypesCountSize{}\\batchReqSize{}", "", false, "", false, false, 'E', 's', false, false, false, false);
        addBatchRequestorCountMapping(builder);
    }

    private static void addBatchRequestorCountMapping(XmlIndex.Builder builder) {
        builder.addTextValueMapping("BatchRequestorCount", "", "batchRequestors", "RequestorTypesCountSize{}\\batchRequestors{}", "", false, "", false, false, 'E', 's', false, false, false, false);
        addPortalRequestorSizeMapping(builder);
    }

    private static void addPortalRequestorSizeMapping(XmlIndex.Builder builder) {
        builder.addTextValueMapping("PortalRequestorSize", "", "portalReqSize", "RequestorTypesCountSize{}\\portalReqSize{}", "", false, "", false, false, 'E', 's', false, false, false, false);
        addConclusionCacheCountMapping(builder);
    }

    private static void addConclusionCacheCountMapping(XmlIndex.Builder builder) {
        // Element and group names differ here: ConclusionCacheCount is filed under
        // DictionaryCacheCountSize.
        builder.addTextValueMapping("ConclusionCacheCount", "", "CacheCount", "DictionaryCacheCountSize{}\\CacheCount{}", "", false, "", false, false, 'E', 's', false, false, false, false);
        addConclusionCacheSizeMapping(builder);
    }

    private static void addConclusionCacheSizeMapping(XmlIndex.Builder builder) {
        builder.addTextValueMapping("ConclusionCacheSize", "", "CacheSize", "DictionaryCacheCountSize{}\\CacheSize{}", "", false, "", false, false, 'E', 's', false, false, false, false);
        addRuleInstanceCacheCountMapping(builder);
    }

    private static void addRuleInstanceCacheCountMapping(XmlIndex.Builder builder) {
        builder.addTextValueMapping("RuleInstanceCacheCount", "", "CacheCount", "RuleCacheCountSize{}\\CacheCount{}", "", false, "", false, false, 'E', 's', false, false, false, false);
        addClassMapCacheSizeMapping(builder);
    }

    private static void addClassMapCacheSizeMapping(XmlIndex.Builder builder) {
        builder.addTextValueMapping("ClassMapCacheSize", "", "ClassSize", "ClassMapCountSize{}\\ClassSize{}", "", false, "", false, false, 'E', 's', false, false, false, false);
        addClassLoaderCountMapping(builder);
    }

    private static void addClassLoaderCountMapping(XmlIndex.Builder builder) {
        builder.addTextValueMapping("ClassLoaderCount", "", "CurrentClassCount", "ClassLoaderCountSize{}\\CurrentClassCount{}", "", false, "", false, false, 'E', 's', false, false, false, false);
        addRuleInstanceCacheSizeMapping(builder);
    }

    private static void addRuleInstanceCacheSizeMapping(XmlIndex.Builder builder) {
        builder.addTextValueMapping("RuleInstanceCacheSize", "", "CacheSize", "RuleCacheCountSize{}\\CacheSize{}", "", false, "", false, false, 'E', 's', false, false, false, false);
        addRuleAssemblyCacheCountMapping(builder);
    }

    private static void addRuleAssemblyCacheCountMapping(XmlIndex.Builder builder) {
        // Last link: with no further call the chain stops at twenty mappings and returns to
        // createMemoryUsageIndex.
        builder.addTextValueMapping("RuleAssemblyCacheCount", "", "CacheCount", "RuleAssemblyCacheCountSize{}\\CacheCount{}", "", false, "", false, false, 'E', 's', false, false, false, false);
    }

    /**
     * Every wrapper built in perform receives this index, not memoryUsageIndex directly.
     */
    private static final XmlIndexCollection memoryInfoIndex = createMemoryInfoIndex();

    private static XmlIndexCollection createMemoryInfoIndex() {
        XmlIndex.Builder builder = new XmlIndex.Builder();
        addMemoryInfoMappings(builder);
        return builder.build();
    }

    private static void addMemoryInfoMappings(XmlIndex.Builder builder) {
        addNodeNameMapping(builder);
    }

    private static void addNodeNameMapping(XmlIndex.Builder builder) {
        // These top-level mappings pass 'T' where the twenty usage mappings pass 'E', and their
        // paths carry no group prefix.
        builder.addTextValueMapping("NodeName", "", "NodeName", "NodeName{}", "", false, "", false, false, 'T', 's', false, false, false, false);
        addNodeIDMapping(builder);
    }

    private static void addNodeIDMapping(XmlIndex.Builder builder) {
        builder.addTextValueMapping("NodeID", "", "NodeID", "NodeID{}", "", false, "", false, false, 'T', 's', false, false, false, false);
        addMemoryUsageMapping(builder);
    }

    private static void addMemoryUsageMapping(XmlIndex.Builder builder) {
        // Instead of a text value, this registers MemoryUsage with the nested memoryUsageIndex and
        // a comma-separated string naming all seven group paths that index uses; the chain ends
        // here, so MemoryUsage is the last of the three mappings.
        builder.addElementMapping("MemoryUsage", "RequestorTypesCountSize", memoryUsageIndex, "", "RequestorTypesCountSize{},RuleCacheCountSize{},DeclarativeCacheCountSize{},RuleAssemblyCacheCountSize{},ClassMapCountSize{},ClassLoaderCountSize{},DictionaryCacheCountSize{}", "", 'S', "PegaAES-Data-MemoryUsage", null, false, false);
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

            // The source parameter must hold a HashMap: null passes the cast, while any other Map
            // type throws ClassCastException into the catch below.
            if (nodeConfiguredForElementSubstitution == null) {
                saxOutputMap = (HashMap) paramPage.getObject("source");
            } else {
                // The map comes from parse71DataModel over the xmlString parameter, the
                // substitutable set, the configured node and the parameter page.
                saxOutputMap = ParseXMLBase.parse71DataModel(paramPage.getString("xmlString"), elementSubstitutableSet, nodeConfiguredForElementSubstitution, paramPage);
            }

            // The first constructor needs parentRuleContext non-empty and both substitution
            // parameters non-null, even if empty. Example: parentRuleContext "Ctx" with
            // isElementSubstitutable null takes the second branch, and an empty or null
            // parentRuleContext always takes the third. rootElement stays null in all three.
            if (paramPage.getString("parentRuleContext") != null && !paramPage.getString("parentRuleContext").equals("") && paramPage.getString("isElementSubstitutable") != null && paramPage.getString("elementSubstitutableRoot") != null) {
                wrapper = new ParseXMLSAXRuleWrapper(saxOutputMap, memoryInfoIndex, tools.getParameterPage().getString("parentRuleContext"), tools.getParameterPage().getString("isElementSubstitutable"), tools.getParameterPage().getString("elementSubstitutableRoot"), rootElement);
            } else if (paramPage.getString("parentRuleContext") != null && !paramPage.getString("parentRuleContext").equals("")) {
                wrapper = new ParseXMLSAXRuleWrapper(saxOutputMap, memoryInfoIndex, tools.getParameterPage().getString("parentRuleContext"), rootElement);
            } else {
                wrapper = new ParseXMLSAXRuleWrapper(saxOutputMap, memoryInfoIndex, rootElement);
            }

            ((ParseXMLSAXRuleWrapper) wrapper).setInputSource(paramPage.getString("xmlString"));

            ((ParseXMLSAXRuleWrapper) wrapper).setPageClassName(myStepPage.getClassName());

            // Attached last, after both setters; an exception before this point leaves the step
            // page without a wrapper.
            myStepPage.attachJavaObject(wrapper);
        } catch (Exception ex) {
            // The cause's message follows the period with no space; a null message is appended as
            // the text null.
            throw new PRRuntimeException(new StringBuilder().append("Parse XML runtime failed.").append(ex.getMessage()).toString());
        }
    }

    /**
     * Nothing to set up or release: the indexes are built once at class load.
     */
    public void fuaInit() {
    }

    public void fuaDestroy() {
    }

    /**
     * getUsedRules returns this same array on every call, so all callers share it.
     */
    private static final String[] oDependencies = new String[]{"Rule-Parse-XML:LOGMEMORYUSAGEVIEW!MEMORYINFO"};

    public String[] getUsedRules() {
        return oDependencies;
    }

    private static final DependentRuleInfo[] oDependentRuleInfos = new DependentRuleInfo[]{new DependentRuleInfo("LOGMEMORYUSAGEVIEW!MEMORYINFO", "Rule-Parse-XML", "PEGAAES-INTERFACE-LOGMEMORYUSAGE", false, "", "PegaAES", "09-01-01", "RULE-PARSE-XML PEGAAES-INTERFACE-LOGMEMORYUSAGE LOGMEMORYUSAGEVIEW!MEMORYINFO #20210617T022745.143 GMT", "!LOGMEMORYUSAGEVIEW!MEMORYINFO", true, false, "ABSOLUTE_ULTIMATE_STEP_PAGE", -1787057874)};

    public DependentRuleInfo[] getDependentRuleInfos() {
        return oDependentRuleInfos;
    }

    public static String getFUAContentHash() {
        return "69c2de6dc231147a55337b7c9f2b5e63";
    }

    public String getDefinitionAppliesToClass() {
        return "PegaAES-Interface-LogMemoryUsage";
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

    private static final RuleTraceInfo oTraceInfo = new RuleTraceInfo("RULE-PARSE-XML PEGAAES-INTERFACE-LOGMEMORYUSAGE LOGMEMORYUSAGEVIEW!MEMORYINFO #20210617T022745.143 GMT", "PegaAES-Interface-LogMemoryUsage LogMemoryUsageView MemoryInfo", "PegaAES", "09-01-01", "20210617T022745.143 GMT");
}
