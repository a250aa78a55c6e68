/*
 * Turns an already parsed XML result into a parse wrapper object and attaches it to the current
 * step page. Two static index collections drive the mapping: a per-entry index binds each
 * attribute of an Entries/Entry element to a property, and a root index binds the Status and
 * ClusterName text plus a list of entries, each filled through the per-entry index. perform reads
 * its inputs from the parameter page, picks a wrapper constructor from the context parameters,
 * sets the raw XML and page class, then attaches the wrapper. The remaining methods return fixed
 * rule identity, dependency and trace data.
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

public class ra_model_logdbtableusageview_dbtableusageinfo_37a2c600c02aa520a374146774fb1686 extends AbstractFUASupport implements Activity, FUASupport
{
   /**
    * Used only in perform, where the debug message is written only when debug is enabled.
    */
   private static final LogHelper oLog = new LogHelper("Rule_Parse_XML.LogDBTableUsageView.DBTableUsageInfo.PegaAES_Interface_LogDBTableUsage.Model");

   /**
    * Stores the same context in both inherited fields; perform reads the step page and parameter
    * page through tools.
    */
   public ra_model_logdbtableusageview_dbtableusageinfo_37a2c600c02aa520a374146774fb1686(PegaAPI aContext)
   {
      tools = aContext;
      pega = aContext;
   }


   /**
    * No code in this class assigns either field, so nodeConfiguredForElementSubstitution stays
    * null and perform takes the branch that reads the ready map from the source parameter.
    */
   private static Set elementSubstitutableSet = null;
   private static String nodeConfiguredForElementSubstitution = null;


/**
 * Must be declared before parseIndex: static fields initialize in textual order, and
 * addLogDBTableUsageListMapping passes entryIndex, which would still be null if this declaration
 * came after parseIndex.
 */
private static final XmlIndexCollection entryIndex = createEntryIndex();

/**
 * Runs once at class initialization; the built collection is shared by every wrapper that perform
 * creates.
 */
private static XmlIndexCollection createEntryIndex()
            {
                XmlIndex.Builder builder = new XmlIndex.Builder();

                addEntryMappings(builder);

                return builder.build();

            }

/**
 * Starts a chain in which each add method registers one attribute mapping and then calls the next,
 * so registration follows the chain order and ends at addNTupInsMapping.
 */
private static void addEntryMappings(XmlIndex.Builder builder) 
        {
addTableSchemaMapping(builder);
}

private static void addTableSchemaMapping(XmlIndex.Builder builder) 
        {
// Arguments are the property name, the attribute name, the full path with {} markers (the doubled
// backslash in Java source is one backslash), and the context Entry{} that makes the path relative
// to each list element; across the entry mappings only the names and the first character flag
// ('T', 'M' or 'N') vary.
builder.addTextValueMapping("TableSchema", "", "@table_schema", "Entries{}\\Entry{}\\@table_schema{}", "Entry{}", false, "", false, false, 'T', 's', false, false, false, false);
addLastAnalyzeMapping(builder);
}

private static void addLastAnalyzeMapping(XmlIndex.Builder builder) 
        {
builder.addTextValueMapping("LastAnalyze", "", "@last_analyze", "Entries{}\\Entry{}\\@last_analyze{}", "Entry{}", false, "", false, false, 'M', 's', false, false, false, false);
addNLiveTupMapping(builder);
}

private static void addNLiveTupMapping(XmlIndex.Builder builder) 
        {
builder.addTextValueMapping("N_Live_Tup", "", "@n_live_tup", "Entries{}\\Entry{}\\@n_live_tup{}", "Entry{}", false, "", false, false, 'N', 's', false, false, false, false);
addUsageIdMapping(builder);
}

private static void addUsageIdMapping(XmlIndex.Builder builder) 
        {
builder.addTextValueMapping("UsageID", "", "@oid", "Entries{}\\Entry{}\\@oid{}", "Entry{}", false, "", false, false, 'T', 's', false, false, false, false);
addLastAutoanalyzeMapping(builder);
}

private static void addLastAutoanalyzeMapping(XmlIndex.Builder builder) 
        {
builder.addTextValueMapping("LastAutoanalyze", "", "@last_autoanalyze", "Entries{}\\Entry{}\\@last_autoanalyze{}", "Entry{}", false, "", false, false, 'M', 's', false, false, false, false);
addLastAutovacuumMapping(builder);
}

private static void addLastAutovacuumMapping(XmlIndex.Builder builder) 
        {
builder.addTextValueMapping("LastAutovacuum", "", "@last_autovacuum", "Entries{}\\Entry{}\\@last_autovacuum{}", "Entry{}", false, "", false, false, 'M', 's', false, false, false, false);
addTableNameMapping(builder);
}

