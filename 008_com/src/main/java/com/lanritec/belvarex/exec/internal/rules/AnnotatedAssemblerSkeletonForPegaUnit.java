/*
 * Emits the Java source of a generated unit-test class from the test case or suite page held in
 * testCaseRuleXML, appending text through addCode. Most generate methods wrap a private support
 * method between focusOnSupport and restoreFocus, then append a call to it. The order of the
 * generate calls therefore sets the run order of the emitted test. generateSetupHandler should run
 * before generateCleanup and generateRunRUTAndCaptureStats, because it sets
 * IS_AUTOMATIC_CLEANUP_ENABLED and, through the simulation generators, the two simulation cleanup
 * flags those methods read. Page text placed in a string literal goes through toJavaStringContent,
 * and parameter and key values are either quoted or translated as expressions by the
 * FirstUseAssembler.
 */
package com.lanritec.belvarex.exec.internal.rules;

import com.lanritec.belvarex.generation.external.assembly.translator.GeneratedCode;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.CodeGenerator;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.regex.Pattern;

/**
 * Adds generators for setup, cleanup, timing, simulation and parameter code to
 * AnnotatedAssemblerSkeleton, all driven by the test page in testCaseRuleXML.
 */
public class AnnotatedAssemblerSkeletonForPegaUnit extends AnnotatedAssemblerSkeleton {
	private static final String VERSION = ModuleVersion.register("$Id: AnnotatedAssemblerSkeleton.java 90774 2014-05-26 06:19:19Z builder $");
	protected static final LogHelper oLog = new LogHelper(AnnotatedAssemblerSkeletonForPegaUnit.class);
	protected static final String PRIVATE_VOID_FN_DEF = " private void ";

	/**
	 * Test case or suite page every generator reads. It is null until assigned and is dereferenced
	 * without checks, so it must be set before any generate method runs.
	 */
	protected ClipboardPage testCaseRuleXML = null;
	protected static final String APPLIES_TO_CLASS_FN = "getDefinitionAppliesToClass()";
	protected static final String RULE_NAME = "pyRuleName";
	protected static final String RULE_TYPE = "pyRuleType";
	protected static final String PAGELIST_SIMULATION = "pySimulation";

	/**
	 * Property paths on testCaseRuleXML that describe the rule under test: its name, instance
	 * name, page context mode, class, type and parameters.
	 */
	protected static final String RUT_RULENAME = ".pyRuleUnderTest.pyDetails.pyRuleUnderTestName";
	protected static final String RUT_RULEINSNAME = ".pyRuleUnderTest.pyDetails.pyRuleUnderTestInsName";
	protected static final String RUT_PAGECONTEXTMODE = ".pyRuleUnderTest.pyDetails.pyPageContextMode";
	protected static final String RUT_RULECLASS = ".pyRuleUnderTest.pyDetails.pyRuleUnderTestObjClass";
	protected static final String RUT_RULETYPE_DP = "Rule-Declare-Pages";
	protected static final String RUT_RULETYPE_FLOW = "Rule-Obj-Flow";
	protected static final String RUT_RULETYPE_CASETYPE = "Rule-Obj-CaseType";
	protected static final String RUT_RULETYPE_DT = "Rule-Obj-Model";
	protected static final String RUT_RULETYPE = ".pyRuleUnderTest.pyDetails.pyRuleUnderTestType";
	protected static final String RUT_RULETYPE_STRATEGY = "Rule-Decision-Strategy";
	protected static final String PARAMS_PROP = "pyParametersDetails";
	protected static final String PARAMS_NAME_PROP = "pyParametersParamName"; 
	protected static final String PARAMS_VALUE_PROP = "pyParametersParamValue";
	protected static final String RUT_PARAMS = ".pyRuleUnderTest.pyParameters";
	protected static final String GLOBAL_PARAMETER_PAGE = "globalParamPage";
	/**
	 * Page created in the rule under test's class during setup for most rule types, and removed
	 * again in the emitted cleanup.
	 */
	public static final String RUT_DEFAULT_PRIMARY_PAGE_FOR_EXECUTION = "RunRecordPrimaryPage";
	public static final String DEFAULT_PRIMARY_PAGE_FOR_FLOWTC= "pyWorkPage"; // work page used for flow and case type tests
	protected static final String DOUBLE_QUOTE_ESCAPE_IN_ASSEMBLER_CODE = "\\\\\"";
	/**
	 * Same assembler given to the superclass, kept here for translateExpression calls.
	 */
	protected FirstUseAssembler mFua;
	protected static final String EXPECTEDELAPSED_TIME_PROP = "pyElapsedTimeForAutomatedTest";
	protected static final String FAIL_TEST_BASEDON_RUNTIME = "pyFailTestBasedonRuntime";
	protected static final String RULETESTSUITECLASS = "Rule-Test-Suite";
	/**
	 * Matches "-12" and "7", but not "3.5", "+5" or an empty string.
	 */
	protected static final Pattern NUMERICPATTERMATCHER = Pattern.compile("-?[0-9]+"); // Pattern to check numeric value.

	/**
	 * Setup task types that get a generated extra keys method. They are compared
	 * case-insensitively.
	 */
	protected static final String CREATE_DATA_OBJECT = "Create-Data-Object";
	protected static final String LOAD_OBJECT = "Load-Object";
	protected static final String CREATE_WORK_OBJECT = "Create-Work-Object";
	/**
	 * Setup type strings passed as the last runSetupHandler argument. getSetUpType picks between
	 * them.
	 */
	protected static final String PRE_RUT_RUN = "PreRUTRun";
	protected static final String POST_RUT_RUN = "PostRUTRun";

	protected static final String SETUP_METHOD_NAME = "setup";
	protected static final String POST_RULERUN_SETUP_METHOD_NAME = "postRuleRunSetup";
	protected static final String CLEAN_UP_TEST_DATA = "pyCleanUpTestData";
	protected static final String TESTCASE_CLASS = "Rule-Test-Unit-Case";
	/**
	 * Static, so the value written by generateSetupHandler is shared by every instance.
	 */
	protected static String CLASSTYPE = null;
	protected static String OBJCLASS_TYPE = "pxObjClass";
	/**
	 * Set from pyCleanUpTestData in generateSetupHandler. Before that it is false, so generators
	 * run earlier emit no DB tracking or object removal.
	 */
	protected boolean IS_AUTOMATIC_CLEANUP_ENABLED = false;
	/**
	 * Set while generating simulation methods when an entry's method is not None, and never reset
	 * here. generateRunRUTAndCaptureStats reads it to emit cleanUpGeneralSimulationData.
	 */
	private boolean IS_CLEANUP_REQUIRED_GENERAL_SIMULATIONDATA = false;
	/**
	 * Set when a connector simulation entry is emitted. generateRunRUTAndCaptureStats reads it to
	 * emit cleanUpIntegrationSimulationData.
	 */
	private boolean IS_CLEANUP_REQUIRED_INTEGRATION_SIMULATIONDATA = false;
	protected static final String TESTCASE_INSKEY = "pzCurrentTestCaseInsKey";
	protected static final String CLEANUP_ENABLED = "pzIsAutoCleanUpEnabled";

