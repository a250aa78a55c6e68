/*
 * Builds two XML-to-property index collections once, when the class loads. One covers the
 * top-level elements: Status, StartDateTime, Count, ClusterName and StopDateTime. The other,
 * nested inside it, covers the attributes of each Entry under Entries, which become pages of the
 * RuleUpdatesList list. When perform runs, it gets the SAX output map and wraps it with the
 * top-level index in a ParseXMLSAXRuleWrapper, picking the constructor by which context parameters
 * are set, then attaches the wrapper to the step page. The remaining methods return fixed rule
 * metadata: dependencies, class, aspect and trace info.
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

import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;

public class ra_model_ruleupdatesview_ruleupdates_5dd17ddc5254299526db0bff16cd22de extends AbstractFUASupport implements Activity, FUASupport {

  /**
   * Used in this class only to guard the single debug message in perform.
   */
  private static final LogHelper oLog = new LogHelper("Rule_Parse_XML.RuleUpdatesView.RuleUpdates.PegaAES_Interface_RuleUpdate.Model");



/**
 * Stores the same context in both inherited fields; perform reads only tools.
 */
public ra_model_ruleupdatesview_ruleupdates_5dd17ddc5254299526db0bff16cd22de(PegaAPI aContext) {
		tools = aContext;
		pega = aContext;
}

	//******************** Start predefined data ********************
  private static Set elementSubstitutableSet = null;

  /**
   * While this is null, perform takes the already-parsed map from the "source" parameter instead
   * of parsing "xmlString" itself; nothing in this class assigns it.
   */
  private static String nodeConfiguredForElementSubstitution = null;

  /**
   * Declared before index_1 so that static initialization fills it first; createSingleNodeindex_8
   * embeds it into index_1, and moving this line below index_1 would embed null.
   */
  private static final XmlIndexCollection index_8 = createindex_8();

  //Mappings for the attributes of each Entry element
  private static XmlIndexCollection createindex_8() {

  // The chain _9, _10 and so on through _16 adds one attribute mapping after another onto this
  // single builder before build is called.
  XmlIndex.Builder builder = new XmlIndex.Builder();
  createSingleNodeIndex_9(builder);
  return builder.build();
}

private static void createSingleNodeIndex_9(XmlIndex.Builder builder) {

  createSingleNodeindex_10(builder);
}

private static void createSingleNodeindex_10(XmlIndex.Builder builder){

// Maps the UpdateOperator attribute, found by its full Entries-to-Entry path and scoped to the
// Entry context, onto the property of the same name; the 'T' slot is shared by every plain text
// mapping here.
builder.addTextValueMapping("UpdateOperator", "", "@UpdateOperator", "Entries{}\\Entry{}\\@UpdateOperator{}", "Entry{}",false,"", false,false,'T','s',false,false,false,false);

createSingleNodeindex_11(builder);
}

private static void createSingleNodeindex_11(XmlIndex.Builder builder){

// The property name RulesetName and the attribute @RuleSetName differ in case, so both must be
// kept exactly as written.
builder.addTextValueMapping("RulesetName", "", "@RuleSetName", "Entries{}\\Entry{}\\@RuleSetName{}", "Entry{}",false,"", false,false,'T','s',false,false,false,false);

createSingleNodeindex_12(builder);
}

private static void createSingleNodeindex_12(XmlIndex.Builder builder){

builder.addTextValueMapping("ClassName", "", "@ClassName", "Entries{}\\Entry{}\\@ClassName{}", "Entry{}",false,"", false,false,'T','s',false,false,false,false);

createSingleNodeindex_13(builder);
}

private static void createSingleNodeindex_13(XmlIndex.Builder builder){

builder.addTextValueMapping("RuleType", "", "@RuleType", "Entries{}\\Entry{}\\@RuleType{}", "Entry{}",false,"", false,false,'T','s',false,false,false,false);

createSingleNodeindex_14(builder);
}

private static void createSingleNodeindex_14(XmlIndex.Builder builder){

// Uses 'M' in the type slot instead of 'T', as the StartDateTime and StopDateTime mappings also
// do.
builder.addTextValueMapping("UpdateDateTime", "", "@UpdateDateTime", "Entries{}\\Entry{}\\@UpdateDateTime{}", "Entry{}",false,"", false,false,'M','s',false,false,false,false);

createSingleNodeindex_15(builder);
}

