/*
 * Parses an XML message about job schedulers by registering field mappings and handing them to a
 * SAX-based wrapper that is attached to the current step page. Two static index collections are
 * built when the class loads. The inner one maps seven attributes of each Entry element. The outer
 * one maps top-level Status and Cluster values and nests the inner index as a list of pages, one
 * per Entry. perform picks its input map from the parameter page, builds the wrapper with the
 * outer index and the parent-context parameters, and attaches it. The remaining methods return
 * fixed metadata about the rule.
 */
package com.belvarex.generated.xml;

public class ra_model_logjobschedulers_jsinfo_b22921dca7f4b0710e92c683fff36714 extends com.lanritec.belvarex.priv.AbstractFUASupport
		implements com.lanritec.belvarex.pub.runtime.Activity, 
		com.lanritec.belvarex.pub.runtime.FUASupport  {
	
	/**
	 * The logger is keyed by the dotted rule name, and perform writes to it only inside an
	 * isDebugEnabled check.
	 */
	private static final com.lanritec.belvarex.priv.LogHelper oLog =
			new com.lanritec.belvarex.priv.LogHelper(
			"Rule_Parse_XML.LogJobSchedulers.JSInfo.PegaAES_Interface_LogJobSchedulerInfo.Model");
			/**
			 * The same API object is stored in both inherited fields, and perform reads the step
			 * page and the parameter page through tools.
			 */
			public ra_model_logjobschedulers_jsinfo_b22921dca7f4b0710e92c683fff36714(
					com.lanritec.belvarex.priv.PegaAPI pegaApi) {
						tools = pegaApi;
						pega = pegaApi;
					}
				
	/**
	 * These shared static fields choose perform's input. When the node field is null, a ready map
	 * is read from the "source" parameter. Otherwise "xmlString" is parsed here using both fields.
	 */
	private static java.util.Set elementSubstitutableSet = null;
	private static String nodeConfiguredForElementSubstitution = null;
	
	/**
	 * This field must stay declared above index_1. Static initializers run in textual order, and
	 * createSingleNodeindex_5 passes index_5 into its element mapping, so moving this below would
	 * hand that mapping a null index.
	 */
	private static final com.lanritec.belvarex.priv.integration.xml.XmlIndexCollection index_5 = createindex_5();
	
	/**
	 * Helpers 6 to 13 form a chain in which each adds at most one mapping and then calls the next.
	 * The finished index therefore holds seven attribute mappings, from JobStatus through LastRun,
	 * in call order.
	 */
	private static com.lanritec.belvarex.priv.integration.xml.XmlIndexCollection createindex_5() {
	com.lanritec.belvarex.priv.integration.xml.XmlIndex.Builder builder = new com.lanritec.belvarex.priv.integration.xml.XmlIndex.Builder();
	createSingleNodeIndex_6(builder);
	return builder.build(); 
	}

	private static void createSingleNodeIndex_6(com.lanritec.belvarex.priv.integration.xml.XmlIndex.Builder builder)
	{
	createSingleNodeindex_7(builder);
	}

	private static void createSingleNodeindex_7(com.lanritec.belvarex.priv.integration.xml.XmlIndex.Builder builder)
	{builder.addTextValueMapping("JobStatus", "", "@JobStatus", "Entries{}\\Entry{}\\@JobStatus{}", 
		"Entry{}", false, "", false, false, 'T', 's', false, false, false, false);
	createSingleNodeindex_8(builder);
	}

	private static void createSingleNodeindex_8(com.lanritec.belvarex.priv.integration.xml.XmlIndex.Builder builder)
	{builder.addTextValueMapping("AverageDuration", "", "@AverageDuration", "Entries{}\\Entry{}\\@AverageDuration{}", 
		"Entry{}", false, "", false, false, 'R', 's', false, false, false, false);
	createSingleNodeindex_9(builder);
	}

	private static void createSingleNodeindex_9(com.lanritec.belvarex.priv.integration.xml.XmlIndex.Builder builder)
	{builder.addTextValueMapping("Executions", "", "@Executions", "Entries{}\\Entry{}\\@Executions{}", 
		"Entry{}", false, "", false, false, 'N', 's', false, false, false, false);
	createSingleNodeindex_10(builder);
	}

	private static void createSingleNodeindex_10(com.lanritec.belvarex.priv.integration.xml.XmlIndex.Builder builder)
	{builder.addTextValueMapping("JobName", "", "@JobName", "Entries{}\\Entry{}\\@JobName{}", 
		"Entry{}", false, "", false, false, 'T', 's', false, false, false, false);
	createSingleNodeindex_11(builder);
	}

	private static void createSingleNodeindex_11(com.lanritec.belvarex.priv.integration.xml.XmlIndex.Builder builder)
	{builder.addTextValueMapping("NextRun", "", "@NextRun", "Entries{}\\Entry{}\\@NextRun{}", 
		"Entry{}", false, "", false, false, 'M', 's', false, false, false, false);
	createSingleNodeindex_12(builder);
	}

	private static void createSingleNodeindex_12(com.lanritec.belvarex.priv.integration.xml.XmlIndex.Builder builder)
	{builder.addTextValueMapping("Success", "", "@Success", "Entries{}\\Entry{}\\@Success{}", 
		"Entry{}", false, "", false, false, 'T', 's', false, false, false, false);
	createSingleNodeindex_13(builder);
	}

	/**
	 * This helper ends the chain, so a new entry attribute needs another helper called from here.
	 */
	private static void createSingleNodeindex_13(com.lanritec.belvarex.priv.integration.xml.XmlIndex.Builder builder)
	{builder.addTextValueMapping("LastRun", "", "@LastRun", "Entries{}\\Entry{}\\@LastRun{}", 
		"Entry{}", false, "", false, false, 'M', 's', false, false, false, false);
	}

    
    
	
	/**
	 * This is the top-level index, and every wrapper built in perform receives this one
	 * collection.
	 */
	private static final com.lanritec.belvarex.priv.integration.xml.XmlIndexCollection index_1 = createindex_1();
	
	/**
	* Use the FUA library to create the collection for the parse mappings.
	*/
	private static com.lanritec.belvarex.priv.integration.xml.XmlIndexCollection createindex_1() {
	com.lanritec.belvarex.priv.integration.xml.XmlIndex.Builder builder = new com.lanritec.belvarex.priv.integration.xml.XmlIndex.Builder();
	createSingleNodeIndex_2(builder);
	return builder.build(); 
	}

	/**
	* Use the FUA library to create each top level single node parse mapping.
	*/
	private static void createSingleNodeIndex_2(com.lanritec.belvarex.priv.integration.xml.XmlIndex.Builder builder)
	{
	// Status and ClusterName have an empty context path, so they are set on the step page itself,
	// not on a per-entry page.
	createSingleNodeindex_3(builder);
	}

	/**
	* Use the FUA library to create each single node parse mapping element at the index level.
	*/
	private static void createSingleNodeindex_3(com.lanritec.belvarex.priv.integration.xml.XmlIndex.Builder builder)
	{builder.addTextValueMapping("Status", "", "Status", "Status{}", 
		"", false, "", false, false, 'T', 's', false, false, false, false);
	createSingleNodeindex_4(builder);
	}

	/**
	* Use the FUA library to create each single node parse mapping element at the index level.
	*/
	private static void createSingleNodeindex_4(com.lanritec.belvarex.priv.integration.xml.XmlIndex.Builder builder)
	{builder.addTextValueMapping("ClusterName", "", "Cluster", "Cluster{}", 
		"", false, "", false, false, 'T', 's', false, false, false, false);
	// This last top-level mapping is a list ('L') element mapping with no further helper after it.
	// Each Entries\Entry element becomes one page of the named data class, and that page is filled
	// through index_5.
	createSingleNodeindex_5(builder);
	}

	/**
	* Use the FUA library to create each single node parse mapping element at the index level.
	*/
	private static void createSingleNodeindex_5(com.lanritec.belvarex.priv.integration.xml.XmlIndex.Builder builder)
	{builder.addElementMapping("LogJobSchedulerInfoList", "Entry", index_5, "", 
		"Entries{}\\Entry{}", "Entry{}", 'L', "PegaAES-Data-JobSchedulerInfo", 
		null, false, true);
	}

	
    
	/**
	* 
	* Builds a SAX parse wrapper over the source and attaches it to the step page.
	*/
	public void perform() {
	try {
	// The step page both receives the wrapper and supplies the class name the wrapper is given.
	com.lanritec.belvarex.pub.clipboard.ClipboardPage myStepPage = tools.getStepPage();
	if (oLog.isDebugEnabled()) {
	oLog.debug("executing current parse rule with 7.1 assembler");
	}
	
	
	com.lanritec.belvarex.pub.runtime.ParameterPage paramPage = tools.getParameterPage();
	
	java.util.Map saxOutputMap = null;
	com.lanritec.belvarex.pub.clipboard.PRObjectWrapper wrapper = null;
		
	org.w3c.dom.Element rootElement = null;
	

	// With the node field null, the "source" parameter must hold a HashMap. Any other type throws
	// ClassCastException, which the catch below rethrows.
	if (nodeConfiguredForElementSubstitution == null) {
		saxOutputMap = (java.util.HashMap) paramPage.getObject("source");
	}
	else {
		saxOutputMap = com.lanritec.belvarex.priv.integration.xml.ParseXMLBase.parse71DataModel(paramPage.getString("xmlString"), 
	               elementSubstitutableSet, nodeConfiguredForElementSubstitution, paramPage);
	}
	
	// The constructor depends on the parameters. If parentRuleContext is "X" and both substitution
	// parameters are non-null, the six-argument form is used. If parentRuleContext is "X" but
	// elementSubstitutableRoot is null, the four-argument form is used. If parentRuleContext is
	// null or "", the three-argument form is used regardless of the other two parameters.
	if (paramPage.getString("parentRuleContext") != null && !paramPage.getString("parentRuleContext").equals("")
		&& paramPage.getString("isElementSubstitutable") != null 
		&& paramPage.getString("elementSubstitutableRoot") != null) {
	wrapper = new com.lanritec.belvarex.priv.integration.xml.ParseXMLSAXRuleWrapper(saxOutputMap, index_1, tools.getParameterPage().getString("parentRuleContext"), tools.getParameterPage().getString("isElementSubstitutable"), tools.getParameterPage().getString("elementSubstitutableRoot"), rootElement);
	}
	else if (paramPage.getString("parentRuleContext") != null && !paramPage.getString("parentRuleContext").equals("")) {
		wrapper = new com.lanritec.belvarex.priv.integration.xml.ParseXMLSAXRuleWrapper(saxOutputMap, index_1, tools.getParameterPage().getString("parentRuleContext"), rootElement);
	}
	else {
		wrapper = new com.lanritec.belvarex.priv.integration.xml.ParseXMLSAXRuleWrapper(saxOutputMap, index_1, rootElement);
	}
	
	((com.lanritec.belvarex.priv.integration.xml.ParseXMLSAXRuleWrapper) wrapper).setInputSource(paramPage.getString("xmlString"));

	((com.lanritec.belvarex.priv.integration.xml.ParseXMLSAXRuleWrapper) wrapper).setPageClassName(myStepPage.getClassName());   
		
	// Attaching is perform's only effect on the page. Before attaching, the wrapper was given the
	// raw xmlString and the step page's class name, so whatever later reads the attached object
	// has both.
	myStepPage.attachJavaObject(wrapper);

	
	} catch (Exception e) {
	// Any failure in the block surfaces as this runtime exception, whose message is the fixed text
	// followed directly by the original exception's message.
	throw new com.lanritec.belvarex.pub.PRRuntimeException("Parse XML runtime failed." + e.getMessage());
	}
	
	
	
	
	}

 	
 	/**
 	 * Both lifecycle hooks are empty because this class keeps no per-instance state beyond the API
 	 * references set in the constructor.
 	 */
 	public void fuaInit() {
 	
 	
 	
 	}
 	
 	public void fuaDestroy() {
 	
 	
 	
 	}
 	 
 	/**
 	 * The single dependency string names this same parse rule, and getUsedRules returns this
 	 * shared static array itself on every call.
 	 */
 	private static final String[] oDependencies = {
		"Rule-Parse-XML:LOGJOBSCHEDULERS!JSINFO",
	};
	
	public String[] getUsedRules() {
		return oDependencies;
	}
	
	 /**
	  * The single dependency record describes the same rule, and getDependentRuleInfos returns
	  * this static array as it is.
	  */
	 private static final com.lanritec.belvarex.priv.generator.DependentRuleInfo[] oDependentRuleInfos =
	 {
		 new com.lanritec.belvarex.priv.generator.DependentRuleInfo(
		 "LOGJOBSCHEDULERS!JSINFO",
		 "Rule-Parse-XML",
		 "PEGAAES-INTERFACE-LOGJOBSCHEDULERINFO",
		 false,
		 "",
		 "PegaAES",
		 "09-01-01",
		 "RULE-PARSE-XML PEGAAES-INTERFACE-LOGJOBSCHEDULERINFO LOGJOBSCHEDULERS!JSINFO #20210617T022745.109 GMT",
		 "!LOGJOBSCHEDULERS!JSINFO",
		 true,
		 false,
		 "ABSOLUTE_ULTIMATE_STEP_PAGE",
		 1276378640),
	};
	
	public com.lanritec.belvarex.priv.generator.DependentRuleInfo[] getDependentRuleInfos() {
		return oDependentRuleInfos;
	}
	
	/**
	 * The method is static and returns a fixed string without computing anything.
	 */
	public static String getFUAContentHash() { 
		return "d215fc1f569253851006dfd994f6a3b5";
	}

	/**
	 * Both the applies-to class name and the aspect are returned as constants.
	 */
	public String getDefinitionAppliesToClass(){
	return "PegaAES-Interface-LogJobSchedulerInfo"; 
	}
	public String getAspect(){
	return "Model"; 
	}
	
	private static final com.lanritec.belvarex.priv.tracer.RuleTraceInfo oTraceInfo_0 = 
	new com.lanritec.belvarex.priv.tracer.RuleTraceInfo(
	 "RULE-PARSE-XML PEGAAES-INTERFACE-LOGJOBSCHEDULERINFO LOGJOBSCHEDULERS!JSINFO #20210617T022745.109 GMT",
	 "PegaAES-Interface-LogJobSchedulerInfo LogJobSchedulers JSInfo","PegaAES","09-01-01","20210617T022745.109 GMT");
	public com.lanritec.belvarex.priv.tracer.RuleTraceInfo getTraceInfoForUnqualifiedVersion(){
	return oTraceInfo_0; }
	/**
	 * The method builds a new two-element array on each call, holding the rule-set name and the
	 * rule-set version taken from oTraceInfo_0.
	 */
	public static String[] getRuleSetForUnqualifiedVersion(){
	 return new String[]{oTraceInfo_0.getRuleSetName(),oTraceInfo_0.getRuleSetVersion()}; }
	 
	}