	/**
	 * Stores the assembler in mFua as well as passing it up, so the expression translation below
	 * can reach it.
	 */
	public AnnotatedAssemblerSkeletonForPegaUnit(FirstUseAssembler aFUA) {
		super(aFUA);
		mFua = aFUA;
	}

	/**
	 * Emits setup() from the pySetup list; only this method gets saved-page loading, DB tracking
	 * start and simulations.
	 */
	protected void generateSetup(){
		generateSetupHandler(SETUP_METHOD_NAME,"pySetup");
	}

	/**
	 * Emits postRuleRunSetup() from pyPostRuleRunActions with the same handler, which skips the
	 * setup-only steps for this name.
	 */
	protected void generatePostRuleRunSetup(){
		generateSetupHandler(POST_RULERUN_SETUP_METHOD_NAME,"pyPostRuleRunActions");
	}


	/**
	 * Generate assembler code for the user given set up actions.
	 * @param methodName Name of the set-up method.
	 * @param setUpProperty Set up property.
	 */
	protected void generateCodeForUserGivenSetUpActions(String methodName, String setUpProperty) {
		ClipboardProperty testCaseSetup = testCaseRuleXML.getProperty(setUpProperty);
		// PreRUTRun unless methodName is postRuleRunSetup.
		String setupType = getSetUpType(methodName);
		Iterator<ClipboardProperty> testCaseSetupIter = testCaseSetup.iterator();
		int noOfSetUpPages = 0;

		// Show information to user if some clipboard pages are available for setup.
		if(testCaseSetupIter.hasNext()) {
			// The start log line is emitted only when the list has at least one entry. The branch
			// picks pre-run or post-run wording.
			if(SETUP_METHOD_NAME.equals(methodName)) {
				addCode("oLog.debug(\"Pre-run setup : Additional clipboard actions executing...\");");
			} else {
				addCode("oLog.debug(\"Post-run setup execution starting...\");");
			}
		}

		while(testCaseSetupIter.hasNext()) {
			ClipboardProperty setUpPage = null;
			// 1-based and counting every page, so it serves as the step number in both the call
			// and the extra keys method name.
			noOfSetUpPages++;
			setUpPage = testCaseSetupIter.next();

			ClipboardProperty paramPage = setUpPage.getProperty(PARAMS_PROP);
			// Parameter code is emitted before the call, so the step's values sit on the global
			// parameter page when runSetupHandler executes.
			addParameterPageToGenCode(paramPage);

			String setUpTaskType = setUpPage.getProperty(RULE_TYPE).getStringValue();
			StringBuilder setupcallStatement = new StringBuilder();

			// Builds, for example,
			// runSetupHandler("Load-Object","MyClass","MyRule","1",setup_extraKeys_1(),"PreRUTRun");
			setupcallStatement.append("runSetupHandler(");
			setupcallStatement.append("\"").append(toJavaStringContent(setUpPage.getProperty(RULE_TYPE).getStringValue())).append("\",");
			// An empty rule-under-test class falls back to the generated call
			// getDefinitionAppliesToClass() in place of a quoted literal.
			String rutClass = testCaseRuleXML.getProperty(RUT_RULECLASS).getStringValue();
			if(!"".equals(rutClass)) {
				setupcallStatement.append("\"").append(toJavaStringContent(rutClass)).append("\",");
			} else {
				setupcallStatement.append(APPLIES_TO_CLASS_FN).append(",");
			}
			setupcallStatement.append("\"").append(toJavaStringContent(setUpPage.getProperty(RULE_NAME).getStringValue())).append("\",");
			setupcallStatement.append("\"").append(noOfSetUpPages).append("\",");
			// Only the three DB task types get an extra keys method, whose returned name plus "()"
			// becomes the argument. Every other task passes null.
			if(setUpTaskType != null && (setUpTaskType.equalsIgnoreCase(CREATE_DATA_OBJECT) ||
					setUpTaskType.equalsIgnoreCase(LOAD_OBJECT) || setUpTaskType.equalsIgnoreCase(CREATE_WORK_OBJECT))) {
				setupcallStatement.append(generateExtraKeysForDBOps(methodName, setUpTaskType, setUpPage, noOfSetUpPages) + "()");
			} else {
				setupcallStatement.append("null");
			}
			setupcallStatement.append(",");
			setupcallStatement.append("\"" + setupType + "\"");
			setupcallStatement.append(");");
			addCode(setupcallStatement.toString());
		}
	}

	/**
	 * Returns PostRUTRun only for the post-rule-run method name; any other name, including null,
	 * gives PreRUTRun.
	 */
	private String getSetUpType(String methodName) {
		String setupType = PRE_RUT_RUN;
		if(methodName != null && methodName.equals(POST_RULERUN_SETUP_METHOD_NAME)) {
			setupType = POST_RUT_RUN;
		}
		return setupType;
	}