private static void createSingleNodeindex_15(XmlIndex.Builder builder){

builder.addTextValueMapping("RuleName", "", "@RuleName", "Entries{}\\Entry{}\\@RuleName{}", "Entry{}",false,"", false,false,'T','s',false,false,false,false);

createSingleNodeindex_16(builder);
}

private static void createSingleNodeindex_16(XmlIndex.Builder builder){

// Last link in the chain, so the built index holds seven Entry attribute mappings.
builder.addTextValueMapping("RulesetVersion", "", "@RuleSetVersion", "Entries{}\\Entry{}\\@RuleSetVersion{}", "Entry{}",false,"", false,false,'T','s',false,false,false,false);
}

/**
 * Its builder references index_8, which is why this field follows it in the file.
 */
private static final XmlIndexCollection index_1 = createindex_1();

//Mappings for the top-level elements of the document
private static XmlIndexCollection createindex_1() {

XmlIndex.Builder builder = new XmlIndex.Builder();
createSingleNodeIndex_2(builder);
return builder.build();
}

private static void createSingleNodeIndex_2(XmlIndex.Builder builder) {

  createSingleNodeindex_3(builder);
}

private static void createSingleNodeindex_3(XmlIndex.Builder builder){

// Top-level mappings pass an empty context string, unlike the Entry ones; the Status element lands
// in pyStatusMessage.
builder.addTextValueMapping("pyStatusMessage", "", "Status", "Status{}", "",false,"", false,false,'T','s',false,false,false,false);

createSingleNodeindex_4(builder);
}

private static void createSingleNodeindex_4(XmlIndex.Builder builder){

builder.addTextValueMapping("StartDateTime", "", "StartDateTime", "StartDateTime{}", "",false,"", false,false,'M','s',false,false,false,false);

createSingleNodeindex_5(builder);
}

private static void createSingleNodeindex_5(XmlIndex.Builder builder){

// The Count element maps to the property Counter, and is the only mapping here with 'N' in the
// type slot.
builder.addTextValueMapping("Counter", "", "Count", "Count{}", "",false,"", false,false,'N','s',false,false,false,false);

createSingleNodeindex_6(builder);
}

private static void createSingleNodeindex_6(XmlIndex.Builder builder){

builder.addTextValueMapping("ClusterName", "", "ClusterName", "ClusterName{}", "",false,"", false,false,'T','s',false,false,false,false);

createSingleNodeindex_7(builder);
}

private static void createSingleNodeindex_7(XmlIndex.Builder builder){

builder.addTextValueMapping("StopDateTime", "", "StopDateTime", "StopDateTime{}", "",false,"", false,false,'M','s',false,false,false,false);

createSingleNodeindex_8(builder);
}

//Maps each Entry element to a page of the RuleUpdatesList page list
private static void createSingleNodeindex_8(XmlIndex.Builder builder){

// Turns each Entry under Entries into one 'L' list page of RuleUpdatesList in the given data
// class, filling it from index_8; this is the sixth and last top-level mapping.
builder.addElementMapping("RuleUpdatesList","Entry", index_8, "", "Entries{}\\Entry{}", "Entry{}", 'L', "PegaAES-Data-RuleUpdate", null, false, true);
}

//******************** End predefined data ********************

