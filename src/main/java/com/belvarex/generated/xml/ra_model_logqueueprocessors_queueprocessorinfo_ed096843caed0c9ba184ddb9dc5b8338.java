/*
 * Maps a parsed queue-processor XML reply onto the step page for the class
 * PegaAES-Interface-LogQueueProcessorInfo. Class initialization builds two XmlIndexCollection
 * objects. The entryIndex maps attributes of each Entries\Entry element to properties such as
 * NoOfBroken and QueueProcessorName. The rootIndex maps the top-level Status and Cluster elements
 * and nests entryIndex under LogQueueProcessorInfoList. perform() takes the SAX output map from
 * the parameter page, wraps it with rootIndex in a ParseXMLSAXRuleWrapper, and attaches the
 * wrapper to the step page, while the other methods return fixed rule metadata.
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

public class ra_model_logqueueprocessors_queueprocessorinfo_ed096843caed0c9ba184ddb9dc5b8338
		extends
			AbstractFUASupport
		implements
			Activity,
			FUASupport
{
	
	
	
	/** Logger for this parse rule. */
	private static final LogHelper oLog = new LogHelper("Rule_Parse_XML.LogQueueProcessors.QueueProcessorInfo.PegaAES_Interface_LogQueueProcessorInfo.Model");
	

	
	/**
	 * Stores the same context in both inherited fields, tools and pega. perform() reads the step
	 * and parameter pages through tools, so a null context there surfaces as the
	 * PRRuntimeException thrown by perform().
	 */
	public ra_model_logqueueprocessors_queueprocessorinfo_ed096843caed0c9ba184ddb9dc5b8338(PegaAPI context)
	{
		tools = context;
		pega = context;

	}
	/**
	 * These static fields decide how perform() gets its SAX map. While
	 * nodeConfiguredForElementSubstitution is null, the map comes from the source parameter.
	 * Otherwise the xmlString parameter is parsed with elementSubstitutableSet and this node name.
	 */
	private static Set elementSubstitutableSet = null;
	private static String nodeConfiguredForElementSubstitution = null;
	
	/**
	 * Must stay declared before rootIndex. Static initializers run in textual order, and
	 * addEntryElementMapping reads entryIndex while rootIndex is being built, so moving this below
	 * rootIndex would hand that mapping a null index.
	 */
	private static final XmlIndexCollection entryIndex = createEntryIndex();

    /**
     * Fills a fresh Builder through the mapping chain that starts at addEntryMappings, then calls
     * build(). It runs once, while the class is initialized.
     */
    private static XmlIndexCollection createEntryIndex() {
        Builder builder = new Builder();

        addEntryMappings(builder);

        XmlIndexCollection entryIndex = builder.build();
        return entryIndex;
    }

    /**
     * Only starts the chain. Each add...Mapping method registers one property and then calls the
     * next, so the order is NoOfBroken, NoOfScheduled, NoOfProcessedLastHr, QueueNodeType,
     * NoOfReadyToProcess, QueueProcessorState, QueueClass, QueueProcessorName.
     */
    private static void addEntryMappings(Builder builder) {
    	addNoOfBrokenMapping(builder);
    }

    /**
     * Maps the NumOfBrokenMessages attribute of each Entry to NoOfBroken. In the path every level
     * carries a {} suffix, and levels are separated by one backslash, written as a doubled
     * backslash in the Java literal. Every entry mapping passes the same Entry{} stop element.
     */
    private static void addNoOfBrokenMapping(Builder builder) {
    	builder.addTextValueMapping(
	        // simplePropName
	        "NoOfBroken", 
	        // nsURI
	        "", 
	        // xmlTag
	        "@NumOfBrokenMessages", 
	        // xmlPath
	        "Entries{}\\Entry{}\\@NumOfBrokenMessages{}", 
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

	    // Continues the chain, so removing this call would also drop every mapping registered
	    // after it, not just the next one.
	    addNoOfScheduledMapping(builder);
    }

    /**
     * Same settings as the NoOfBroken mapping: it reads NumOfScheduledMessages into NoOfScheduled
     * with value type 'N'.
     */
    private static void addNoOfScheduledMapping(Builder builder) {
    	builder.addTextValueMapping(
	        // simplePropName
	        "NoOfScheduled", 
	        // nsURI
	        "", 
	        // xmlTag
	        "@NumOfScheduledMessages", 
	        // xmlPath
	        "Entries{}\\Entry{}\\@NumOfScheduledMessages{}", 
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

	    addNoOfProcessedLastHrMapping(builder);
    }

    /**
     * Reads NumOfProcessedMessagesLastHour into NoOfProcessedLastHr. It is the third and last 'N'
     * mapping in this chain, and the five after it use 'T'.
     */
    private static void addNoOfProcessedLastHrMapping(Builder builder) {
    	builder.addTextValueMapping(
	        // simplePropName
	        "NoOfProcessedLastHr", 
	        // nsURI
	        "", 
	        // xmlTag
	        "@NumOfProcessedMessagesLastHour", 
	        // xmlPath
	        "Entries{}\\Entry{}\\@NumOfProcessedMessagesLastHour{}", 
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

	    addQueueNodeTypeMapping(builder);
    }

    /**
     * The XML attribute is NodeType but the property is QueueNodeType. The simplePropName
     * argument, not the tag, names the target.
     */
    private static void addQueueNodeTypeMapping(Builder builder) {
    	builder.addTextValueMapping(
	        // simplePropName
	        "QueueNodeType", 
	        // nsURI
	        "", 
	        // xmlTag
	        "@NodeType", 
	        // xmlPath
	        "Entries{}\\Entry{}\\@NodeType{}", 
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

	    addNoOfReadyToProcessMapping(builder);
    }

    /**
     * NoOfReadyToProcess reads the ReadyToProcess attribute with value type 'T', unlike the other
     * NoOf properties, which use 'N'.
     */
    private static void addNoOfReadyToProcessMapping(Builder builder) {
    	builder.addTextValueMapping(
	        // simplePropName
	        "NoOfReadyToProcess", 
	        // nsURI
	        "", 
	        // xmlTag
	        "@ReadyToProcess", 
	        // xmlPath
	        "Entries{}\\Entry{}\\@ReadyToProcess{}", 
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

	    addQueueProcessorStateMapping(builder);
    }

    private static void addQueueProcessorStateMapping(Builder builder) {
    	builder.addTextValueMapping(
	        // simplePropName
	        "QueueProcessorState", 
	        // nsURI
	        "", 
	        // xmlTag
	        "@QueueProcessorState", 
	        // xmlPath
	        "Entries{}\\Entry{}\\@QueueProcessorState{}", 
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

	    addQueueClassMapping(builder);
    }

    /**
     * QueueClass keeps the same tag and property name, with the same settings as the other 'T'
     * entry mappings.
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

	    addQueueProcessorNameMapping(builder);
    }

    /**
     * Last link of the entry chain because it calls no further method, so a new Entry property has
     * to be chained from here.
     */
    private static void addQueueProcessorNameMapping(Builder builder) {
    	builder.addTextValueMapping(
	        // simplePropName
	        "QueueProcessorName", 
	        // nsURI
	        "", 
	        // xmlTag
	        "@QueueProcessorName", 
	        // xmlPath
	        "Entries{}\\Entry{}\\@QueueProcessorName{}", 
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

    }

    /**
     * perform() passes this collection to every ParseXMLSAXRuleWrapper it builds, whichever
     * constructor is chosen.
     */
    private static final XmlIndexCollection rootIndex = createRootIndex();

    /**
     * Same build pattern as createEntryIndex, driving the root chain Status, then ClusterName,
     * then the Entry element mapping.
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
     * Root mappings use an empty stopElem and a path without the Entries prefix, so Status is read
     * from a top-level Status element.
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
     * Reads the element Cluster into the property ClusterName.
     */
    private static void addClusterNameMapping(Builder builder) {
    	builder.addTextValueMapping(
	        // simplePropName
	        "ClusterName", 
	        // nsURI
	        "", 
	        // xmlTag
	        "Cluster", 
	        // xmlPath
	        "Cluster{}", 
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

	    addEntryElementMapping(builder);
    }

    /**
     * Links the Entries\Entry elements to LogQueueProcessorInfoList with property class
     * PegaAES-Data-QueueProcessorInfo, and hands them entryIndex so the attribute mappings above
     * apply within each Entry. Here usePageList is true and no iterator tag is given.
     */
    private static void addEntryElementMapping(Builder builder) {
    	builder.addElementMapping(
	        // simplePropName
	        "LogQueueProcessorInfoList", 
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
	        "PegaAES-Data-QueueProcessorInfo", 
	        // iteratorTag
	        null, 
	        // list
	        false, 
	        // usePageList
	        true
	    );

    }

    /**
     * Picks the SAX map, wraps it with rootIndex, records the xmlString parameter and the step
     * page class on the wrapper, and attaches the wrapper to the step page. Any exception on the
     * way, including a ClassCastException when source is not a HashMap, leaves as a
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
			// Stays null and is passed unchanged to whichever wrapper constructor runs.
			Element rootElement = null;
			
			// On this path no XML is parsed here, so the map must already be in the source
			// parameter.
			if (nodeConfiguredForElementSubstitution == null){
				//use the SAX output passed in the "source" parameter
				saxOutputMap = (HashMap)paramPage.<Object>getObject("source"); 	
		    }
			else { //parse the XML string with the 7.1 data model
				saxOutputMap = ParseXMLBase.parse71DataModel((String)paramPage.getString("xmlString"), elementSubstitutableSet, nodeConfiguredForElementSubstitution, paramPage);
			}
			 					
			// Picks the widest constructor the parameters allow. With parentRuleContext "A" and
			// both substitution parameters set, the five-argument form runs. With "A" but
			// isElementSubstitutable absent, the context-only form runs. An empty or absent
			// parentRuleContext selects the basic form whatever the other two hold.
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
			
			// The input source and page class name are set before attaching, so whatever later
			// reads the wrapper from the page sees both.
			myStepPage.attachJavaObject(wrapper);
	        
    	}catch(Exception ex){
    		// The message is appended with no space: a cause whose message is x gives "Parse XML
    		// runtime failed.x", and a null message gives "Parse XML runtime failed.null".
    		throw new PRRuntimeException("Parse XML runtime failed." + ex.getMessage());
    	}	
      
    }
    
    /**
     * Empty lifecycle hooks; nothing is set up here or released in fuaDestroy.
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
     * Holds a single rule key, which getUsedRules returns as this same array.
     */
    private static final String[] oDependencies =
		{
		
			"Rule-Parse-XML:LOGQUEUEPROCESSORS!QUEUEPROCESSORINFO",
		
		};
    

    public String[] getUsedRules()
    {
        return oDependencies;
    }
    
	/**
	 * Describes the one parse rule this class depends on, using the same rule key as
	 * oDependencies. getDependentRuleInfos returns this array itself.
	 */
	private static final DependentRuleInfo[] oDependentRuleInfos =
	{
	
		new DependentRuleInfo("LOGQUEUEPROCESSORS!QUEUEPROCESSORINFO", "Rule-Parse-XML", "PEGAAES-INTERFACE-LOGQUEUEPROCESSORINFO", false, "", "PegaAES", "09-01-01", "RULE-PARSE-XML PEGAAES-INTERFACE-LOGQUEUEPROCESSORINFO LOGQUEUEPROCESSORS!QUEUEPROCESSORINFO #20210617T022745.188 GMT", "!LOGQUEUEPROCESSORS!QUEUEPROCESSORINFO", true, false,"ABSOLUTE_ULTIMATE_STEP_PAGE",1877239643),
	
	};

	public DependentRuleInfo[] getDependentRuleInfos(){
	
		return oDependentRuleInfos;
	
	}
    
    
    /**
     * Static, so the fixed string can be read without building an instance.
     */
    public static String getFUAContentHash()
    {
        return "99d097e27000f874b52f41eb29f8312a";
    }
    
    /**
     * Names the same class that appears in the logger name and in the dependency record.
     */
    public String getDefinitionAppliesToClass() {
      return "PegaAES-Interface-LogQueueProcessorInfo";
    }

    public String getAspect ()
    {
      return "Model";
    }
    
    public RuleTraceInfo getTraceInfoForUnqualifiedVersion(){
        return traceInfo;
    }
   
    /**
     * Builds a new two-element array, rule set name then version, from traceInfo on every call.
     * traceInfo is declared further down, but it is a static final set during class
     * initialization, so it is ready before any outside caller reaches this.
     */
    public static String[] getRuleSetForUnqualifiedVersion(){
        return new String[] {traceInfo.getRuleSetName(), traceInfo.getRuleSetVersion()};
    }
    
    /**
     * Shared by both trace accessors above, and fixed once the class is initialized.
     */
    private static final RuleTraceInfo traceInfo = new RuleTraceInfo("RULE-PARSE-XML PEGAAES-INTERFACE-LOGQUEUEPROCESSORINFO LOGQUEUEPROCESSORS!QUEUEPROCESSORINFO #20210617T022745.188 GMT", "PegaAES-Interface-LogQueueProcessorInfo LogQueueProcessors QueueProcessorInfo", "PegaAES", "09-01-01", "20210617T022745.188 GMT");
    
    
    
}