	/**
	 * Generates the set-up or post-rule run set-up handler code.
	 * @param methodName Name of the set-up method.
	 * @param setUpProperty Set-up property containing the list of set-up pages.
	 */
	protected void generateSetupHandler(String methodName,String setUpProperty){
		// These writes make later generators depend on this method having run. CLASSTYPE is static
		// and so shared.
		IS_AUTOMATIC_CLEANUP_ENABLED = testCaseRuleXML.getBoolean(CLEAN_UP_TEST_DATA);
		CLASSTYPE = testCaseRuleXML.getString(OBJCLASS_TYPE);

		String setupMethodName = methodName + "()";
		boolean isRefactoringForSetupRulesRequired;
		focusOnSupport();
		addCode("\n/* perform setup related activities12 */\n");
		addCode(PRIVATE_VOID_FN_DEF + setupMethodName + "{");

		addCode("String methodName = \"" + methodName + "\";");
		// The emitted try wraps all setup work. Its catch, emitted near the end, hands any
		// exception to handleSetupExceptions with the method name.
		addCode("try{");
		String strRuleType = testCaseRuleXML.getString(RUT_RULETYPE);

		// The primary page for set-up rules is only created when refactoring is required.
		isRefactoringForSetupRulesRequired = TESTCASE_CLASS.equals(testCaseRuleXML.getString(OBJCLASS_TYPE)) &&
				!strRuleType.equals(RUT_RULETYPE_DP) && !strRuleType.equals(RUT_RULETYPE_STRATEGY) && 
				!strRuleType.equals(RUT_RULETYPE_FLOW) && !strRuleType.equals(RUT_RULETYPE_CASETYPE);
		// Only test cases, not suites, whose rule under test is not a data page, strategy, flow or
		// case type get this page. In that case setup creates RunRecordPrimaryPage in the rule
		// under test's class and names it on the global parameter page for setup rules.
		if( (methodName.equals(SETUP_METHOD_NAME)) && isRefactoringForSetupRulesRequired)  {
			addCode(GLOBAL_PARAMETER_PAGE + ".putParamValue(\"pzPrimaryPageNameForSetUpRules\",\""+ RUT_DEFAULT_PRIMARY_PAGE_FOR_EXECUTION + "\");");
			addCode("tools.createPage(\"" + toJavaStringContent(testCaseRuleXML.getProperty(RUT_RULECLASS).getStringValue()) + "\", \"" + RUT_DEFAULT_PRIMARY_PAGE_FOR_EXECUTION + "\");");
		}

		// loading the setup pages only when we run the setup method
		if(methodName.equals(SETUP_METHOD_NAME)) {
			// Saved pages are loaded only in setup, and only when pySetupPages has entries.
			ClipboardProperty setupPagesSize = testCaseRuleXML.getProperty("pySetupPages");
			if(setupPagesSize != null && setupPagesSize.size() > 0) {
				/* Loading saved setup pages from testcase here */
				addCode("\n/* Doing actual loading of saved setup pages, this method uses the pzInsKey of test case/suite to load the setup pages */\n");
				addCode("oLog.debug(\"Pre-run setup : Setup pages loading...\");");
				addCode("loadSavedClipboardPages();");
			}
		}

		// Tracking starts before the user actions are emitted, so they run while it is on. For
		// suites it stops at the end of setup; otherwise the stop is emitted in
		// runRUTAndCaptureStats.
		if(IS_AUTOMATIC_CLEANUP_ENABLED) {
			if(methodName.equals(SETUP_METHOD_NAME)) {
				addCode("startTrackingDBOperations();");
			}
		}

		// adding the code for user selected setup actions
		generateCodeForUserGivenSetUpActions(methodName, setUpProperty);

		ClipboardProperty testCaseSetup = testCaseRuleXML.getProperty(setUpProperty);
		if(SETUP_METHOD_NAME.equals(methodName)) {
			ClipboardProperty setupPagesSize = testCaseRuleXML.getProperty("pySetupPages");
			// The completion log mirrors the start conditions: saved pages or at least one setup
			// entry for setup, and at least one entry for post-run.
			if((setupPagesSize != null && setupPagesSize.size() > 0) || testCaseSetup.iterator().hasNext()) {
				addCode("oLog.debug(\"Pre-run setup execution completed.\");");
			}
		} else {
			if(testCaseSetup.iterator().hasNext()) {
				addCode("oLog.debug(\"Post-run setup execution completed.\");");
			}
		}

		if(RULETESTSUITECLASS.equals(testCaseRuleXML.getString(OBJCLASS_TYPE))){
			if(IS_AUTOMATIC_CLEANUP_ENABLED){
				if(methodName.equals(SETUP_METHOD_NAME)){
					addCode("stopTrackingDBOperations();");
				}
			}
		}

		// Simulations are emitted only for test cases and only in setup, inside a generated guard
		// that skips them when setup has already failed.
		if(!RULETESTSUITECLASS.equals(testCaseRuleXML.getString(OBJCLASS_TYPE))){
			if(SETUP_METHOD_NAME.equals(methodName)) {
				addCode("if(!isSetupFailed()){");
				generateSimulationMethods();
				addCode("}");
			}
		}

		addCode("}catch(Exception ex){");
		addCode("handleSetupExceptions(ex, methodName);");
		addCode("}");

		addCode("}");
		restoreFocus();
		// After focus is restored, the call to the new method is appended.
		addCode(setupMethodName + ";");
	}

	/**
	 * Generates the supporting clean up method which handles all teardown actions that should be run for test cases.
	 */
	protected void generateCleanup(){
		String strRuleType = testCaseRuleXML.getString(RUT_RULETYPE);
		String cleanupMethodName = "cleanup()"; 
		// An empty rule type makes this false, so no page removal is emitted for it below.
		boolean isRutANonDeclarePage = !"".equals(strRuleType) && 
				!strRuleType.equals(RUT_RULETYPE_DP); //Cleanup is not required for Rule-Declare-Pages.

		focusOnSupport();
		addCode("\n/*perform cleanup related activities*/\n");
		addCode(PRIVATE_VOID_FN_DEF + cleanupMethodName + "{");
		ClipboardProperty testCaseSetup = testCaseRuleXML.getProperty("pySetup");
		int noOfCleanUpDPPages = 0;
		int noOfCleanUpDTPages = 0;
		boolean isLogAdded = false;
		// With automatic cleanup the start log is emitted at once; otherwise the first pyCleanup
		// entry emits it.
		if(IS_AUTOMATIC_CLEANUP_ENABLED) {
			addCode("oLog.debug(\"Cleanup execution starting...\");");
			isLogAdded = true;
		}
		//Generate cleanup code for data page.
		for (int i = testCaseSetup.size(); i >= 1; i--) {
			ClipboardPage setUpPage = testCaseSetup.getPageValue(i);
			if(RUT_RULETYPE_DP.equals(setUpPage.getString(RULE_TYPE))) {
				noOfCleanUpDPPages++;
				addParameterPageToGenCode(setUpPage.getProperty(PARAMS_PROP));
				StringBuilder cleanupDPStatement = new StringBuilder();
				cleanupDPStatement.append("runCleanupNew(");
				cleanupDPStatement.append("\"").append(toJavaStringContent(setUpPage.getString(RULE_TYPE))).append("\",");
				// Data page cleanups always pass getDefinitionAppliesToClass(), while pyCleanup
				// entries below use the rule-under-test class when it is non-empty.
				cleanupDPStatement.append(APPLIES_TO_CLASS_FN).append(",");
				cleanupDPStatement.append("\"").append(toJavaStringContent(setUpPage.getString(RULE_NAME))).append("\",");
				cleanupDPStatement.append("\"").append(noOfCleanUpDPPages).append("\",");
				cleanupDPStatement.append("null");
				cleanupDPStatement.append(");");
				addCode(cleanupDPStatement.toString());
			}
		}

		// get all cleanup rules information from test case and generate cleanup code.
		ClipboardProperty testCaseCleanup = testCaseRuleXML.getProperty("pyCleanup");

		Iterator<ClipboardProperty> testCaseCleanupIter = testCaseCleanup.iterator();
		while(testCaseCleanupIter.hasNext()) {
			// isLogAdded keeps the start log to a single line across both sources.
			if(!isLogAdded) {
				addCode("oLog.debug(\"Cleanup execution starting...\");");
				isLogAdded = true;
			}
			noOfCleanUpDTPages++;
			ClipboardPage cleanUpPage = testCaseCleanupIter.next().getPageValue();
			addParameterPageToGenCode(cleanUpPage.getProperty(PARAMS_PROP));
			StringBuilder cleanupStatement = new StringBuilder();
			cleanupStatement.append("runCleanupNew(");
			cleanupStatement.append("\"").append(toJavaStringContent(cleanUpPage.getString(RULE_TYPE))).append("\",");
			String rutClass = testCaseRuleXML.getProperty(RUT_RULECLASS).getStringValue();
			if(!"".equals(rutClass)) {
				cleanupStatement.append("\"").append(toJavaStringContent(rutClass)).append("\",");
			} else {
				cleanupStatement.append(APPLIES_TO_CLASS_FN).append(",");
			}
			cleanupStatement.append("\"").append(toJavaStringContent(cleanUpPage.getString(RULE_NAME))).append("\",");
			cleanupStatement.append("\"").append(noOfCleanUpDTPages).append("\",");
			cleanupStatement.append("null");
			cleanupStatement.append(");");
			addCode(cleanupStatement.toString());
		}

		// Automatic removal of tracked DB objects and thread pages comes after all explicit
		// cleanup calls.
		if(IS_AUTOMATIC_CLEANUP_ENABLED) {
			addCode("removeDBObjects();");
			addCode("cleanUpPagesFromTestCaseThread();");
		}

		// Remove pages from clipboards
		if(strRuleType.equals(RUT_RULETYPE_DP)) {
			String dataPageName = "";
			addCode("\n/*Remove the RUT from clipboard*/\n");
			dataPageName = testCaseRuleXML.getString(RUT_RULENAME);
			ClipboardProperty orgParamPage = testCaseRuleXML.getProperty(RUT_PARAMS);
			addParameterPageToGenCode(orgParamPage);
			addCode("tools.removeDataPage(\"" + toJavaStringContent(dataPageName) + "\"," + GLOBAL_PARAMETER_PAGE + " );");
			addCode("logMessage(AbstractUnitTestCase.TRACER_EVENTS_RTUC.CLEAR_RUT_DP,\"GOOD\");");
		} else if(strRuleType.equals(RUT_RULETYPE_FLOW) || strRuleType.equals(RUT_RULETYPE_CASETYPE)) {
			addCode("ClipboardPage cpWorkPage = tools.findPage(\"" + DEFAULT_PRIMARY_PAGE_FOR_FLOWTC + "\");");
			addCode("if(cpWorkPage != null){cpWorkPage.removeFromClipboard();}");
		} else if(isRutANonDeclarePage) {
			addCode("ClipboardPage cpRunRecord = tools.findPage(\"" + RUT_DEFAULT_PRIMARY_PAGE_FOR_EXECUTION + "\");");
			if(isThisRuleTypeAllowedToRunOnNamedPage(strRuleType)) {
				// outputPage is a variable of the generated class. It is removed only for types
				// allowed on a named page, and only when it is not read-only.
				addCode("if(outputPage != null && !outputPage.isReadOnly()){outputPage.removeFromClipboard();}");
			}
			addCode("if(cpRunRecord != null){cpRunRecord.removeFromClipboard();}");
		}

		addCode("logMessage(AbstractUnitTestCase.TRACER_EVENTS_RTUC.RTUC_END,\"GOOD\");");

		// The completion log appears only when the start log was emitted.
		if(isLogAdded) {
			addCode("oLog.debug(\"Cleanup execution completed.\");");
		}
		addCode("}");
		restoreFocus();
		addCode(cleanupMethodName + ";");
	}