public void perform()
{
    //******************** Start protected implementation ********************
	try{
		// The step page receives the finished wrapper, and its class name is also handed to the
		// wrapper.
		ClipboardPage myStepPage = tools.getStepPage();		

		if(oLog.isDebugEnabled()){
			oLog.debug("executing current parse rule with 7.1 assembler");
		}
		ParameterPage paramPage = tools.getParameterPage();

		Map saxOutputMap = null;

		PRObjectWrapper wrapper = null;
	
		Element rootElement = null;
		
		// Both branches yield the map that the wrapper consumes; a "source" value that is not a
		// HashMap fails the cast and ends up in the catch below.
		if (nodeConfiguredForElementSubstitution == null) {    
			saxOutputMap = (java.util.HashMap) 
				paramPage.getObject("source");
		  } else {    
				saxOutputMap = ParseXMLBase.parse71DataModel(
					paramPage.getString("xmlString"), 
					elementSubstitutableSet, 
					nodeConfiguredForElementSubstitution, 
					paramPage);
			}

		// An empty parentRuleContext counts as absent, but the two substitution parameters are
		// tested only for null. For example, parentRuleContext "X" with elementSubstitutableRoot
		// null falls through to the two-context-argument form.
		if(paramPage.getString("parentRuleContext") != null && 
			!paramPage.getString("parentRuleContext").equals("") && 
			paramPage.getString("isElementSubstitutable") != null && 
			paramPage.getString("elementSubstitutableRoot") != null){			
			// Values are read again through tools.getParameterPage(), the same page already held
			// in paramPage.
			wrapper = new ParseXMLSAXRuleWrapper(saxOutputMap, 
					index_1,
					tools.getParameterPage().getString("parentRuleContext"), 
					tools.getParameterPage().getString("isElementSubstitutable"),
					tools.getParameterPage().getString("elementSubstitutableRoot"),
				    rootElement);
		}
		else if (paramPage.getString("parentRuleContext") != null && 
				!paramPage.getString("parentRuleContext").equals("")){
			wrapper = new ParseXMLSAXRuleWrapper(saxOutputMap, 
				index_1,
				tools.getParameterPage().getString("parentRuleContext"), 
				rootElement);
		}
		else {
			// Used when parentRuleContext is null or "", whatever the substitution parameters
			// hold.
			wrapper = new ParseXMLSAXRuleWrapper(saxOutputMap, 
				index_1,
				rootElement);
		}
		
		((ParseXMLSAXRuleWrapper) wrapper).setInputSource(paramPage.getString("xmlString"));


		((ParseXMLSAXRuleWrapper) wrapper).setPageClassName(myStepPage.getClassName());

		// perform sets no properties directly; its only output is this wrapper, which carries the
		// index, the map, the XML string and the class name.
		myStepPage.attachJavaObject(wrapper);

	}catch (Exception ex){
			  // Any failure in the steps above is rethrown with the original message appended to a
			  // fixed prefix.
			  throw new PRRuntimeException("Parse XML runtime failed." + ex.getMessage());
	}

    //******************** End protected implementation ********************
}

/**
 * Both lifecycle hooks do nothing; the only instance state is the context set in the constructor.
 */
public void fuaInit() {}

public void fuaDestroy() {}

/**
 * getUsedRules hands out this same array on every call.
 */
private static final String[] oDependencies = { "Rule-Parse-XML:RULEUPDATESVIEW!RULEUPDATES" };

public String[] getUsedRules() {
    return oDependencies;
}

//******************** Start dependency data ********************

	private static final DependentRuleInfo[] oDependentRuleInfos = new DependentRuleInfo[] { new DependentRuleInfo("RULEUPDATESVIEW!RULEUPDATES", "Rule-Parse-XML", "PEGAAES-INTERFACE-RULEUPDATE", false, "", "PegaAES", "09-01-01", "RULE-PARSE-XML PEGAAES-INTERFACE-RULEUPDATE RULEUPDATESVIEW!RULEUPDATES #20210617T022745.340 GMT", "!RULEUPDATESVIEW!RULEUPDATES", true, false, "ABSOLUTE_ULTIMATE_STEP_PAGE", 739275824) };

	/**
	 * Returns the shared one-element array describing the single dependent parse rule.
	 */
	public DependentRuleInfo[] getDependentRuleInfos() {
	    return oDependentRuleInfos;
	}

//******************** End dependency data ********************

public static String getFUAContentHash()
{
	// A constant returned unchanged; nothing in the class computes or checks it.
	return "fe4ddbcbeb3ab6a262979d4a27dfdb60";
}

		/**
		 * Fixed class name that the rule definition applies to.
		 */
		public String getDefinitionAppliesToClass()
	{
		return "PegaAES-Interface-RuleUpdate";
	}

	/**
	 * Fixed aspect name, matching the one in the logger name.
	 */
	public String getAspect()
	{
		return "Model";
	}

	public RuleTraceInfo getTraceInfoForUnqualifiedVersion()
	{
		return oTraceInfo_0;
	}


	/**
	 * Builds a new two-element array, ruleset name then version, from oTraceInfo_0 on each call.
	 */
	public static String[] getRuleSetForUnqualifiedVersion() {
	  return new String[] {oTraceInfo_0.getRuleSetName(), oTraceInfo_0.getRuleSetVersion()};
	}
  

//******************** Start trace info ********************
private static final RuleTraceInfo oTraceInfo_0
		= new RuleTraceInfo("RULE-PARSE-XML PEGAAES-INTERFACE-RULEUPDATE RULEUPDATESVIEW!RULEUPDATES #20210617T022745.340 GMT",
			"PegaAES-Interface-RuleUpdate RuleUpdatesView RuleUpdates",
			"PegaAES", "09-01-01", "20210617T022745.340 GMT");
  //******************** End trace info ********************
}
