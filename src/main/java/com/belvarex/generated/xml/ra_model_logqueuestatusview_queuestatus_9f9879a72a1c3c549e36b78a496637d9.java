/*
 * Maps a parsed queue-status XML reply onto the step page for the class
 * PegaAES-Interface-LogQueueInfo. During class initialization entryIndex is built first, mapping
 * attributes of each Entries\Entry element such as TableName, ItemCount and Status to properties.
 * Then rootIndex is built from the top-level Status and ClusterName elements plus an element
 * mapping that nests entryIndex under QueueStatus. perform() wraps the SAX output map with
 * rootIndex in a ParseXMLSAXRuleWrapper and attaches it to the step page, while the remaining
 * methods return fixed rule metadata.
 */
package com.belvarex.generated.xml;

import com.lanritec.belvarex.priv.AbstractFUASupport;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.generator.DependentRuleInfo;
import com.lanritec.belvarex.priv.integration.xml.ParseXMLBase;
import com.lanritec.belvarex.priv.integration.xml.ParseXMLSAXRuleWrapper;
import com.lanritec.belvarex.priv.integration.xml.XmlIndex.Builder;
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

public class ra_model_logqueuestatusview_queuestatus_9f9879a72a1c3c549e36b78a496637d9
		extends
			AbstractFUASupport
		implements
			Activity,
			FUASupport
{
	
	
	
	/** Logger for this parse rule. */
	private static final LogHelper oLog = new LogHelper("Rule_Parse_XML.LogQueueStatusView.QueueStatus.PegaAES_Interface_LogQueueInfo.Model");
	

	
	/**
	 * Puts the context into the inherited tools and pega fields. perform() depends on tools for
	 * both the step page and the parameter page.
	 */
	public ra_model_logqueuestatusview_queuestatus_9f9879a72a1c3c549e36b78a496637d9(PegaAPI context)
	{
		tools = context;
		pega = context;

	}
	/**
	 * Selects the SAX map source in perform(): the source parameter while the node name is null,
	 * otherwise a parse of xmlString using the set and node name.
	 */
	private static Set elementSubstitutableSet = null;
	private static String nodeConfiguredForElementSubstitution = null;
	
	/**
	 * Its position above rootIndex matters. addQueueStatusElementMapping reads this field while
	 * rootIndex is initialized, and static fields initialize top to bottom.
	 */
	private static final XmlIndexCollection entryIndex = createEntryIndex();

    /**
     * Runs the entry chain into a new Builder and returns the built collection, once per class
     * load.
     */
    private static XmlIndexCollection createEntryIndex() {
        Builder builder = new Builder();

        addEntryMappings(builder);

        XmlIndexCollection entryIndex = builder.build();
        return entryIndex;
    }

    /**
     * Starts the chain TableName, OldestProcessingDate, QueueClass, AgentName, Count, QueueStatus.
     * Each method registers one mapping and then calls the next.
     */
    private static void addEntryMappings(Builder builder) {
    	addTableNameMapping(builder);
    }

    /**
     * Reads the TableName attribute of every Entry, with the path levels marked by {} and split by
     * a single backslash.
     */
    private static void addTableNameMapping(Builder builder) {
    	builder.addTextValueMapping(
	        // simplePropName
	        "TableName", 
	        // nsURI
	        "", 
	        // xmlTag
	        "@TableName", 
	        // xmlPath
	        "Entries{}\\Entry{}\\@TableName{}", 
	        // stopElem
	        "Entry{}", 
	        // forceInclude
	        false, 
	        // decodingHandler
	        "", 
	        // prettyPrintOnFormatting
	        false, 
	        // prettyParseOnParsing
	        false, 
	        // valueType
	        'T', 
	        // resolutionType
	        's', 
	        // forceUTF8
	        false, 
	        // stripBOM
	        false, 
	        // treatAsCDATA
	        false, 
	        // isWFI
	        false
	    );

	    // Breaking this call would silently drop all five later entry mappings, because the chain
	    // is only linked through these calls.
	    addOldestProcessingDateMapping(builder);
    }

    /**
     * OldestProcessingDate is the only mapping in this rule with value type 'M'.
     */
    private static void addOldestProcessingDateMapping(Builder builder) {
    	builder.addTextValueMapping(
	        // simplePropName
	        "OldestProcessingDate", 
	        // nsURI
	        "", 
	        // xmlTag
	        "@OldestProcessingDate", 
	        // xmlPath
	        "Entries{}\\Entry{}\\@OldestProcessingDate{}", 
	        // stopElem
	        "Entry{}", 
	        // forceInclude
	        false, 
	        // decodingHandler
	        "", 
	        // prettyPrintOnFormatting
	        false, 
	        // prettyParseOnParsing
	        false, 
	        // valueType
	        'M', 
	        // resolutionType
	        's', 
	        // forceUTF8
	        false, 
	        // stripBOM
	        false, 
	        // treatAsCDATA
	        false, 
	        // isWFI
	        false
	    );

	    addQueueClassMapping(builder);
    }

    /**
     * QueueClass uses value type 'I', as do AgentName and QueueStatus.
     */
    private static void addQueueClassMapping(Builder builder) {
    	builder.addTextValueMapping(
	        // simplePropName
	        "QueueClass", 
	        // nsURI
	        "", 
	        // xmlTag
	        "@QueueClass", 
	        // xmlPath
	        "Entries{}\\Entry{}\\@QueueClass{}", 
	        // stopElem
	        "Entry{}", 
	        // forceInclude
	        false, 
	        // decodingHandler
	        "", 
	        // prettyPrintOnFormatting
	        false, 
	        // prettyParseOnParsing
	        false, 
	        // valueType
	        'I', 
	        // resolutionType
	        's', 
	        // forceUTF8
	        false, 
	        // stripBOM
	        false, 
	        // treatAsCDATA
	        false, 
	        // isWFI
	        false
	    );

	    addAgentNameMapping(builder);
    }

    /**
     * The XML attribute Agent fills the property AgentName, because simplePropName sets the target
     * name.
     */
    private static void addAgentNameMapping(Builder builder) {
    	builder.addTextValueMapping(
	        // simplePropName
	        "AgentName", 
	        // nsURI
	        "", 
	        // xmlTag
	        "@Agent", 
	        // xmlPath
	        "Entries{}\\Entry{}\\@Agent{}", 
	        // stopElem
	        "Entry{}", 
	        // forceInclude
	        false, 
	        // decodingHandler
	        "", 
	        // prettyPrintOnFormatting
	        false, 
	        // prettyParseOnParsing
	        false, 
	        // valueType
	        'I', 
	        // resolutionType
	        's', 
	        // forceUTF8
	        false, 
	        // stripBOM
	        false, 
	        // treatAsCDATA
	        false, 
	        // isWFI
	        false
	    );

	    addCountMapping(builder);
    }

    /**
     * Count reads the ItemCount attribute, and it is the only 'N' mapping in the entry chain.
     */
    private static void addCountMapping(Builder builder) {
    	builder.addTextValueMapping(
	        // simplePropName
	        "Count", 
	        // nsURI
	        "", 
	        // xmlTag
	        "@ItemCount", 
	        // xmlPath
	        "Entries{}\\Entry{}\\@ItemCount{}", 
	        // stopElem
	        "Entry{}", 
	        // forceInclude
	        false, 
	        // decodingHandler
	        "", 
	        // prettyPrintOnFormatting
	        false, 
	        // prettyParseOnParsing
	        false, 
	        // valueType
	        'N', 
	        // resolutionType
	        's', 
	        // forceUTF8
	        false, 
	        // stripBOM
	        false, 
	        // treatAsCDATA
	        false, 
	        // isWFI
	        false
	    );

	    addQueueStatusMapping(builder);
    }

    /**
     * Ends the entry chain because it makes no further call. This property shares the name
     * QueueStatus with the root element mapping, but it lives in entryIndex, not rootIndex.
     */
    private static void addQueueStatusMapping(Builder builder) {
    	builder.addTextValueMapping(
	        // simplePropName
	        "QueueStatus", 
	        // nsURI
	        "", 
	        // xmlTag
	        "@Status", 
	        // xmlPath
	        "Entries{}\\Entry{}\\@Status{}", 
	        // stopElem
	        "Entry{}", 
	        // forceInclude
	        false, 
	        // decodingHandler
	        "", 
	        // prettyPrintOnFormatting
	        false, 
	        // prettyParseOnParsing
	        false, 
	        // valueType
	        'I', 
	        // resolutionType
	        's', 
	        // forceUTF8
	        false, 
	        // stripBOM
	        false, 
	        // treatAsCDATA
	        false, 
	        // isWFI
	        false
	    );

    }

    /**
     * Every wrapper built by perform() receives this same static collection.
     */
    private static final XmlIndexCollection rootIndex = createRootIndex();

    /**
     * Builds the root mappings Status, ClusterName and the Entry element mapping in that order,
     * then calls build().
     */
    private static XmlIndexCollection createRootIndex() {
        Builder builder = new Builder();

        addRootMappings(builder);

        XmlIndexCollection rootIndex = builder.build();

        return rootIndex;
    }

    private static void addRootMappings(Builder builder) {
    	addStatusMapping(builder);
    }

    /**
     * Root mappings use no Entries prefix and an empty stopElem, so Status is read from a
     * top-level Status element.
     */
    private static void addStatusMapping(Builder builder) {
    	builder.addTextValueMapping(
	        // simplePropName
	        "Status", 
	        // nsURI
	        "", 
	        // xmlTag
	        "Status", 
	        // xmlPath
	        "Status{}", 
	        // stopElem
	        "", 
	        // forceInclude
	        false, 
	        // decodingHandler
	        "", 
	        // prettyPrintOnFormatting
	        false, 
	        // prettyParseOnParsing
	        false, 
	        // valueType
	        'T', 
	        // resolutionType
	        's', 
	        // forceUTF8
	        false, 
	        // stripBOM
	        false, 
	        // treatAsCDATA
	        false, 
	        // isWFI
	        false
	    );

	    addClusterNameMapping(builder);
    }

    /**
     * Unlike its tag-to-property renames in the entry chain, the tag and property are both
     * ClusterName here.
     */
    private static void addClusterNameMapping(Builder builder) {
    	builder.addTextValueMapping(
	        // simplePropName
	        "ClusterName", 
	        // nsURI
	        "", 
	        // xmlTag
	        "ClusterName", 
	        // xmlPath
	        "ClusterName{}", 
	        // stopElem
	        "", 
	        // forceInclude
	        false, 
	        // decodingHandler
	        "", 
	        // prettyPrintOnFormatting
	        false, 
	        // prettyParseOnParsing
	        false, 
	        // valueType
	        'T', 
	        // resolutionType
	        's', 
	        // forceUTF8
	        false, 
	        // stripBOM
	        false, 
	        // treatAsCDATA
	        false, 
	        // isWFI
	        false
	    );

	    addQueueStatusElementMapping(builder);
    }

    /**
     * Attaches entryIndex to the Entries\Entry elements under the property QueueStatus with class
     * PegaAES-Data-QueueStatus. Here usePageList is false and no iterator tag is given.
     */
    private static void addQueueStatusElementMapping(Builder builder) {
    	builder.addElementMapping(
	        // simplePropName
	        "QueueStatus", 
	        // xmlTag
	        "Entry", 
	        // xmlIndex
	        entryIndex, 
	        // nsURI
	        "", 
	        // xmlPath
	        "Entries{}\\Entry{}", 
	        // stopElem
	        "Entry{}", 
	        // modelPropertyValueType
	        'L', 
	        // propertyClass
	        "PegaAES-Data-QueueStatus", 
	        // iteratorTag
	        null, 
	        // list
	        false, 
	        // usePageList
	        false
	    );

    }

    /**
     * Chooses the SAX map, builds a wrapper over rootIndex, sets the xmlString and the step page
     * class on it, and attaches it to the step page. Any exception is rethrown as a
     * PRRuntimeException.
     */
    public void perform()
    {
    	try {
	        ClipboardPage myStepPage     = (tools.getStepPage());
	        if (oLog.isDebugEnabled())
	          oLog.debug("executing current parse rule with 7.1 assembler");
	        
	        ParameterPage paramPage = tools.getParameterPage();
			Map saxOutputMap = null;	
			PRObjectWrapper wrapper = null;
			Element rootElement = null;
			
			// Taking this branch means the map must already sit in the source parameter as a
			// HashMap; any other type ends in the catch below.
			if (nodeConfiguredForElementSubstitution == null){
				//use the SAX output passed in the "source" parameter
				saxOutputMap = (HashMap)paramPage.<Object>getObject("source"); 	
		    }
			else { //parse the XML string with the 7.1 data model
				saxOutputMap = ParseXMLBase.parse71DataModel((String)paramPage.getString("xmlString"), elementSubstitutableSet, nodeConfiguredForElementSubstitution, paramPage);
			}
			 					
			// Requires a non-empty parentRuleContext for either context-aware constructor. For
			// example, with context "A" and elementSubstitutableRoot absent, the
			// three-argument-plus-element form at the else-if runs.
			if(paramPage.getString("parentRuleContext") != null && !paramPage.getString("parentRuleContext").equals("") && 
					paramPage.getString("isElementSubstitutable") != null && paramPage.getString("elementSubstitutableRoot") != null ){
				wrapper = new ParseXMLSAXRuleWrapper
				(saxOutputMap, rootIndex, tools.getParameterPage().getString("parentRuleContext")
				, tools.getParameterPage().getString("isElementSubstitutable"), tools.getParameterPage().getString("elementSubstitutableRoot"), rootElement);
			}
			else if(paramPage.getString("parentRuleContext") != null && !paramPage.getString("parentRuleContext").equals("")){
				wrapper = new ParseXMLSAXRuleWrapper
						(saxOutputMap, rootIndex, tools.getParameterPage().getString("parentRuleContext"), rootElement);
			}
			else{
				wrapper = new ParseXMLSAXRuleWrapper(saxOutputMap, rootIndex, rootElement);
			}
			
			((ParseXMLSAXRuleWrapper) wrapper).setInputSource(paramPage.getString("xmlString"));
			((ParseXMLSAXRuleWrapper) wrapper).setPageClassName(myStepPage.getClassName());
			
			// Attaching last means the page never holds a wrapper without its input source and
			// class name.
			myStepPage.attachJavaObject(wrapper);
	        
    	}catch(Exception ex){
    		// Appends the cause message directly, so a cause with message x produces "Parse XML
    		// runtime failed.x".
    		throw new PRRuntimeException("Parse XML runtime failed." + ex.getMessage());
    	}	
      
    }
    
    /**
     * Does nothing, like fuaDestroy below.
     */
    public void fuaInit()
    {
        // Override to initialise FUA
    }
    
    public void fuaDestroy()
    {
        // Override to destroy FUA
    }

    
    /**
     * The one rule key returned by getUsedRules, matching the dependency record below.
     */
    private static final String[] oDependencies =
		{
		
			"Rule-Parse-XML:LOGQUEUESTATUSVIEW!QUEUESTATUS",
		
		};
    

    public String[] getUsedRules()
    {
        return oDependencies;
    }
    
	/**
	 * Single dependency record; getDependentRuleInfos hands back this array itself.
	 */
	private static final DependentRuleInfo[] oDependentRuleInfos =
	{
	
		new DependentRuleInfo("LOGQUEUESTATUSVIEW!QUEUESTATUS", "Rule-Parse-XML", "PEGAAES-INTERFACE-LOGQUEUEINFO", false, "", "PegaAES", "09-01-01", "RULE-PARSE-XML PEGAAES-INTERFACE-LOGQUEUEINFO LOGQUEUESTATUSVIEW!QUEUESTATUS #20210617T022745.173 GMT", "!LOGQUEUESTATUSVIEW!QUEUESTATUS", true, false,"ABSOLUTE_ULTIMATE_STEP_PAGE",1253260567),
	
	};

	public DependentRuleInfo[] getDependentRuleInfos(){
	
		return oDependentRuleInfos;
	
	}
    
    
    /**
     * A fixed string, reachable without an instance because the method is static.
     */
    public static String getFUAContentHash()
    {
        return "21be2213edd82e9ec6735bead5178d4f";
    }
    
    /**
     * Same class as in the logger name and the dependency record.
     */
    public String getDefinitionAppliesToClass() {
      return "PegaAES-Interface-LogQueueInfo";
    }

    public String getAspect ()
    {
      return "Model";
    }
    
    public RuleTraceInfo getTraceInfoForUnqualifiedVersion(){
        return traceInfo;
    }
   
    /**
     * Returns a fresh array of rule set name and version on each call. traceInfo is a static
     * final, so it is set during class initialization before this can run.
     */
    public static String[] getRuleSetForUnqualifiedVersion(){
        return new String[] {traceInfo.getRuleSetName(), traceInfo.getRuleSetVersion()};
    }
    
    /**
     * Backs both trace accessors and does not change after class initialization.
     */
    private static final RuleTraceInfo traceInfo = new RuleTraceInfo("RULE-PARSE-XML PEGAAES-INTERFACE-LOGQUEUEINFO LOGQUEUESTATUSVIEW!QUEUESTATUS #20210617T022745.173 GMT", "PegaAES-Interface-LogQueueInfo LogQueueStatusView QueueStatus", "PegaAES", "09-01-01", "20210617T022745.173 GMT");
    
    
    
}