	/**
	 * This returns whether the RUT is allowed to run on a named page or not
	 * @param strRuleType Rule type of the rule under test
	 * @return true if the rule type may run on a named page
	 */
	protected boolean isThisRuleTypeAllowedToRunOnNamedPage(String strRuleType) {
		// Excludes report definitions, case types, data pages, flows and strategies. Any other
		// value, including an empty string, returns true.
		return !"Rule-Obj-Report-Definition".equals(strRuleType) && !"Rule-Obj-CaseType".equals(strRuleType) && !"Rule-Declare-Pages".equals(strRuleType) &&
				!"Rule-Obj-Flow".equals(strRuleType) && !"Rule-Decision-Strategy".equals(strRuleType);
	}

	protected void generateRunRUTAndCaptureStats(){
		String runRUTAndCaptureStatsMethod = "runRUTAndCaptureStats()";
		focusOnSupport();
		addCode("\n/* run the rut and capure the statistics like runtime based on selection  */\n");
		addCode(PRIVATE_VOID_FN_DEF + runRUTAndCaptureStatsMethod + "{ ");

		addCode("\n/*Capturing the statistics*/\n");
		// The timing brackets only resolveAndRunRule.
		addCode("long startTime=System.currentTimeMillis();");
		addCode("\n/*run the RUT*/\n");

		addCode("resolveAndRunRule();");


		addCode("\n");
		addCode("long endTime=System.currentTimeMillis();");
		// Milliseconds become seconds: a 1534 ms run gives 1.534.
		addCode("double actualElapsedTime=(double)(endTime-startTime)/1000;");
		addCode("ClipboardProperty actualElapsedTimeProp=getResultsPage().getProperty(\"pyActualElapsedTime\");");
		addCode("actualElapsedTimeProp.setValue(actualElapsedTime);");
		// The expected elapsed time and runtime verification are emitted for suites only, and the
		// expected value only when the property holds a good value.
		if(RULETESTSUITECLASS.equals(testCaseRuleXML.getString(OBJCLASS_TYPE))){
			ClipboardProperty expectedElapsedTimeProp = testCaseRuleXML.getProperty(EXPECTEDELAPSED_TIME_PROP);
			boolean isExpectedElapsedTimeSpecified = expectedElapsedTimeProp.hasGoodValue();
			if(isExpectedElapsedTimeSpecified){
				double expectedElapsedTime = expectedElapsedTimeProp.toDouble();
				// Rounded to three decimals before it is written as a literal: 2.34567 becomes
				// 2.346.
				expectedElapsedTime = roundOffDecimalValue(expectedElapsedTime, 3);
				addCode("ClipboardProperty expectedElapsedTimeProp=getResultsPage().getProperty(\"" + EXPECTEDELAPSED_TIME_PROP + "\");");
				addCode("expectedElapsedTimeProp.setValue("+ expectedElapsedTime +");");
			}
			addCode("logMessage(AbstractUnitTestCase.TRACER_EVENTS_RTUC.VERIFY_EXP_RUNTIME,\"GOOD\",outputPage,\"\");");
		}
		// These flags are set while setup is generated, so this method must be generated after
		// setup to emit the simulation cleanups.
		if(IS_CLEANUP_REQUIRED_GENERAL_SIMULATIONDATA == true){
			addCode("cleanUpGeneralSimulationData();");
		}if(IS_CLEANUP_REQUIRED_INTEGRATION_SIMULATIONDATA == true){
			addCode("cleanUpIntegrationSimulationData();");
		}
		if(IS_AUTOMATIC_CLEANUP_ENABLED) {
			addCode("stopTrackingDBOperations();");
		}
		addCode("}");
		restoreFocus();
		// When the first expected result is a decision assertion, its evaluateInputCombination
		// call is appended before runRUTAndCaptureStats() and so runs first. The name suffix comes
		// from the nested first expected-result entry's reference.
		if (isFirstCardDecisionCardForTest()) {
			ClipboardProperty firstInputCombination = testCaseRuleXML.getProperty("pyExpectedResults(1)").getProperty("pyExpectedResults(1)");
			String methodName = "evaluateInputCombination" + getUniqueIDBasedOnAbosluteReference(firstInputCombination);
			addCode(methodName + "();");
		}
		addCode(runRUTAndCaptureStatsMethod + ";");
	}