private static void addTableNameMapping(XmlIndex.Builder builder) 
        {
builder.addTextValueMapping("TableName", "", "@table_name", "Entries{}\\Entry{}\\@table_name{}", "Entry{}", false, "", false, false, 'T', 's', false, false, false, false);
addRowEstimateMapping(builder);
}

private static void addRowEstimateMapping(XmlIndex.Builder builder) 
        {
builder.addTextValueMapping("RowEstimate", "", "@row_estimate", "Entries{}\\Entry{}\\@row_estimate{}", "Entry{}", false, "", false, false, 'N', 's', false, false, false, false);
addSeqScanMapping(builder);
}

private static void addSeqScanMapping(XmlIndex.Builder builder) 
        {
builder.addTextValueMapping("Seq_Scan", "", "@seq_scan", "Entries{}\\Entry{}\\@seq_scan{}", "Entry{}", false, "", false, false, 'N', 's', false, false, false, false);
addTableBytesMapping(builder);
}

private static void addTableBytesMapping(XmlIndex.Builder builder) 
        {
builder.addTextValueMapping("TableBytes", "", "@table_bytes", "Entries{}\\Entry{}\\@table_bytes{}", "Entry{}", false, "", false, false, 'N', 's', false, false, false, false);
addIdxScanMapping(builder);
}

private static void addIdxScanMapping(XmlIndex.Builder builder) 
        {
builder.addTextValueMapping("Idx_Scan", "", "@idx_scan", "Entries{}\\Entry{}\\@idx_scan{}", "Entry{}", false, "", false, false, 'N', 's', false, false, false, false);
addToastBytesMapping(builder);
}

private static void addToastBytesMapping(XmlIndex.Builder builder) 
        {
builder.addTextValueMapping("ToastBytes", "", "@toast_bytes", "Entries{}\\Entry{}\\@toast_bytes{}", "Entry{}", false, "", false, false, 'N', 's', false, false, false, false);
addAutoVacuumCountMapping(builder);
}

private static void addAutoVacuumCountMapping(XmlIndex.Builder builder) 
        {
builder.addTextValueMapping("AutoVacuumCount", "", "@autovaccum_count", "Entries{}\\Entry{}\\@autovaccum_count{}", "Entry{}", false, "", false, false, 'N', 's', false, false, false, false);
addTotalBytesMapping(builder);
}

private static void addTotalBytesMapping(XmlIndex.Builder builder) 
        {
builder.addTextValueMapping("TotalBytes", "", "@total_bytes", "Entries{}\\Entry{}\\@total_bytes{}", "Entry{}", false, "", false, false, 'N', 's', false, false, false, false);
addLastVacuumMapping(builder);
}

private static void addLastVacuumMapping(XmlIndex.Builder builder) 
        {
builder.addTextValueMapping("LastVacuum", "", "@last_vacuum", "Entries{}\\Entry{}\\@last_vacuum{}", "Entry{}", false, "", false, false, 'M', 's', false, false, false, false);
addNTupDelMapping(builder);
}

private static void addNTupDelMapping(XmlIndex.Builder builder) 
        {
builder.addTextValueMapping("N_Tup_Del", "", "@n_tup_del", "Entries{}\\Entry{}\\@n_tup_del{}", "Entry{}", false, "", false, false, 'N', 's', false, false, false, false);
addClusterNameEntryMapping(builder);
}

private static void addClusterNameEntryMapping(XmlIndex.Builder builder) 
        {
// Separate from the root-level ClusterName mapping in addClusterNameMapping: this one reads an
// @ClusterName attribute on each Entry into the item, while the root one reads a ClusterName
// element into the top page.
builder.addTextValueMapping("ClusterName", "", "@ClusterName", "Entries{}\\Entry{}\\@ClusterName{}", "Entry{}", false, "", false, false, 'T', 's', false, false, false, false);
addSeqTupReadMapping(builder);
}

private static void addSeqTupReadMapping(XmlIndex.Builder builder) 
        {
builder.addTextValueMapping("Seq_Tup_Read", "", "@seq_tup_read", "Entries{}\\Entry{}\\@seq_tup_read{}", "Entry{}", false, "", false, false, 'N', 's', false, false, false, false);
addNTupUpdMapping(builder);
}

private static void addNTupUpdMapping(XmlIndex.Builder builder) 
        {
builder.addTextValueMapping("N_Tup_Upd", "", "@n_tup_upd", "Entries{}\\Entry{}\\@n_tup_upd{}", "Entry{}", false, "", false, false, 'N', 's', false, false, false, false);
addNDeadTupMapping(builder);
}

