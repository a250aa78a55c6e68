/*
 * Maps XML onto a clipboard page through two static index collections: an entry index for the
 * Description, Setting and Name text under each Entries\Entry element, and a root index for
 * ClusterName plus a list that applies the entry index to every Entry. perform reads the parsed
 * output map from the parameter page, wraps it with the root index and any parent-rule context in
 * a ParseXMLSAXRuleWrapper, and attaches that wrapper to the step page. The remaining methods
 * return fixed dependency, class, aspect and trace data.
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

public class ra_model_logdbruntimeinfoview_dbruntimeinfo_884c29c7aa81cbe61a6b77b30e4ca62c extends AbstractFUASupport implements Activity, FUASupport {
    private static final LogHelper oLog = new LogHelper("Rule_Parse_XML.LogDBRuntimeInfoView.DBRuntimeInfo.PegaAES_Interface_LogDBRuntimeInfo.Model");

    public ra_model_logdbruntimeinfoview_dbruntimeinfo_884c29c7aa81cbe61a6b77b30e4ca62c(PegaAPI aContext) {
        // Both inherited context fields point at the same object, so code using either one sees
        // one context.
        this.tools = this.pega = aContext;
    }

    private static Set elementSubstitutableSet = null;
    private static String nodeConfiguredForElementSubstitution = null;

    /**
     * Must stay above rootIndex: static initializers run in textual order, and the
     * LogDBRuntimeInfoList mapping reads entryIndex while rootIndex is built, so moving this line
     * below it would hand that mapping null.
     */
    private static final XmlIndexCollection entryIndex = createEntryIndex();

    private static XmlIndexCollection createEntryIndex() {
        XmlIndex.Builder builder = new XmlIndex.Builder();
        addEntryMappings(builder);
        return builder.build();
    }

    /**
     * Each add method registers one mapping and then calls the next, so this single call registers
     * Description, Setting and Name, in that order.
     */
    private static void addEntryMappings(XmlIndex.Builder builder) {
        // Mapping for Description
        addDescriptionMapping (builder);
    }

    private static void addDescriptionMapping (XmlIndex.Builder builder) {
        // The path nests under Entry{} and the scope is Entry{}, so the text is read once per
        // Entry element; the Java escape makes the separator a single backslash.
        builder.addTextValueMapping("Description", "", "description", "Entries{}\\Entry{}\\description{}", "Entry{}", false, "", false, false, 'T', 's', false, false, false, false);
        // Mapping for Setting
        addSettingMapping (builder);
    }

    private static void addSettingMapping (XmlIndex.Builder builder) {
        builder.addTextValueMapping("Setting", "", "setting", "Entries{}\\Entry{}\\setting{}", "Entry{}", false, "", false, false, 'T', 's', false, false, false, false);
        // Mapping for Name
        addNameMapping (builder);
    }

    private static void addNameMapping (XmlIndex.Builder builder) {
        builder.addTextValueMapping("Name", "", "name", "Entries{}\\Entry{}\\name{}", "Entry{}", false, "", false, false, 'T', 's', false, false, false, false);
    }

    private static final XmlIndexCollection rootIndex = createRootIndex();

    private static XmlIndexCollection createRootIndex() {
        XmlIndex.Builder builder = new XmlIndex.Builder();
        addRootMappings(builder);
        return builder.build();
    }

    private static void addRootMappings(XmlIndex.Builder builder) {
        // Mapping for ClusterName
        addClusterNameMapping (builder);
    }

    private static void addClusterNameMapping (XmlIndex.Builder builder) {
        // Path ClusterName{} with an empty scope places this value at the root rather than inside
        // an Entry.
        builder.addTextValueMapping("ClusterName", "", "ClusterName", "ClusterName{}", "", false, "", false, false, 'T', 's', false, false, false, false);
        // Mapping for LogDBRuntimeInfoList
        addLogDBRuntimeInfoListMapping (builder);
    }

    private static void addLogDBRuntimeInfoListMapping (XmlIndex.Builder builder) {
        // Each Entry under Entries becomes one item of the LogDBRuntimeInfoList list, typed with
        // the given data class, with its fields filled through entryIndex.
        builder.addElementMapping("LogDBRuntimeInfoList", "Entry", entryIndex, "", "Entries{}\\Entry{}", "Entry{}", 'L', "PegaAES-Data-DBRuntimeInfo", null, false, true);
    }

    @Override
    public void perform() {
        try {
            ClipboardPage myStepPage = this.tools.getStepPage();

            if (oLog.isDebugEnabled())
                oLog.debug("executing current parse rule with 7.1 assembler");

            ParameterPage paramPage = tools.getParameterPage();
            Map saxOutputMap = null;
            PRObjectWrapper wrapper = null;
            // Never reassigned, so every wrapper constructor below receives null here.
            Element rootElement = null;

            // With no substitution node set, the "source" parameter must hold a HashMap; any other
            // type fails the cast, and the catch below reports it.
            if (nodeConfiguredForElementSubstitution == null) {
                saxOutputMap = (HashMap)paramPage.getObject("source");
            } else {
                saxOutputMap = ParseXMLBase.parse71DataModel(paramPage.getString("xmlString"), elementSubstitutableSet, nodeConfiguredForElementSubstitution, paramPage);
            }

            // Picks a constructor: a non-empty parentRuleContext with both substitution parameters
            // present uses the five-argument form, a non-empty context alone uses the context
            // form, and otherwise the plain form is used. For example, parentRuleContext "" always
            // reaches the plain form.
            if (paramPage.getString("parentRuleContext") != null && !paramPage.getString("parentRuleContext").equals("") &&
                    paramPage.getString("isElementSubstitutable") != null && paramPage.getString("elementSubstitutableRoot") != null) {
                wrapper = new ParseXMLSAXRuleWrapper(saxOutputMap, rootIndex, tools.getParameterPage().getString("parentRuleContext"), tools.getParameterPage().getString("isElementSubstitutable"), tools.getParameterPage().getString("elementSubstitutableRoot"), rootElement);
            } else if (paramPage.getString("parentRuleContext") != null && !paramPage.getString("parentRuleContext").equals("")) {
                wrapper = new ParseXMLSAXRuleWrapper(saxOutputMap, rootIndex, tools.getParameterPage().getString("parentRuleContext"), rootElement);
            } else {
                wrapper = new ParseXMLSAXRuleWrapper(saxOutputMap, rootIndex, rootElement);
            }

            ((ParseXMLSAXRuleWrapper)wrapper).setInputSource(paramPage.getString("xmlString"));
            ((ParseXMLSAXRuleWrapper)wrapper).setPageClassName(myStepPage.getClassName());
            // The input source and page class name are set before the wrapper is attached, so the
            // step page gets a fully configured object.
            myStepPage.attachJavaObject(wrapper);
        } catch (Exception ex) {
            // Every exception, including a failed cast, becomes a PRRuntimeException; its message
            // is appended directly after "failed." with no separator.
            throw new PRRuntimeException("Parse XML runtime failed."+ex.getMessage());
        }
    }

    /**
     * Lifecycle hooks with nothing to set up or release.
     */
    public void fuaInit() {
    }

    public void fuaDestroy() {
    }


    private static final String[] oDependencies = new String[] {"Rule-Parse-XML:LOGDBRUNTIMEINFOVIEW!DBRUNTIMEINFO"};


    /**
     * Returns the same static array on every call.
     */
    public String[] getUsedRules() {
        return oDependencies;
    }

    private static final DependentRuleInfo[] oDependentRuleInfos = {
        new DependentRuleInfo("LOGDBRUNTIMEINFOVIEW!DBRUNTIMEINFO", "Rule-Parse-XML", "PEGAAES-INTERFACE-LOGDBRUNTIMEINFO", false, "", "PegaAES", "09-01-01", "RULE-PARSE-XML PEGAAES-INTERFACE-LOGDBRUNTIMEINFO LOGDBRUNTIMEINFOVIEW!DBRUNTIMEINFO #20210617T022744.990 GMT", "!LOGDBRUNTIMEINFOVIEW!DBRUNTIMEINFO", true, false, "ABSOLUTE_ULTIMATE_STEP_PAGE", -1540734224)
    };

    public DependentRuleInfo[] getDependentRuleInfos() {
        return oDependentRuleInfos;
    }

    /**
     * Fixed string, compiled in.
     */
    public static String getFUAContentHash() {
        return "c84497b9c4b9b0c80bbddeb99fb58055";
    }

    public String getDefinitionAppliesToClass() {
        return "PegaAES-Interface-LogDBRuntimeInfo";
    }
    public String getAspect() {
        return "Model";
    }

    public RuleTraceInfo getTraceInfoForUnqualifiedVersion() {
        return oTraceInfo;
    }

    /**
     * Builds a new two-element array on each call: rule set name, then version, both read from
     * oTraceInfo.
     */
    public static String[] getRuleSetForUnqualifiedVersion() {
        return new String[] {oTraceInfo.getRuleSetName(), oTraceInfo.getRuleSetVersion()};
    }
    /**
     * Declared after the methods that read it, but those run only after class initialization has
     * set it.
     */
    private static final RuleTraceInfo oTraceInfo = new RuleTraceInfo("RULE-PARSE-XML PEGAAES-INTERFACE-LOGDBRUNTIMEINFO LOGDBRUNTIMEINFOVIEW!DBRUNTIMEINFO #20210617T022744.990 GMT", "PegaAES-Interface-LogDBRuntimeInfo LogDBRuntimeInfoView DBRuntimeInfo", "PegaAES", "09-01-01", "20210617T022744.990 GMT");

}