	protected void generateSimulationMethods(){
		// setUpSimulationData is emitted and called first, so the simulations page exists before
		// the per-entry methods look entries up on it.
		generateCodeForSimulationSetup();
		String runMethod = "callSimulationMethods()";
		focusOnSupport();
		addCode(PRIVATE_VOID_FN_DEF + runMethod + "{");

		ClipboardProperty cpSimulationDeatils = testCaseRuleXML.getProperty(PAGELIST_SIMULATION);
		Iterator<ClipboardProperty> cpCurrentSimulationData = cpSimulationDeatils.iterator();
		ClipboardPage pgCurrentSimulationData = null;
		final String CONST_SUFFIX_SIMULATIONMETHOD = "callSimulation" ;
		while(cpCurrentSimulationData.hasNext()){
			ClipboardProperty cpCurrSimulationData = cpCurrentSimulationData.next();
			pgCurrentSimulationData = cpCurrSimulationData.getPageValue();
			String strUserSelectedSimulationMethod = pgCurrentSimulationData.getString("pySimulationMethod");
			// Entries whose method is "None" get no method and do not set the cleanup flag.
			if(!"None".equals(strUserSelectedSimulationMethod)){
				IS_CLEANUP_REQUIRED_GENERAL_SIMULATIONDATA = true;
				String currentSimulationMethodName = CONST_SUFFIX_SIMULATIONMETHOD + getUniqueIDBasedOnAbosluteReference(cpCurrSimulationData);
				generateCodeForThisSimulation(cpCurrSimulationData, currentSimulationMethodName);
				addCode(currentSimulationMethodName + "();");
			}
		}
		addCode("}");
		restoreFocus();
		// The call to callSimulationMethods is appended only when some entry was active, though
		// the empty-bodied method is still emitted.
		if(IS_CLEANUP_REQUIRED_GENERAL_SIMULATIONDATA == true){
			addCode(runMethod + ";");
		}

		// The completion log is emitted whenever the list has any entry, even if every entry is
		// None.
		if(cpSimulationDeatils.iterator().hasNext()) {
			addCode("oLog.debug(\"Simulation execution completed.\");");
		}
	}

	protected void generateCodeForSimulationSetup(){

		String runMethod = "setUpSimulationData()";
		focusOnSupport();
		addCode(PRIVATE_VOID_FN_DEF + runMethod + "{");
		// The emitted page carries the test case's pzInsKey, and one pySimulation entry is
		// appended per active simulation.
		addCode("ClipboardPage simulations = tools.createPage(\"Rule-Test-Unit-Case\",\"PegaUnitSimulations\");");
		addCode("simulations.putString(\"pzInsKey\",\"" + toJavaStringContent(testCaseRuleXML.getString("pzInsKey")) + "\");");

		ClipboardProperty cpSimulationDeatils = testCaseRuleXML.getProperty(PAGELIST_SIMULATION);
		Iterator<ClipboardProperty> cpCurrentSimulationData = cpSimulationDeatils.iterator();
		ClipboardPage pgCurrentSimulationData = null;
		addCode("ClipboardPage targetPage = null;");
		if (cpCurrentSimulationData.hasNext()) {
			addCode("oLog.debug(\"Simulation execution starting...\");");
		}
		while(cpCurrentSimulationData.hasNext()){
			ClipboardProperty cpCurrSimulationData = cpCurrentSimulationData.next();
			pgCurrentSimulationData = cpCurrSimulationData.getPageValue();
			String strUserSelectedSimulationMethod = pgCurrentSimulationData.getString("pySimulationMethod");
			if(!"None".equals(strUserSelectedSimulationMethod)){
				addCode("targetPage = simulations.getProperty(\"pySimulation\").getPageValue(ClipboardProperty.LIST_APPEND);");
				addCode("targetPage.putString(\"pyMockingSupportedRuleTypes\",\"" + toJavaStringContent(pgCurrentSimulationData.getString("pyMockingSupportedRuleTypes")) + "\");");
				addCode("targetPage.putString(\"pxInsName\",\"" + toJavaStringContent(pgCurrentSimulationData.getString("pxInsName")) + "\");");
				addCode("targetPage.putString(\"pyClassName\",\"" + toJavaStringContent(pgCurrentSimulationData.getString("pyClassName")) + "\");");
				// The rule being mocked is stored under pyRuleName on the runtime entry.
				addCode("targetPage.putString(\"pyRuleName\",\"" + toJavaStringContent(pgCurrentSimulationData.getString("pyRuleNameToBeMocked")) + "\");");
				addCode("targetPage.putString(\"pySimulationMethod\",\"" + toJavaStringContent(pgCurrentSimulationData.getString("pySimulationMethod")) + "\");");
				addCode("targetPage.putString(\"pySkipPostLoad\",\"" + toJavaStringContent(pgCurrentSimulationData.getString("pySkipPostLoad")) + "\");");
				addCode("targetPage.putString(\"pxObjClass\",\"" + toJavaStringContent(pgCurrentSimulationData.getString("pxObjClass")) + "\");");
				addCode("targetPage.putString(\"pxReferredFromClass\",\"" + toJavaStringContent(pgCurrentSimulationData.getString("pxReferredFromClass")) + "\");");
				// For SelectRule, the page's pyRuleName is copied as pySimulationRuleName
				// alongside the mocked rule name.
				if("SelectRule".equals(pgCurrentSimulationData.getString("pySimulationMethod"))){
					addCode("targetPage.putString(\"pySimulationRuleName\",\"" + toJavaStringContent(pgCurrentSimulationData.getString("pyRuleName")) + "\");");
				}
			}
		}
		addCode("}");
		restoreFocus();
		addCode(runMethod + ";");
	}// generateCodeForSimulationSetup

	private void generateCodeForThisSimulation(ClipboardProperty cpCurrSimulationData, String currentSimulationMethodName){
		String strUserSelectedSimulationMethod = cpCurrSimulationData.getPageValue().getString("pySimulationMethod");
		String strUserSelectedRuleType = cpCurrSimulationData.getPageValue().getString("pyMockingSupportedRuleTypes");
		boolean boolHasParameterValues = cpCurrSimulationData.getPageValue().getBoolean("pzHasAtleastOneParameterValue");
		String ruleName = cpCurrSimulationData.getPageValue().getString("pyRuleNameToBeMocked");
		focusOnSupport();
		addCode(PRIVATE_VOID_FN_DEF + currentSimulationMethodName + "(){");

		// Rule type is matched case-insensitively here. The removal is emitted at the start of the
		// method, before any other simulation code.
		if(strUserSelectedRuleType.equalsIgnoreCase("Rule-Declare-Pages")){
			addCode("\n/* Removing Data Page as this DataPage is going to be mocked */\n");
			addCode("tools.removeDataPage(\"" + toJavaStringContent(ruleName) + "\");");
		}

		// Only SelectRule or DefineData simulations of rule types starting with Rule-Connect- add
		// an interface simulation entry.
		if(("SelectRule".equals(strUserSelectedSimulationMethod) || "DefineData".equals(strUserSelectedSimulationMethod)) &&
				strUserSelectedRuleType.startsWith("Rule-Connect-")) {
			generateCodeForAddingSimulationEntryInStandardThread(cpCurrSimulationData);
		}

		// Parameter code is emitted only for SelectRule entries flagged as having at least one
		// parameter value.
		if(("SelectRule".equals(strUserSelectedSimulationMethod)) &&	boolHasParameterValues){
			generateCodeForParameterValuesOfUserProvidedSimulationDT(cpCurrSimulationData);
		}
		addCode("}");
		restoreFocus();
	}