private static void addNDeadTupMapping(XmlIndex.Builder builder) 
        {
builder.addTextValueMapping("N_Dead_Tup", "", "@n_dead_tup", "Entries{}\\Entry{}\\@n_dead_tup{}", "Entry{}", false, "", false, false, 'N', 's', false, false, false, false);
addIdxTupFetchMapping(builder);
}

private static void addIdxTupFetchMapping(XmlIndex.Builder builder) 
        {
builder.addTextValueMapping("Idx_Tup_Fetch", "", "@idx_tup_fetch", "Entries{}\\Entry{}\\@idx_tup_fetch{}", "Entry{}", false, "", false, false, 'N', 's', false, false, false, false);
addVacuumCountMapping(builder);
}

private static void addVacuumCountMapping(XmlIndex.Builder builder) 
        {
builder.addTextValueMapping("VacuumCount", "", "@vaccum_count", "Entries{}\\Entry{}\\@vaccum_count{}", "Entry{}", false, "", false, false, 'N', 's', false, false, false, false);
addIndexBytesMapping(builder);
}

private static void addIndexBytesMapping(XmlIndex.Builder builder) 
        {
builder.addTextValueMapping("IndexBytes", "", "@index_bytes", "Entries{}\\Entry{}\\@index_bytes{}", "Entry{}", false, "", false, false, 'N', 's', false, false, false, false);
addNTupInsMapping(builder);
}

private static void addNTupInsMapping(XmlIndex.Builder builder) 
        {
// Last link of the entry chain; it calls nothing further, so a new entry mapping has to be called
// from here or spliced between two existing links.
builder.addTextValueMapping("N_Tup_Ins", "", "@n_tup_ins", "Entries{}\\Entry{}\\@n_tup_ins{}", "Entry{}", false, "", false, false, 'N', 's', false, false, false, false);
}



/**
 * Root-level index handed to every wrapper built in perform; its list mapping embeds entryIndex.
 */
private static final XmlIndexCollection parseIndex = createParseIndex();

private static XmlIndexCollection createParseIndex()
            {
                XmlIndex.Builder builder = new XmlIndex.Builder();

                addRootMappings(builder);

                return builder.build();

            }

private static void addRootMappings(XmlIndex.Builder builder) 
        {
addStatusMessageMapping(builder);
}

private static void addStatusMessageMapping(XmlIndex.Builder builder) 
        {
// Root mappings use an empty context, unlike entry mappings whose context is Entry{}; the text of
// the Status element goes to pyStatusMessage.
builder.addTextValueMapping("pyStatusMessage", "", "Status", "Status{}", "", false, "", false, false, 'T', 's', false, false, false, false);
addClusterNameMapping(builder);
}

private static void addClusterNameMapping(XmlIndex.Builder builder) 
        {
builder.addTextValueMapping("ClusterName", "", "ClusterName", "ClusterName{}", "", false, "", false, false, 'T', 's', false, false, false, false);
addLogDBTableUsageListMapping(builder);
}

