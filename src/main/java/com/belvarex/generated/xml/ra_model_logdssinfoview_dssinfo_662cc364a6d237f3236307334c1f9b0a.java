/*
 * Attaches to the step page a ParseXMLSAXRuleWrapper that pairs an already parsed XML map with
 * index tables describing where each value sits. Two static XmlIndexCollection fields are built
 * once when the class loads. entryIndex maps the attributes of every Entry under Entries.
 * rootIndex maps the top-level Status and ClusterName elements plus a list mapping that reuses
 * entryIndex for each Entry. perform reads its inputs from the parameter page, picks a wrapper
 * constructor from the parent-context parameters and hands the wrapper to the page; the other
 * methods return fixed rule metadata.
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

public class ra_model_logdssinfoview_dssinfo_662cc364a6d237f3236307334c1f9b0a extends AbstractFUASupport implements Activity, FUASupport
{
    private static final LogHelper oLog = new LogHelper(
            "Rule_Parse_XML.LogDSSInfoView.DSSInfo.PegaAES_Interface_LogDynamicSystemSettingsInfo.Model");

    /**
     * Stores the same context in both inherited fields; perform reaches the step page and
     * parameter page only through tools.
     */
    public ra_model_logdssinfoview_dssinfo_662cc364a6d237f3236307334c1f9b0a(PegaAPI aContext)
    {
        tools = aContext;
        pega = aContext;
    }

    /**
     * Both substitution fields are read only by perform, and nothing in this class assigns them,
     * so they stay null and perform takes the map from the source parameter.
     */
    private static Set elementSubstitutableSet = null;
    private static String nodeConfiguredForElementSubstitution = null;

    /**
     * Must stay declared above rootIndex because static initialisers run in source order and
     * addLogDssInfoListMapping passes entryIndex's current value; below rootIndex it would still
     * be null at that point.
     */
    private static final XmlIndexCollection entryIndex = createEntryIndex();

    private static XmlIndexCollection createEntryIndex()
    {
        XmlIndex.Builder builder = new XmlIndex.Builder();
        addEntryMappings(builder);
        return builder.build();
    }

    private static void addEntryMappings(XmlIndex.Builder builder)
    {   
        addSettingPurposeMapping(builder);
    }


    /**
     * Each add method registers one mapping and then calls the next, so the chain fixes
     * registration order: SettingPurpose, Owner, UpdateOperatorName, Value, UpdateTime. A new
     * mapping is added by splicing a call into the chain.
     */
    private static void addSettingPurposeMapping(XmlIndex.Builder builder)
    {   
        // Reads the SettingPurpose attribute of an Entry, full path Entries\Entry\@SettingPurpose,
        // into the property of the same name, resolved relative to the Entry{} context.
        builder.addTextValueMapping("SettingPurpose", "", "@SettingPurpose", "Entries{}\\Entry{}\\@SettingPurpose{}", "Entry{}", false, "", false, false, 'T', 's', false, false, false, false);
        addOwnerMapping(builder);
    }

    private static void addOwnerMapping(XmlIndex.Builder builder)
    {   
        builder.addTextValueMapping("Owner", "", "@Owner", "Entries{}\\Entry{}\\@Owner{}", "Entry{}", false, "", false, false, 'T', 's', false, false, false, false);
        addUpdateOperatorNameMapping(builder);
    }

    private static void addUpdateOperatorNameMapping(XmlIndex.Builder builder)
    {   
        builder.addTextValueMapping("UpdateOperatorName", "", "@UpdateOperatorName", "Entries{}\\Entry{}\\@UpdateOperatorName{}", "Entry{}", false, "", false, false, 'T', 's', false, false, false, false);
        addValueMapping(builder);
    }

    private static void addValueMapping(XmlIndex.Builder builder)
    {   
        builder.addTextValueMapping("Value", "", "@Value", "Entries{}\\Entry{}\\@Value{}", "Entry{}", false, "", false, false, 'T', 's', false, false, false, false);
        addUpdateTimeMapping(builder);
    }

    private static void addUpdateTimeMapping(XmlIndex.Builder builder)
    {   
        // Last link of the entry chain, and the only entry mapping with type code 'M' instead of
        // 'T'.
        builder.addTextValueMapping("UpdateTime", "", "@UpdateTime", "Entries{}\\Entry{}\\@UpdateTime{}", "Entry{}", false, "", false, false, 'M', 's', false, false, false, false);
    }
    private static final XmlIndexCollection rootIndex = createRootIndex();

    private static XmlIndexCollection createRootIndex()
    {
        XmlIndex.Builder builder = new XmlIndex.Builder();
        addRootMappings(builder);
        return builder.build();
    }

    private static void addRootMappings(XmlIndex.Builder builder)
    {   
        addStatusMapping(builder);
    }


    private static void addStatusMapping(XmlIndex.Builder builder)
    {   
        // The Status element lands in pyStatusMessage, the one root mapping whose property name
        // differs from its element name; root paths use an empty context.
        builder.addTextValueMapping("pyStatusMessage", "", "Status", "Status{}", "", false, "", false, false, 'T', 's', false, false, false, false);
        addClusterNameMapping(builder);
    }

    private static void addClusterNameMapping(XmlIndex.Builder builder)
    {   
        builder.addTextValueMapping("ClusterName", "", "ClusterName", "ClusterName{}", "", false, "", false, false, 'T', 's', false, false, false, false);
        addLogDssInfoListMapping(builder);
    }

    private static void addLogDssInfoListMapping(XmlIndex.Builder builder)
    {   
        // Turns each Entries\Entry element into one item of LogDSSInfoList, of class
        // PegaAES-Data-DynamicSystemSettingsInfo, filled through entryIndex; three Entry elements
        // give three items, each using the five attribute mappings.
        builder.addElementMapping("LogDSSInfoList", "Entry", entryIndex, "", "Entries{}\\Entry{}", "Entry{}", 'L', "PegaAES-Data-DynamicSystemSettingsInfo", null, false, true);
    }

    public void perform()
    {
        try
        {
            ClipboardPage myStepPage = tools.getStepPage();

            if (oLog.isDebugEnabled()) {
                oLog.debug("executing current parse rule with 7.1 assembler");
            }
            ParameterPage paramPage = tools.getParameterPage();

            Map  saxOutputMap  = null;

            PRObjectWrapper wrapper = null;

            Element rootElement = null;
            // With nodeConfiguredForElementSubstitution null, the map comes pre-parsed from the
            // source parameter; if that object is not a HashMap the cast throws, and the catch
            // below rewraps it.
            if(nodeConfiguredForElementSubstitution == null)
                saxOutputMap  = (HashMap)paramPage.getObject("source");
            else
            {
                saxOutputMap = ParseXMLBase.parse71DataModel(paramPage.getString("xmlString"), elementSubstitutableSet, nodeConfiguredForElementSubstitution, paramPage);
            }


            // Picks the richest constructor the parameters allow. A non-empty parentRuleContext
            // with non-null isElementSubstitutable and elementSubstitutableRoot gives the
            // six-argument form; a non-empty parentRuleContext alone gives the four-argument form;
            // a null or empty one gives the three-argument form. For example, parentRuleContext
            // "X" with isElementSubstitutable null takes the second branch.
            if (paramPage.getString("parentRuleContext") != null && !paramPage.getString("parentRuleContext").equals("") && paramPage.getString("isElementSubstitutable") != null && paramPage.getString("elementSubstitutableRoot") != null)
                wrapper = new ParseXMLSAXRuleWrapper(saxOutputMap, rootIndex, tools.getParameterPage().getString("parentRuleContext"), tools.getParameterPage().getString("isElementSubstitutable"), tools.getParameterPage().getString("elementSubstitutableRoot"), rootElement);
            else if (paramPage.getString("parentRuleContext") != null && !paramPage.getString("parentRuleContext").equals(""))
                wrapper = new ParseXMLSAXRuleWrapper(saxOutputMap, rootIndex, tools.getParameterPage().getString("parentRuleContext"), rootElement);

            else wrapper = new ParseXMLSAXRuleWrapper(saxOutputMap, rootIndex, rootElement);

            ((ParseXMLSAXRuleWrapper)wrapper).setInputSource(paramPage.getString("xmlString"));
            ((ParseXMLSAXRuleWrapper)wrapper).setPageClassName(myStepPage.getClassName());

            myStepPage.attachJavaObject(wrapper);
        }
        catch (Exception ex)
        {
            // Any failure above, including a bad source cast, becomes a PRRuntimeException whose
            // message appends the original text directly after the period.
            throw new PRRuntimeException("Parse XML runtime failed." + ex.getMessage());
        }
    }

    public void fuaInit()
    {
    }

    public void fuaDestroy()
    {
    }

    private static final String[] oDependencies = {
            "Rule-Parse-XML:LOGDSSINFOVIEW!DSSINFO",
            };

    

    /**
     * Returns the shared static array itself, so a caller that writes into it changes what every
     * later caller sees.
     */
    public String[] getUsedRules()
    {
        return oDependencies;
    }

    private static final DependentRuleInfo[] oDependentRuleInfos = {
            new DependentRuleInfo("LOGDSSINFOVIEW!DSSINFO","Rule-Parse-XML","PEGAAES-INTERFACE-LOGDYNAMICSYSTEMSETTINGSINFO",false,"","PegaAES","09-01-01","RULE-PARSE-XML PEGAAES-INTERFACE-LOGDYNAMICSYSTEMSETTINGSINFO LOGDSSINFOVIEW!DSSINFO #20210617T022745.049 GMT","!LOGDSSINFOVIEW!DSSINFO",true,false,"ABSOLUTE_ULTIMATE_STEP_PAGE",120053902),
            };
    

    public DependentRuleInfo[] getDependentRuleInfos()
    {
        return oDependentRuleInfos;
    }

    public static String getFUAContentHash()
    {
        return "93cfd3e7023cbab72bc05710ecfb05b4";
    }
    public String getDefinitionAppliesToClass() {
        return "PegaAES-Interface-LogDynamicSystemSettingsInfo";
     }
     public String getAspect() {
        return "Model";
     }
     public RuleTraceInfo getTraceInfoForUnqualifiedVersion()
     {
         return traceInfo;
     }
 
     public static String[] getRuleSetForUnqualifiedVersion()
     {
         return new String[]
         {
         traceInfo.getRuleSetName(),
         traceInfo.getRuleSetVersion()
         }
 ;
       }
 
 /**
  * Declared after the methods that read it; they only run once class initialisation has assigned
  * it.
  */
 private static final RuleTraceInfo traceInfo = new RuleTraceInfo("RULE-PARSE-XML PEGAAES-INTERFACE-LOGDYNAMICSYSTEMSETTINGSINFO LOGDSSINFOVIEW!DSSINFO #20210617T022745.049 GMT",
"PegaAES-Interface-LogDynamicSystemSettingsInfo LogDSSInfoView DSSInfo","PegaAES","09-01-01","20210617T022745.049 GMT");
}
