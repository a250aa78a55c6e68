/*
 * Attaches to the step page a ParseXMLSAXRuleWrapper built over an already parsed XML map and a
 * static rootIndex describing the document layout. rootIndex maps the top-level Status,
 * LastScanDatetime, ClusterName and LastScantext elements and a list whose items come from each
 * Entries\Entry element. entryIndex, built first, maps fifteen attributes of every such Entry.
 * Both indexes are built once at class load and shared by all instances. perform chooses the
 * wrapper constructor from the parent-context parameters; the other public methods return fixed
 * rule metadata.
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

public class ra_model_loghotfixlistview_hotfixlist_7851bcc2bf2d84e371d35155d4eb8fed extends AbstractFUASupport implements Activity, FUASupport
{
    private static final LogHelper oLog = new LogHelper(
            "Rule_Parse_XML.LogHotFixListView.HotFixList.PegaAES_Interface_LogHotFixInfo.Model");

    /**
     * tools and pega receive the same context; perform uses only tools.
     */
    public ra_model_loghotfixlistview_hotfixlist_7851bcc2bf2d84e371d35155d4eb8fed(PegaAPI aContext)
    {
        tools = aContext;
        pega = aContext;
    }

    /**
     * Read only in perform and assigned nowhere in this class, so both remain null and perform
     * takes the map from the source parameter.
     */
    private static Set elementSubstitutableSet = null;
    private static String nodeConfiguredForElementSubstitution = null;

    /**
     * Must precede rootIndex: static initialisers run top to bottom and addLogHotFixListMapping
     * captures entryIndex's current value, so reversing the two would give the list a null index.
     */
    private static final XmlIndexCollection entryIndex = createEntryIndex();

    /**
     * Runs the mapping chain on a fresh builder and freezes the result into the collection shared
     * by every instance.
     */
    private static XmlIndexCollection createEntryIndex()
    {
        XmlIndex.Builder builder = new XmlIndex.Builder();
        addEntryMappings(builder);
        return builder.build();
    }

    private static void addEntryMappings(XmlIndex.Builder builder)
    {   
        addIsFNIBUMMapping(builder);
    }


    /**
     * The entry chain registers fifteen mappings, each method adding one and calling the next, and
     * HotfixStatus ends it. Type codes group them: 'S' for IsFNIBUM, HasReadme, IsCritical and
     * IsUncommitted; 'N' for the four change counts; 'M' for InstalledDate; 'T' for the other six.
     */
    private static void addIsFNIBUMMapping(XmlIndex.Builder builder)
    {   
        // The property name drops the px prefix of the attribute: @pxIsFNIBUM on an Entry fills
        // IsFNIBUM, looked up relative to the Entry{} context.
        builder.addTextValueMapping("IsFNIBUM", "", "@pxIsFNIBUM", "Entries{}\\Entry{}\\@pxIsFNIBUM{}", "Entry{}", false, "", false, false, 'S', 's', false, false, false, false);
        addHasReadmeMapping(builder);
    }

    private static void addHasReadmeMapping(XmlIndex.Builder builder)
    {   
        builder.addTextValueMapping("HasReadme", "", "@pxHasReadme", "Entries{}\\Entry{}\\@pxHasReadme{}", "Entry{}", false, "", false, false, 'S', 's', false, false, false, false);
        addRuleChangeCountMapping(builder);
    }

    private static void addRuleChangeCountMapping(XmlIndex.Builder builder)
    {   
        builder.addTextValueMapping("RuleChangeCount", "", "@pxRuleChangeCount", "Entries{}\\Entry{}\\@pxRuleChangeCount{}", "Entry{}", false, "", false, false, 'N', 's', false, false, false, false);
        addHotfixOpNameMapping(builder);
    }

    private static void addHotfixOpNameMapping(XmlIndex.Builder builder)
    {   
        // Here the property is not just the attribute minus px: @pxUpdateOpName fills
        // HotfixOpName.
        builder.addTextValueMapping("HotfixOpName", "", "@pxUpdateOpName", "Entries{}\\Entry{}\\@pxUpdateOpName{}", "Entry{}", false, "", false, false, 'T', 's', false, false, false, false);
        addHotfixDescriptionMapping(builder);
    }

    private static void addHotfixDescriptionMapping(XmlIndex.Builder builder)
    {   
        builder.addTextValueMapping("HotfixDescription", "", "@pxHotfixDescription", "Entries{}\\Entry{}\\@pxHotfixDescription{}", "Entry{}", false, "", false, false, 'T', 's', false, false, false, false);
        addCodeChangeCountMapping(builder);
    }

    private static void addCodeChangeCountMapping(XmlIndex.Builder builder)
    {   
        builder.addTextValueMapping("CodeChangeCount", "", "@pxCodeChangeCount", "Entries{}\\Entry{}\\@pxCodeChangeCount{}", "Entry{}", false, "", false, false, 'N', 's', false, false, false, false);
        addHotfixIdMapping(builder);
    }

    private static void addHotfixIdMapping(XmlIndex.Builder builder)
    {   
        builder.addTextValueMapping("HotfixID", "", "@pxHotfixID", "Entries{}\\Entry{}\\@pxHotfixID{}", "Entry{}", false, "", false, false, 'T', 's', false, false, false, false);
        addProductLabelMapping(builder);
    }

    private static void addProductLabelMapping(XmlIndex.Builder builder)
    {   
        builder.addTextValueMapping("ProductLabel", "", "@pxProductLabel", "Entries{}\\Entry{}\\@pxProductLabel{}", "Entry{}", false, "", false, false, 'T', 's', false, false, false, false);
        addIsCriticalMapping(builder);
    }

    private static void addIsCriticalMapping(XmlIndex.Builder builder)
    {   
        builder.addTextValueMapping("IsCritical", "", "@pxIsCritical", "Entries{}\\Entry{}\\@pxIsCritical{}", "Entry{}", false, "", false, false, 'S', 's', false, false, false, false);
        addHotFixCategoryMapping(builder);
    }

    private static void addHotFixCategoryMapping(XmlIndex.Builder builder)
    {   
        // @HotFixCategory has no px prefix, so the attribute and property names match exactly.
        builder.addTextValueMapping("HotFixCategory", "", "@HotFixCategory", "Entries{}\\Entry{}\\@HotFixCategory{}", "Entry{}", false, "", false, false, 'T', 's', false, false, false, false);
        addDataNRRChangeCountMapping(builder);
    }

    private static void addDataNRRChangeCountMapping(XmlIndex.Builder builder)
    {   
        builder.addTextValueMapping("DataNRRChangeCount", "", "@pxDataNRRChangeCount", "Entries{}\\Entry{}\\@pxDataNRRChangeCount{}", "Entry{}", false, "", false, false, 'N', 's', false, false, false, false);
        addInstalledDateMapping(builder);
    }

    private static void addInstalledDateMapping(XmlIndex.Builder builder)
    {   
        // Another renamed pair: the attribute @InstallDate fills InstalledDate.
        builder.addTextValueMapping("InstalledDate", "", "@InstallDate", "Entries{}\\Entry{}\\@InstallDate{}", "Entry{}", false, "", false, false, 'M', 's', false, false, false, false);
        addJarChangeCountMapping(builder);
    }

    private static void addJarChangeCountMapping(XmlIndex.Builder builder)
    {   
        builder.addTextValueMapping("JarChangeCount", "", "@pxJarChangeCount", "Entries{}\\Entry{}\\@pxJarChangeCount{}", "Entry{}", false, "", false, false, 'N', 's', false, false, false, false);
        addIsUncommittedMapping(builder);
    }

    private static void addIsUncommittedMapping(XmlIndex.Builder builder)
    {   
        builder.addTextValueMapping("IsUncommitted", "", "@pxIsUncommitted", "Entries{}\\Entry{}\\@pxIsUncommitted{}", "Entry{}", false, "", false, false, 'S', 's', false, false, false, false);
        addHotfixStatusMapping(builder);
    }

    private static void addHotfixStatusMapping(XmlIndex.Builder builder)
    {   
        builder.addTextValueMapping("HotfixStatus", "", "@pxHotfixStatus", "Entries{}\\Entry{}\\@pxHotfixStatus{}", "Entry{}", false, "", false, false, 'T', 's', false, false, false, false);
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
        // Root chain order is Status into pyStatusMessage, then LastScanDatetime, ClusterName,
        // LastScantext and finally the Entry list; root paths use an empty context.
        builder.addTextValueMapping("pyStatusMessage", "", "Status", "Status{}", "", false, "", false, false, 'T', 's', false, false, false, false);
        addLastScanDatetimeMapping(builder);
    }

    private static void addLastScanDatetimeMapping(XmlIndex.Builder builder)
    {   
        // Shares type code 'M' with the InstalledDate entry mapping; every other root text mapping
        // uses 'T'.
        builder.addTextValueMapping("LastScanDatetime", "", "LastScanDatetime", "LastScanDatetime{}", "", false, "", false, false, 'M', 's', false, false, false, false);
        addClusterNameMapping(builder);
    }

    private static void addClusterNameMapping(XmlIndex.Builder builder)
    {   
        builder.addTextValueMapping("ClusterName", "", "ClusterName", "ClusterName{}", "", false, "", false, false, 'T', 's', false, false, false, false);
        addLastScantextMapping(builder);
    }

    private static void addLastScantextMapping(XmlIndex.Builder builder)
    {   
        builder.addTextValueMapping("LastScantext", "", "LastScantext", "LastScantext{}", "", false, "", false, false, 'T', 's', false, false, false, false);
        addLogHotFixListMapping(builder);
    }

    private static void addLogHotFixListMapping(XmlIndex.Builder builder)
    {   
        // Each Entries\Entry element becomes one item of LogHotFixList, of class
        // PegaAES-Data-HotFixInfo, populated through entryIndex; two Entry elements yield two
        // items with fifteen mappings each.
        builder.addElementMapping("LogHotFixList", "Entry", entryIndex, "", "Entries{}\\Entry{}", "Entry{}", 'L', "PegaAES-Data-HotFixInfo", null, false, true);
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
            // The null check selects the pre-parsed map stored under the source parameter;
            // anything there that is not a HashMap fails the cast and surfaces through the catch.
            if(nodeConfiguredForElementSubstitution == null)
                saxOutputMap  = (HashMap)paramPage.getObject("source");
            else
            {
                saxOutputMap = ParseXMLBase.parse71DataModel(paramPage.getString("xmlString"), elementSubstitutableSet, nodeConfiguredForElementSubstitution, paramPage);
            }


            // Three outcomes. parentRuleContext "P" with isElementSubstitutable and
            // elementSubstitutableRoot both present uses the six-argument constructor. "P" with
            // either of them null uses the four-argument one. A null or empty parentRuleContext
            // falls to the three-argument one whatever the other two hold. rootElement is passed
            // as null in all three.
            if (paramPage.getString("parentRuleContext") != null && !paramPage.getString("parentRuleContext").equals("") && paramPage.getString("isElementSubstitutable") != null && paramPage.getString("elementSubstitutableRoot") != null)
                wrapper = new ParseXMLSAXRuleWrapper(saxOutputMap, rootIndex, tools.getParameterPage().getString("parentRuleContext"), tools.getParameterPage().getString("isElementSubstitutable"), tools.getParameterPage().getString("elementSubstitutableRoot"), rootElement);
            else if (paramPage.getString("parentRuleContext") != null && !paramPage.getString("parentRuleContext").equals(""))
                wrapper = new ParseXMLSAXRuleWrapper(saxOutputMap, rootIndex, tools.getParameterPage().getString("parentRuleContext"), rootElement);

            else wrapper = new ParseXMLSAXRuleWrapper(saxOutputMap, rootIndex, rootElement);

            ((ParseXMLSAXRuleWrapper)wrapper).setInputSource(paramPage.getString("xmlString"));
            ((ParseXMLSAXRuleWrapper)wrapper).setPageClassName(myStepPage.getClassName());

            // Attaching comes last, after the raw xmlString and the step page's class name have
            // been set on the wrapper.
            myStepPage.attachJavaObject(wrapper);
        }
        catch (Exception ex)
        {
            // Every exception from the try block becomes a PRRuntimeException; only the original
            // message text is kept, joined without a space.
            throw new PRRuntimeException("Parse XML runtime failed." + ex.getMessage());
        }
    }

    /**
     * No setup or teardown is needed; both hooks are empty.
     */
    public void fuaInit()
    {
    }

    public void fuaDestroy()
    {
    }

    private static final String[] oDependencies = {
            "Rule-Parse-XML:LOGHOTFIXLISTVIEW!HOTFIXLIST",
            };

    

    /**
     * Hands out the static array itself rather than a copy, so writes by one caller are seen by
     * all.
     */
    public String[] getUsedRules()
    {
        return oDependencies;
    }

    /**
     * Holds the single dependency, keyed by the same LOGHOTFIXLISTVIEW!HOTFIXLIST name as the
     * entry in oDependencies.
     */
    private static final DependentRuleInfo[] oDependentRuleInfos = {
            new DependentRuleInfo("LOGHOTFIXLISTVIEW!HOTFIXLIST","Rule-Parse-XML","PEGAAES-INTERFACE-LOGHOTFIXINFO",false,"","PegaAES","09-01-01","RULE-PARSE-XML PEGAAES-INTERFACE-LOGHOTFIXINFO LOGHOTFIXLISTVIEW!HOTFIXLIST #20210617T022745.066 GMT","!LOGHOTFIXLISTVIEW!HOTFIXLIST",true,false,"ABSOLUTE_ULTIMATE_STEP_PAGE",227335096),
            };
    

    public DependentRuleInfo[] getDependentRuleInfos()
    {
        return oDependentRuleInfos;
    }

    /**
     * A fixed literal; nothing in the class computes it.
     */
    public static String getFUAContentHash()
    {
        return "9380e3619d3a02fe5202b364caa7c0c1";
    }
    /**
     * Must agree with the class named in traceInfo, and getAspect's value matches the suffix of
     * the logger name.
     */
    public String getDefinitionAppliesToClass() {
        return "PegaAES-Interface-LogHotFixInfo";
     }
     public String getAspect() {
        return "Model";
     }
     public RuleTraceInfo getTraceInfoForUnqualifiedVersion()
     {
         return traceInfo;
     }
 
     /**
      * Allocates a fresh array on each call, with the ruleset name at index 0 and the version at
      * index 1.
      */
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
  * Declared below its readers; they only run after class initialisation has assigned it.
  */
 private static final RuleTraceInfo traceInfo = new RuleTraceInfo("RULE-PARSE-XML PEGAAES-INTERFACE-LOGHOTFIXINFO LOGHOTFIXLISTVIEW!HOTFIXLIST #20210617T022745.066 GMT",
"PegaAES-Interface-LogHotFixInfo LogHotFixListView HotFixList","PegaAES","09-01-01","20210617T022745.066 GMT");
}