private static void addLogDBTableUsageListMapping(XmlIndex.Builder builder) 
        {
 // Maps each Entries\Entry element to one item of the LogDBTableUsageList list, with items of
 // class PegaAES-Data-DBTableUsage filled through entryIndex; nothing is called after it, so it
 // ends the root chain.
 builder.addElementMapping("LogDBTableUsageList", "Entry", entryIndex, "", "Entries{}\\Entry{}", "Entry{}", 'L', "PegaAES-Data-DBTableUsage", null, false, true);
}



   public void perform()
   {
      try
      {




                     // The step page both receives the wrapper and supplies the class name set on
                     // it.
                     ClipboardPage myStepPage = tools.getStepPage();

                     if(oLog.isDebugEnabled())
                     {
                     oLog.debug("executing current parse rule with 7.1 assembler");
                     }

                    ParameterPage paramPage = tools.getParameterPage();	

                    // rootElement is never assigned, so every wrapper constructor below receives
                    // null for it.
                    Map saxOutputMap = null;
  	PRObjectWrapper wrapper = null;
                    Element rootElement = null;


                    // With no substitution node configured, the source parameter must already hold
                    // a HashMap; any other type throws ClassCastException, which the catch below
                    // turns into a PRRuntimeException.
                    if(nodeConfiguredForElementSubstitution == null)
                    	saxOutputMap = (HashMap)paramPage.getObject("source");
                    else
                       saxOutputMap = ParseXMLBase.parse71DataModel(paramPage.getString("xmlString"), elementSubstitutableSet, nodeConfiguredForElementSubstitution,paramPage);



                    // An empty parentRuleContext counts the same as a missing one and leads to the
                    // plain constructor. With a context, both substitution parameters must be
                    // non-null for the longer form; for example, parentRuleContext set and
                    // elementSubstitutableRoot null gives the context form without substitution.
                    if(paramPage.getString("parentRuleContext") != null && !paramPage.getString("parentRuleContext").equals(""))
                    {
                    	if(paramPage.getString("isElementSubstitutable") == null || paramPage.getString("elementSubstitutableRoot") == null)
                   	         wrapper = new ParseXMLSAXRuleWrapper(saxOutputMap, parseIndex,tools.getParameterPage().getString("parentRuleContext"),rootElement);
                   	    else
                           wrapper = new ParseXMLSAXRuleWrapper(saxOutputMap, parseIndex,tools.getParameterPage().getString("parentRuleContext"),tools.getParameterPage().getString("isElementSubstitutable"),tools.getParameterPage().getString("elementSubstitutableRoot"),rootElement);
                    }
                    else
                    {

                       // No parent context: the wrapper gets only the map, the root index and the
                       // null root element.
                       wrapper = new ParseXMLSAXRuleWrapper(saxOutputMap, parseIndex,rootElement);

                    }

               ((ParseXMLSAXRuleWrapper)wrapper).setInputSource(paramPage.getString("xmlString"));

               ((ParseXMLSAXRuleWrapper)wrapper).setPageClassName(myStepPage.getClassName());

               // Attached only after the input source and class name are set, so anything reading
               // the wrapper from the page sees both.
               myStepPage.attachJavaObject(wrapper);

  	

      }
      catch (Exception ex)
      {
                  // Catches every exception from the steps above; only the message text is kept,
                  // appended without a separator, so a failure with message "x" becomes "Parse XML
                  // runtime failed.x" and the original exception is not passed on.
                  throw new PRRuntimeException("Parse XML runtime failed."+ ex.getMessage());
      }
   }

   /**
    * Both lifecycle hooks do nothing; all state is static and built at class initialization.
    */
   public void fuaInit()
   {
   }

   public void fuaDestroy()
   {
   }

   /**
    * getUsedRules returns this same array instance on every call, so callers share it.
    */
   private final static String[] oDependencies = new String[] { "Rule-Parse-XML:LOGDBTABLEUSAGEVIEW!DBTABLEUSAGEINFO" };

   public String[] getUsedRules()
   {
      return oDependencies;
   }

   /**
    * A single dependency record describing the parse rule this class serves, used by
    * getDependentRuleInfos.
    */
   private final static DependentRuleInfo[] oDependentRuleInfos = new DependentRuleInfo[] { new DependentRuleInfo("LOGDBTABLEUSAGEVIEW!DBTABLEUSAGEINFO", "Rule-Parse-XML", "PEGAAES-INTERFACE-LOGDBTABLEUSAGE", false, "", "PegaAES", "09-01-01", "RULE-PARSE-XML PEGAAES-INTERFACE-LOGDBTABLEUSAGE LOGDBTABLEUSAGEVIEW!DBTABLEUSAGEINFO #20210617T022745.028 GMT", "!LOGDBTABLEUSAGEVIEW!DBTABLEUSAGEINFO", true, false, "ABSOLUTE_ULTIMATE_STEP_PAGE", 406995763) };

   public DependentRuleInfo[] getDependentRuleInfos()
   {
      return oDependentRuleInfos;
   }

   /**
    * Static, so it can be read without an instance; the value is a fixed string.
    */
   public static String getFUAContentHash()
   {
      return "6e4558a78ebd643f4d5d233f5b829d1d";
   }

   public String getDefinitionAppliesToClass()
   {
      return "PegaAES-Interface-LogDBTableUsage";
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
    * Builds a new two-element array on each call, rule set name first and version second, both
    * read from oTraceInfo_0.
    */
   public static String[] getRuleSetForUnqualifiedVersion()
   {
      return new String[] { oTraceInfo_0.getRuleSetName(), oTraceInfo_0.getRuleSetVersion() };
   }

   /**
    * Declared last, but static initialization finishes before any method can run, so the methods
    * above never see it null.
    */
   private final static RuleTraceInfo oTraceInfo_0 = new RuleTraceInfo("RULE-PARSE-XML PEGAAES-INTERFACE-LOGDBTABLEUSAGE LOGDBTABLEUSAGEVIEW!DBTABLEUSAGEINFO #20210617T022745.028 GMT", "PegaAES-Interface-LogDBTableUsage LogDBTableUsageView DBTableUsageInfo", "PegaAES", "09-01-01", "20210617T022745.028 GMT");
}