	private void generateCodeForParameterValuesOfUserProvidedSimulationDT(ClipboardProperty cpCurrSimulationData){
		ClipboardProperty pyParamDetailsForSimulationDT = cpCurrSimulationData.getProperty(PARAMS_PROP);
		final String CONST_SUFFIX_SIMULATION_PARAMVALUE_METHOD_NAME = "paramValueOfSimulatedRule" ;

		addCode("String strInsNameOfRuleToBeSimulated = \"" + toJavaStringContent(cpCurrSimulationData.getProperty("pxInsName").getStringValue()) + "\";");
		addCode("try{");
		addCode("ClipboardPage pgRequiredSimulationPage = null;");
		// At runtime this finds the simulations page entry whose pxInsName matches. If none
		// matches, pgRequiredSimulationPage stays null, the append below throws, and the emitted
		// catch logs it.
		addCode("ClipboardProperty cpListOfRunTimeSimlationData = tools.findPage(\"PegaUnitSimulations\").getProperty(\"pySimulation\");");
		addCode("for(int i=1;i<=cpListOfRunTimeSimlationData.size();i++) {");
		addCode("ClipboardPage currentSimulationPage=cpListOfRunTimeSimlationData.getPageValue(i);");
		addCode("if(currentSimulationPage.getString(\"pxInsName\").equals(strInsNameOfRuleToBeSimulated)){");
		addCode("pgRequiredSimulationPage = currentSimulationPage;");
		addCode("break;");
		addCode("}");
		addCode("}");
		// The shared variable is declared only when there are parameter rows to use it.
		if(pyParamDetailsForSimulationDT.size()>0){
			addCode("ClipboardPage pgNewParamNameValuePage;");
		}
		for(int i = 1; i <= pyParamDetailsForSimulationDT.size(); i++){ 
			// Suffix from the list's reference plus the row index: a reference like
			// X.pySimulation(2).pyParametersDetails and i=1 give paramValueOfSimulatedRule_2_1.
			String currentParamValueMethodName = CONST_SUFFIX_SIMULATION_PARAMVALUE_METHOD_NAME
					+  getUniqueIDBasedOnAbosluteReference(pyParamDetailsForSimulationDT) + i;
			ClipboardPage currentParamPage = pyParamDetailsForSimulationDT.getPageValue(i);
			String paramName = currentParamPage.getString(PARAMS_NAME_PROP).trim();
			String paramValue = currentParamPage.getString(PARAMS_VALUE_PROP).trim();

			// Blank values are skipped entirely: no getter is emitted and no row is appended.
			if(!"".equals(paramValue)){
				addDefinitionForExpressionGeneration( currentParamPage.getProperty(PARAMS_VALUE_PROP) , currentParamValueMethodName );

				addCode("pgNewParamNameValuePage = pgRequiredSimulationPage.getProperty(\"pyParametersDetails\").getPageValue(ClipboardProperty.LIST_APPEND);");
				addCode("pgNewParamNameValuePage.getProperty(\"pyParametersParamName\").setValue(\"" + toJavaStringContent(paramName) + "\");");
				// The generated getter is called with a null page, so its myStepPage is null at
				// runtime.
				addCode("pgNewParamNameValuePage.getProperty(\"pyParametersParamValue\").setValue("+ currentParamValueMethodName + "(null));");
			}
		}
		addCode("}catch(Exception ex){");
		addCode("oLog.error(\"Error while setting up param values for simulation rule\" + strInsNameOfRuleToBeSimulated  + \" is \" + ex.getMessage());");
		addCode("}");

		addCode("/*****End of parameters code******/");
	}

	protected void generateCodeForAddingSimulationEntryInStandardThread(ClipboardProperty cpCurrSimulationData){
		addCode("try{");
		// The flag is set during generation, not at runtime, so the integration cleanup is emitted
		// even if this emitted code later fails.
		IS_CLEANUP_REQUIRED_INTEGRATION_SIMULATIONDATA = true;
		addCode("ClipboardPage simulationOverRide = tools.createPage(\"Embed-InterfaceSimulationEntry\",\"\");");
		addCode("simulationOverRide.putString(\"pxObjClass\",\"Embed-InterfaceSimulationEntry\");");
		addCode("simulationOverRide.putString(\"pyEnabled\",\"true\");");
		addCode("simulationOverRide.putString(\"pzIsAddedByPegaUnitSimulaion\",\"true\");");
		addCode("simulationOverRide.putString(\"pySimulationActivity\",\"pzExecuteSimulatedRule\");");
		addCode("simulationOverRide.putString(\"pyServiceName\",\"" + toJavaStringContent(cpCurrSimulationData.getProperty("pyRuleNameToBeMocked").getStringValue()) + "\");");
		addCode("simulationOverRide.putString(\"pyClassName\",\"" + toJavaStringContent(cpCurrSimulationData.getProperty("pyClassName").getStringValue()) + "\");");
		addCode("PRThread standardThread = tools.getRequestor().getThread(\"STANDARD\");");
		addCode("ClipboardPage simPage = standardThread.getPage(\"pyISSimulation\");");
		// The new entry is inserted at position 1 of pyConnectors on the STANDARD thread's
		// pyISSimulation page.
		addCode("simPage.getProperty(\"pyConnectors\").add(1,simulationOverRide);");
		addCode("}catch(Exception exc){");
		addCode("oLog.error(\"Error while adding simulation entry in standard thread for rule '" + toJavaStringContent(cpCurrSimulationData.getProperty("pyRuleNameToBeMocked").getStringValue()) + "' is + \" + exc.getMessage());");
		addCode("}");
	}

	/**
	 *  Uses the current supporting method generator to add definitions for expression generation
	 *  to be used in decision rules.
	 */

	protected void addDefinitionForExpressionGeneration(ClipboardProperty currCondition , String methodName) {
		// The expected result is a Java expression of the type getJavaTypeCodeString gives, with
		// property and class lookups forced.
		GeneratedCode expectedType = mAssemblerBase.createGeneratedCode();
		expectedType.setMustHaveVariable(true);
		expectedType.setUseIfPresent(true);
		expectedType.setJavaType(getJavaTypeCodeString ());
		expectedType.setForcePAndCLookup(true);

		CodeGenerator expressionGen = mFua.translateExpression(currCondition.getStringValue(), currCondition, expectedType, true);

		String errors = expressionGen.getErrorMessagesAsString(true, true);
		// A non-text result only adds a validation message to the property. Code is still emitted
		// if there are no errors.
		if (!"text".equals(expressionGen.getPegaTypeName())) {
			currCondition.addMessage("Validate-InValidExpression"); 
		}
		// The support method is emitted only when translation gave no errors. It evaluates the
		// translated code with myStepPage set to the passed page.
		if ("".equals(errors)) {
			String GenertedCode = expressionGen.getPrimary();
			focusOnSupport();
			addCode("public String " + methodName + "(ClipboardPage currentProp){");
			addCode("ClipboardPage myStepPage= currentProp;");
			addCode("String exprEvalResult=null;");
			addCode("try{");
			addCode(GenertedCode);
			addCode("exprEvalResult=" + expressionGen.getTertiary() + ";");
			// Any throwable is logged and the method returns null.
			addCode("}catch(Throwable throwable){oLog.error(throwable);  }");
			addCode("return exprEvalResult;");
			addCode("}");

			restoreFocus();
		}
	}

	/**
	 * Adds code that puts the given parameter value on the global parameter page used at runtime.
	 * @param paramName - name of the parameter
	 * @param cpParamValue - property holding the parameter value or expression
	 */

	protected void addCodeForGivenParameterValue(String paramName, ClipboardProperty cpParamValue) {
		// Trimmed, so " 42 " is treated as the integer 42.
		String paramValue = cpParamValue.getStringValue().trim();
		GeneratedCode expectedType = mAssemblerBase.createGeneratedCode();
		expectedType.setMustHaveVariable(true);
		expectedType.setUseIfPresent(true);
		expectedType.setJavaType(getJavaTypeCodeString());
		expectedType.setForcePAndCLookup(true);
		String paramValueFinal;
		// Integer-looking text skips translation and becomes a quoted literal: 42 gives "42" and
		// -7 gives "-7". Text such as 3.5 is translated as an expression.
		if (isNumeric(paramValue)) {
			paramValueFinal = "\"" + paramValue + "\"";
		} else {
			CodeGenerator expressionGen = mFua.translateExpression(paramValue, cpParamValue, expectedType, true);
			if ("".equals(expressionGen.getErrorMessagesAsString(false, true))) {
				paramValueFinal = expressionGen.getTertiary();
				// The translation's setup code is emitted before the put, so anything it declares
				// exists when paramValueFinal is used.
				addCode(expressionGen.getPrimary());
			} else {
				// Text that fails translation is passed as a quoted literal of the raw value.
				paramValueFinal = "\"" + toJavaStringContent(paramValue) + "\"";
			}
		}
		addCode(GLOBAL_PARAMETER_PAGE + ".putParamValue(\"" + toJavaStringContent(paramName) + "\"," + paramValueFinal + ");");
	}

	/**
	 * Add parameter values to the given parameter page
	 * @param parameterPage - the given parameter page
	 */
	protected void addParameterPageToGenCode(ClipboardProperty parameterPage){
		// Clipboard lists are 1-based, so the loop runs from 1 to size inclusive. An empty list
		// emits nothing.
		for (int i = 1; i <= parameterPage.size(); i++) {
			ClipboardPage dataPageParam = parameterPage.getPageValue(i);
			String paramName = dataPageParam.getString(PARAMS_NAME_PROP).trim();
			String paramValue = dataPageParam.getString(PARAMS_VALUE_PROP).trim();
			if(!"".equals(paramValue)){
				// Make use of the correct parameter to hold the content of the UI to the required clipboard structure
				boolean isStrategyRule = testCaseRuleXML.getString(RUT_RULETYPE).equals(RUT_RULETYPE_STRATEGY);
				// For strategies, PrimaryPageJson is passed as a literal without translation. The
				// test uses the untrimmed name, so a padded name goes through translation instead.
				if (isStrategyRule && "PrimaryPageJson".equals(dataPageParam.getString(PARAMS_NAME_PROP))) {
					addCode(GLOBAL_PARAMETER_PAGE + ".putParamValue(\"" + toJavaStringContent(paramName) + "\",\"" + toJavaStringContent(paramValue) + "\");");

				} else {
					addCodeForGivenParameterValue(paramName, dataPageParam.getProperty(PARAMS_VALUE_PROP));
				}
			}
		}
	}

	/**
	 * Check whether the input text string is an integer.
	 * @param inputText Input text
	 */
	private boolean isNumeric(String inputText){
		boolean inNumericInput = false;
		try
		{
			// Only an optional minus and digits match; there is no upper bound on length.
			if(NUMERICPATTERMATCHER.matcher(inputText).matches()){
				inNumericInput = true;
			}
		}
		catch(Exception e)
		{
			oLog.error("Exception occurred while pattern matching process in isNumeric()", e);
		}
		return inNumericInput;
	}

	/**
	 * Rounds off the given decimal input value to the given scale.
	 * @param decimalValue Decimal input value
	 * @param scale Scale value
	 * @return Rounded off decimal value.
	 */
	protected double roundOffDecimalValue(double decimalValue,int scale){
		double roundedDecimalValue = decimalValue;
		try
		{
			// Going through String.valueOf keeps the shortest decimal form, so 0.1 stays 0.1
			// rather than its full binary expansion.
			BigDecimal bigDecimalNum = new BigDecimal(String.valueOf(decimalValue));
			// Rounds to scale decimal places using BigDecimal rounding mode 4.
			bigDecimalNum = bigDecimalNum.setScale(scale,4);
			roundedDecimalValue = bigDecimalNum.doubleValue();
		}
		catch(Exception e)
		{
			oLog.error("Exception occurred while rounding of decimal value in method roundedDecimalValue()", e);
		}
		// On failure the unrounded input is returned.
		return roundedDecimalValue;
	}

	/**
	 * Get the length of keys array based on the task type
	 * @param taskType Task Type containing the DB Action
	 */
	private int getExtraKeysLength(String taskType) {

		// Slots: the page name always, the key map for Create-Data-Object and Load-Object, and the
		// data transform for Create-Data-Object and Create-Work-Object. That gives 3, 2 and 2; any
		// other type gets 1.
		int extraKeysArrayLength = 1;

		if(taskType.equalsIgnoreCase(CREATE_DATA_OBJECT)) {
			extraKeysArrayLength = 3;
		} else if(taskType.equalsIgnoreCase(LOAD_OBJECT) || taskType.equalsIgnoreCase(CREATE_WORK_OBJECT)) {
			extraKeysArrayLength = 2;
		}
		return extraKeysArrayLength;
	}

	/**
	 * Code for adding the key values to the keys array.
	 * @param classKeys Key values
	 */
	private void generateCodeForExtraKeys(ClipboardProperty classKeys) {
		addCode("\n/*Set class keys*/\n");
		// keysMap is declared inside the extra keys method being generated, so each such method
		// has its own map.
		addCode("HashMap<String, String> keysMap = new HashMap<String, String>();");
		for(int i = 1; i <= classKeys.size(); i++) {
			ClipboardPage keysPage = classKeys.getPageValue(i);
			String keyName = keysPage.getString("pyName");
			String keyValue = keysPage.getString("pyValue");

			GeneratedCode expectedType = mAssemblerBase.createGeneratedCode();
			expectedType.setMustHaveVariable(true);
			expectedType.setUseIfPresent(true);
			expectedType.setJavaType(getJavaTypeCodeString());
			expectedType.setForcePAndCLookup(true);
			String paramValueFinal;
			// Uses the same quote-or-translate scheme as addCodeForGivenParameterValue, keyed by
			// pyName and pyValue.
			if (isNumeric(keyValue)) {
				paramValueFinal = "\"" + keyValue + "\"";
			} else {
				CodeGenerator expressionGen = mFua.translateExpression(keyValue, keysPage.getProperty("pyValue"), expectedType, true);
				if ("".equals(expressionGen.getErrorMessagesAsString(false, true))) {
					paramValueFinal = expressionGen.getTertiary();
					addCode(expressionGen.getPrimary());
				} else {
					paramValueFinal = "\"" + toJavaStringContent(keyValue) + "\"";
				}
			}
			addCode("keysMap.put(\"" + toJavaStringContent(keyName) + "\", " + paramValueFinal + ");");

		}
	}

	/**
	 * Generates extra keys that are necessary for DB actions.
	 * @param operationType Name of the set-up method, used as prefix of the generated method name.
	 * @param taskType Task type containing the DB action.
	 * @param cPage Set-up page holding the class keys, page name and data transform.
	 * @param stepNumber Step number of the property page from the test case.
	 * @return Generated method name.
	 */
	private String generateExtraKeysForDBOps(String operationType, String taskType, ClipboardProperty cPage, int stepNumber){
		StringBuilder methodNameBuffer = new StringBuilder();
		methodNameBuffer.append(operationType + "_");
		methodNameBuffer.append("extraKeys_");
		// Step 3 of setup gives the name setup_extraKeys_3, returned for the caller to call.
		methodNameBuffer.append(stepNumber);
		focusOnSupport();
		addCode(" private Object[] " + methodNameBuffer.toString() + "() {");
		ClipboardProperty classKeys = cPage.getProperty("pyClassKeyValueList");
		String pyAdditionalDataTransform = cPage.getProperty("pyAdditionalDataTransform").getStringValue();
		String pyLoadOnPageName = cPage.getProperty("pyLoadOnPageName").getStringValue();

		int extraKeysArrayLength = 1;
		int index = 0;
		extraKeysArrayLength = getExtraKeysLength(taskType);
		addCode("Object[] extraKeys = new Object[" + extraKeysArrayLength + "];");

		addCode("\n/*Set load on page name*/\n");
		// The page name always fills slot 0. The post-increment advances index for the optional
		// slots below.
		addCode("extraKeys["+ index++ +"] = \"" + toJavaStringContent(pyLoadOnPageName) + "\";");

		// The key map fills slot 1 when present, so for Create-Data-Object the transform lands in
		// slot 2, and for Create-Work-Object in slot 1.
		if(taskType != null && (taskType.equalsIgnoreCase(CREATE_DATA_OBJECT) || taskType.equalsIgnoreCase(LOAD_OBJECT))) {
			generateCodeForExtraKeys(classKeys);
			addCode("extraKeys["+ index++ +"] = keysMap;");
		}

		if(taskType.equalsIgnoreCase(CREATE_DATA_OBJECT) || taskType.equalsIgnoreCase(CREATE_WORK_OBJECT)) {
			addCode("\n/*Set apply data transform name*/\n");
			addCode("extraKeys["+ index++ +"] = \"" + toJavaStringContent(pyAdditionalDataTransform) + "\";");
		}

		addCode("return extraKeys;");
		addCode("}");
		restoreFocus();
		return methodNameBuffer.toString();
	}

	/**
	 * Generated code for setting testcase ins key and cleanup enabled value
	 */
	protected void generateCodeForPreSetupActions() {

		String testCaseInsKey = testCaseRuleXML.getString("pzInsKey");

		String cleanUpEnabled = testCaseRuleXML.getString(CLEAN_UP_TEST_DATA);
		focusOnSupport();
		// Emits only the initSetupPages method and, unlike the other generators, appends no call
		// to it.
		addCode(PRIVATE_VOID_FN_DEF + "initSetupPages() { ");

		if(!testCaseInsKey.isEmpty() && testCaseInsKey != null) {
			addCode(GLOBAL_PARAMETER_PAGE + ".putParamValue(\"pzCurrentTestCaseInsKey\",\"" + toJavaStringContent(testCaseInsKey) + "\");");
		}

		if(!cleanUpEnabled.isEmpty() && cleanUpEnabled != null){
			addCode(GLOBAL_PARAMETER_PAGE + ".putParamValue(\"pzIsAutoCleanUpEnabled\",\"" + toJavaStringContent(cleanUpEnabled) + "\");");
		}
		addCode("}");
		restoreFocus();	  
	}

	/**
	 * This returns whether RUT is decision rule type or not.
	 */
	protected boolean isRUTDecisionRuleType(){
		String strRuleUnderTestType = testCaseRuleXML.getString(RUT_RULETYPE);
		// True only for decision tables, decision trees and when rules.
		return ("Rule-Declare-DecisionTable".equals(strRuleUnderTestType) || 
				"Rule-Declare-DecisionTree".equals(strRuleUnderTestType) || 
				"Rule-Obj-When".equals(strRuleUnderTestType));
	}

	/**
	 * This returns whether the first expected result of the test case is a decision assertion.
	 */
	protected boolean isFirstCardDecisionCardForTest() {
		// Reads the assertion type of the first pyExpectedResults entry, so that entry must exist
		// on the page.
		String firstCard = testCaseRuleXML.getProperty("pyExpectedResults(1)").getPageValue().getString("pyAssertionType");
		return "Decision".equals(firstCard);
	}

	/**
	 * Builds an identifier from the absolute reference of the given property.
	 * @param currentExpPage Property whose reference is used
	 * @return Reference without letters and parentheses, with dots replaced by underscores
	 */
	protected String getUniqueIDBasedOnAbosluteReference(ClipboardProperty currentExpPage) {
		// Letters and parentheses are removed, then dots become underscores: X.pySimulation(2)
		// gives ".2" and then "_2". Digits and other symbols stay.
		return currentExpPage.getAbsoluteReference().replaceAll("[a-zA-Z()]", "").replaceAll("\\.", "_");
	}

	/**
	 * Escapes the given text so it can be placed between double quotes in generated Java source.
	 * @param value Text to place in a Java string literal
	 * @return Escaped text, or null if the given value is null
	 */
	private static String toJavaStringContent(String value) {
		// Null passes through, so concatenating the result into code gives the text null.
		if (value == null) {
			return null;
		}
		StringBuilder escaped = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			// Backslash, double quote, newline and carriage return are escaped: a"b\c becomes
			// a\"b\\c. Every other character is copied unchanged.
			switch (c) {
				case '\\': escaped.append("\\\\"); break;
				case '"': escaped.append("\\\""); break;
				case '\n': escaped.append("\\n"); break;
				case '\r': escaped.append("\\r"); break;
				default: escaped.append(c);
			}
		}
		return escaped.toString();
	}
}
