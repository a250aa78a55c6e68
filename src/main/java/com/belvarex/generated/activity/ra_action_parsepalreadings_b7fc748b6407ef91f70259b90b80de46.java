/*
 * Reads "key=value" readings from the step page's PALStats property, stores each recognised value
 * as a numeric property on that page, derives elapsed-time totals, and then reports any readings
 * that failed to parse. perform() runs step 1 and then step 2, each inside its own pushed stack
 * frame, and each only while nextBlock is empty. The two steps share state through the
 * palStatsParseError field: step 1 clears it and appends each caught exception, and step 2 adds a
 * status message only when it is non-empty. cleanForReuse must bind tools and pega before perform
 * runs, and the constructor calls it for that reason.
 */
package com.belvarex.generated.activity;

import com.lanritec.belvarex.priv.FUAUtil;
import com.lanritec.belvarex.priv.InfEngUtils;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.generator.DependentRuleInfo;
import com.lanritec.belvarex.priv.runtime.ITracerMetaData;
import com.lanritec.belvarex.priv.tracer.ActivityTraceInfo;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.PRAppRuntimeException;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRStackFrame;
import com.lanritec.belvarex.pub.dictionary.Dictionary;
import com.lanritec.belvarex.pub.runtime.AbstractActivity;
import com.lanritec.belvarex.pub.runtime.Activity;
import com.lanritec.belvarex.pub.runtime.ActivityTerminateException;
import com.lanritec.belvarex.pub.runtime.FUAReusable;
import com.lanritec.belvarex.pub.runtime.FUASupport;
import com.lanritec.belvarex.pub.runtime.IndeterminateConditionalException;
import com.lanritec.belvarex.pub.runtime.WebAllowable;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;

import java.text.DecimalFormat;

public class ra_action_parsepalreadings_b7fc748b6407ef91f70259b90b80de46 extends AbstractActivity implements Activity,
		FUAReusable, FUASupport, WebAllowable, ITracerMetaData {

	/**
	 * Debug messages in perform are written only when this logger's debug level is enabled, so the
	 * string building is skipped otherwise.
	 */
	private static final LogHelper oLog = 
         new LogHelper("Rule_Obj_Activity.parsePALReadings.PegaAES_Data_Alert.Action");

	public ra_action_parsepalreadings_b7fc748b6407ef91f70259b90b80de46(PegaAPI aContext) {
		// Binding the context here means a new instance can run perform immediately, and a reused
		// instance gets the same reset through a later cleanForReuse call.
		cleanForReuse(aContext);
	}

	/**
	 *  Runs the activity steps: parse the PAL readings, then report parse errors.
	 */
	public void perform() {
	try { 

	pz_CurrentRuleKey = "RULE-OBJ-ACTIVITY PEGAAES-DATA-ALERT PARSEPALREADINGS #20210617T022456.466 GMT";
	pz_CurrentCircumstance = "0";
	pz_CurrentTraceInfo = oTraceInfo_0;


	// When the prolog returns false, no step runs, but the outer finally still calls
	// activityEpilog.
	if(pega.activityProlog(snapshotLocalVariables(),pz_CurrentTraceInfo)) {

	ClipboardPage thisStepPage = null;

	pz_Dictionary = tools.getThread().getDictionary();

	/* Initialize */
	pz_Status = true;



	/* Step 1  circumstance 0*/

	if(nextBlock.equals("")) {

	// This flag stays false until the step's finally block runs, so the PRRuntimeException handler
	// below writes pxMethodStatus only for failures that escape before the step finished.
	pz_methodStatusUpdated = false;

	/* Call step method */
	pz_CurrentStepNum = "1";
	if(oLog.isDebugEnabled())
			oLog.debug("Running step 1_circum0");

	tools.getStepPage();

	/* Update step page to the new page in context */
	 String stepPageName = "alertPage";

	// The page named alertPage is passed to the step's stack frame, and step 1 reads it back
	// through tools.getStepPage().
	thisStepPage = tools.findPage(stepPageName,true);

	PRStackFrame pz_StackFrame1_circum0 = pega.pushStackFrame(null,thisStepPage,false,false,PRStackFrame.Type.ACTIVITY_STEP,"RULE-OBJ-ACTIVITY PEGAAES-DATA-ALERT PARSEPALREADINGS #20210617T022456.466 GMT Step: 1 Circum: 0");
	try {
	pz_Status = step1_circum0();
	}finally { 
	pega.popStackFrame(pz_StackFrame1_circum0, false);
	pz_methodStatusUpdated = true;
	}

	}
	/* Step 2  circumstance 0*/

	/* Initialize next status */
	pz_Status = true;

	// Step 2 is guarded by the same empty-nextBlock test, so any code that sets nextBlock to a
	// non-empty value between the steps keeps step 2 from running.
	if(nextBlock.equals("")) {

	pz_methodStatusUpdated = false;

	/* Call step method */
	pz_CurrentStepNum = "2";
	if(oLog.isDebugEnabled())
			oLog.debug("Running step 2_circum0");

	// Unlike step 1, this frame is pushed without a step page argument.
	PRStackFrame pz_StackFrame2_circum0 = pega.pushStackFrame(null,false,false,PRStackFrame.Type.ACTIVITY_STEP,"RULE-OBJ-ACTIVITY PEGAAES-DATA-ALERT PARSEPALREADINGS #20210617T022456.466 GMT Step: 2 Circum: 0");
	try {
	pz_Status = step2_circum0();
	}finally { 
	pega.popStackFrame(pz_StackFrame2_circum0, false);
	pz_methodStatusUpdated = true;
	}

	}
	}

	} catch(ActivityTerminateException ate) {
	// Termination and application runtime exceptions pass through unchanged, with no status update
	// or step exception handling.
	throw ate;
	} catch(PRAppRuntimeException arte) {
	throw arte;
	} catch (PRRuntimeException prre) {
	/* Catch PRRuntimeException to set the step status before rethrowing */
	if (!pz_methodStatusUpdated)
	pega.setThreadPropertyValue(".pxMethodStatus", prre.toString());
	// The failure is traced against the current step number before the same exception is rethrown
	// to the caller.
	pega.activityStepExceptionHandler(prre, snapshotLocalVariables(),pz_CurrentTraceInfo,pz_CurrentStepNum);
	throw prre;
	} catch(RuntimeException re) {
	// Every other runtime exception overwrites pxMethodStatus, whatever pz_methodStatusUpdated
	// holds.
	pega.setThreadPropertyValue(".pxMethodStatus", re.toString());
	pega.activityStepExceptionHandler(re, snapshotLocalVariables(),pz_CurrentTraceInfo,pz_CurrentStepNum);
	throw re;
	} finally {
	// Runs on every exit path, including a false prolog and a rethrown exception.
	pega.activityEpilog(snapshotLocalVariables(),pz_CurrentTraceInfo);
	}

	}

	/* (non-Javadoc)
	 * @see com.lanritec.belvarex.pub.runtime.FUAReusable#fuaInit()
	 */
	public void fuaInit() { }  // empty low level implementation

	/* (non-Javadoc)
	 * @see com.lanritec.belvarex.pub.runtime.FUAReusable#fuaDestroy()
	 */
	public void fuaDestroy() { }  // empty low level implementation

	/* (non-Javadoc)
	 * @see com.lanritec.belvarex.pub.runtime.WebAllowable#isAllowedInWeb()
	 */
	public boolean isAllowedInWeb() { return true; }

	private static final String[] oDependencies = {"Rule-Obj-Activity:PARSEPALREADINGS"};
	public String[] getUsedRules() {
		return oDependencies;
	}

	private static final DependentRuleInfo[] oDependentRuleInfos = 
     new DependentRuleInfo[]{new DependentRuleInfo("PARSEPALREADINGS","Rule-Obj-Activity","PEGAAES-DATA-ALERT",false,"","PegaAES","09-01-01","RULE-OBJ-ACTIVITY PEGAAES-DATA-ALERT PARSEPALREADINGS #20210617T022456.466 GMT","!PARSEPALREADINGS",true,false,"ABSOLUTE_ULTIMATE_STEP_PAGE",959971943)};

	public DependentRuleInfo[] getDependentRuleInfos() {
		return oDependentRuleInfos;
	}

	public static String getFUAContentHash() {
		return "82495d297c37795671ba63c753d7b156";
	}

	/**
	 * Applies-to class name for this code generated rule.
	 */
	public String getDefinitionAppliesToClass() {
		return "PegaAES-Data-Alert";
	}

	/**
	 * Aspect string for this code generated rule.
	 */
	public String getAspect() {
		return "Action";
	}


	/**
	 * Always returns true when it completes, even if some readings failed to parse; failures are
	 * only collected in palStatsParseError for step 2.
	 */
	public boolean step1_circum0() {
	tools.getStepPage();
	boolean pz_StepStat = true;
	boolean pz_AttemptedStep = false;

	pega.activityStepProlog(snapshotLocalVariables(),pz_CurrentTraceInfo,pz_CurrentStepNum,"Java");
	try {
	PRStackFrame methodFrame = pega.pushStackFrame("Java",null,false,true);
	pz_AttemptedStep = true;
	try {

	// Only the value's leading number is parsed, using the default locale; the fraction-digit
	// settings affect formatting, not parsing, so "12.345" still parses to 12.345.
	DecimalFormat df = new DecimalFormat();
	df.setMaximumFractionDigits(2);
	df.setMinimumFractionDigits(2);
	df.setDecimalSeparatorAlwaysShown(true);
	// Clearing the field first keeps errors from an earlier run from reaching step 2's
	// precondition.
	this.palStatsParseError = "";
	ClipboardPage alertPage = tools.getStepPage();
	// When PALStats is absent, the loop is skipped and all four totals stay 0.0, so none of the
	// derived properties at the end are written.
	ClipboardProperty palstats = tools.getStepPage().getIfPresent("PALStats");
	double tempTotalElapsed = 0.0;
	double tempConnectElapsed = 0.0;
	double tempIOElapsed = 0.0;
	double tempRAElapsed = 0.0;
	
	if ( palstats != null)
	{
	// Entries are read with 1-based indexes up to and including size().
	for(int i = 1; i<= palstats.size(); i++)
	{
	String stat = palstats.getStringValue(i);
	// An entry without "=" is skipped silently and is not counted as a parse error.
	int pos = stat.indexOf("=");
	if(pos > -1)
	{
	try
	{
	// Only the text between the first and second "=" is used: "pxRuleCount=5=7" yields "5", while
	// "pxRuleCount=" splits to a single element, so reading result[1] throws and the error is
	// recorded.
	String[] result = stat.split("=");
	String palKey = result[0];
	String palValue = result[1];
	double palValueDouble = df.parse(palValue).doubleValue();
	// intValue truncates, so "12.9" is stored as 12 for the count and contains-matched keys.
	int palValueInt = df.parse(palValue).intValue();
	
	// The first matching branch wins. Most keys need an exact match, some later ones only need to
	// contain a fragment, and keys matching no branch are ignored.
	if ( palKey.equals("pxTotalReqCPU"))
	alertPage.getProperty("TotalReqCPU").setValue(palValueDouble);
	else if ( palKey.equals("pxJavaAssembleHLElapsed"))
	{
	alertPage.getProperty("JavaAssembleHLElapsed").setValue(palValueDouble);
	// This reading is written to two properties and also added to the Java-assemble total that is
	// written at the end.
	alertPage.getProperty("pxJavaAssembleElapsed").setValue(palValueDouble);
	tempRAElapsed += palValueDouble;
	}
	else if ( palKey.equals("pxTotalReqTime"))
	{
	// Assigned, not added, so if the key repeats, the last value is used in the rules-processing
	// calculation.
	tempTotalElapsed = palValueDouble;
	alertPage.getProperty("TotalReqTime").setValue(palValueDouble);
	}
	else if ( palKey.equals("pxOtherIOElapsed"))
	{
	// Several readings add into the I/O total: other I/O, rule I/O, RDB I/O, commit, and both
	// browse times.
	tempIOElapsed += palValueDouble;
	alertPage.getProperty("OtherIOElapsed").setValue(palValueDouble);
	}
	else if ( palKey.equals("pxOtherIOCPU"))
	alertPage.getProperty("OtherIOCPU").setValue(palValueDouble);
	else if ( palKey.equals("pxRuleIOElapsed"))
	{
	tempIOElapsed += palValueDouble;
	alertPage.getProperty("RuleIOElapsed").setValue(palValueDouble);
	}
	else if ( palKey.equals("pxRuleCPU"))
	alertPage.getProperty("RuleCPU").setValue(palValueDouble);
	else if ( palKey.equals("pxRuleFromCacheCount"))
	alertPage.getProperty("RuleFromCacheCount").setValue(palValueInt);
	else if ( palKey.equals("pxRuleCount"))
	alertPage.getProperty("RuleCount").setValue(palValueInt);
	else if ( palKey.equals("pxRulesUsed"))
	alertPage.getProperty("RulesUsed").setValue(palValueInt);
	else if ( palKey.equals("pxOtherIOCount"))
	alertPage.getProperty("OtherIOCount").setValue(palValueInt);
	else if ( palKey.equals("pxCommitCount"))
	alertPage.getProperty("CommitCount").setValue(palValueInt);
	else if ( palKey.equals("pxCommitRowCount"))
	alertPage.getProperty("CommitRowCount").setValue(palValueInt);
	else if ( palKey.equals("pxIndexCount"))
	alertPage.getProperty("IndexCount").setValue(palValueInt);
	else if ( palKey.equals("pxConnectCount"))
	alertPage.getProperty("ConnectCount").setValue(palValueInt);
	else if ( palKey.equals("pxAlertCount"))
	alertPage.getProperty("AlertCount").setValue(palValueInt);
	else if ( palKey.equals("pxRDBIOCount"))
	alertPage.getProperty("RDBIOCount").setValue(palValueInt);
	else if ( palKey.equals("pxRDBIOElapsed"))
	{
	alertPage.getProperty("RDBIOElapsed").setValue(palValueDouble);
	tempIOElapsed += palValueDouble;
	}
	else if ( palKey.indexOf("pxServiceInMapReq") > -1)
	alertPage.getProperty("ServiceInMapReqElapsed").setValue(palValueInt);
	else if ( palKey.indexOf("pxServiceOutMapReq") > -1)
	alertPage.getProperty("ServiceOutMapReqElapsed").setValue(palValueInt);
	else if ( palKey.indexOf("pxServiceActivity") > -1)
	alertPage.getProperty("ServiceActivityElapsed").setValue(palValueInt);
	else if ( palKey.indexOf("pxParseRuleTime") > -1)
	alertPage.getProperty("ParseRuleTimeElapsed").setValue(palValueInt);
	else if ( palKey.indexOf("pxConnectInMapReq") > -1)
	alertPage.getProperty("ConnectInMapReqElapsed").setValue(palValueInt);
	else if ( palKey.indexOf("pxConnectOutMapReq") > -1)
	alertPage.getProperty("ConnectOutMapReqElapsed").setValue(palValueInt);
	else if ( palKey.indexOf("pxConnectClientResponse") > -1)
	alertPage.getProperty("ConnectClientResponseElapsed").setValue(palValueInt);
	else if ( palKey.equals("pxConnectElapsed"))
	{	
	alertPage.getProperty("ConnectElapsed").setValue(palValueDouble);
	// Like the total time, the connect time is assigned, so a repeated key keeps the last value.
	tempConnectElapsed = palValueDouble;
	}
	else if ( palKey.equals("pxCommitElapsed"))
	{
	alertPage.getProperty("CommitElapsed").setValue(palValueDouble);
	tempIOElapsed += palValueDouble;
	}
	else if ( palKey.equals("pxOtherBrowseElapsed") || palKey.equals("pxRuleBrowseElapsed"))
	{
	// Browse times have no property of their own and only feed the I/O total.
	tempIOElapsed += palValueDouble;
	}
	else if ( palKey.equals("pxDeclarativePageLoadElapsed"))
	alertPage.getProperty("DeclarativePageLoadElapsed").setValue(palValueDouble);
	else if ( palKey.equals("pxDeclarativePageLoadCount"))
	alertPage.getProperty("DeclarativePageLoadCount").setValue(palValueDouble);
	else if ( palKey.equals("pxDeclarativeRulesInvokedElapsed"))
	alertPage.getProperty("DeclarativeRulesInvokedElapsed").setValue(palValueDouble);
	else if ( palKey.equals("pxDeclarativeRulesInvokedCount"))
	alertPage.getProperty("DeclarativeRulesInvokedCount").setValue(palValueDouble);
	else if ( palKey.equals("pxJavaCompileElapsed"))
	alertPage.getProperty("JavaCompileElapsed").setValue(palValueDouble);
	else if ( palKey.equals("pxJavaCompileCount"))
	alertPage.getProperty("JavaCompileCount").setValue(palValueDouble);
	else if ( palKey.equals("pxInferGeneratedJavaHLElapsed"))
	alertPage.getProperty("InferGeneratedJavaHLElapsed").setValue(palValueDouble);
	else if ( palKey.equals("pxInferGeneratedJavaCount"))
	alertPage.getProperty("InferGeneratedJavaCount").setValue(palValueDouble);
	else if ( palKey.equals("pxJavaAssembleCount"))
	alertPage.getProperty("JavaAssembleCount").setValue(palValueDouble);
	
	}
	catch (Exception e)
	{
	// Each message is prefixed with a newline, so a non-empty result starts with "\n". Parsing
	// then continues with the next entry, and properties already set for earlier entries remain.
	palStatsParseError = palStatsParseError + "\n" + e;
	}
	
	}
	}
	}
	
	
	// Example: a total of 100 with rule I/O 10, RDB I/O 20, connect 15 and assemble 5 gives 100 -
	// (30 + 15 + 5) = 50.
	double tempRulesProcElapsed = tempTotalElapsed - (tempIOElapsed + tempConnectElapsed + tempRAElapsed);
	// A non-positive result is not written, so the property keeps whatever value it already had.
	if ( tempRulesProcElapsed > 0.0)
	{
	//update page
	alertPage.getProperty("RulesProcessingElapsed").setValue(tempRulesProcElapsed);
	}
	if ( tempRAElapsed > 0.0)
	{
	//update page	
	alertPage.getProperty("JavaAssembleElapsed").setValue(tempRAElapsed);
	}
	if (tempIOElapsed > 0.0 )
	{
	//update page
	alertPage.getProperty("DBIOElapsed").setValue(tempIOElapsed);
	}

	} finally { 
	try {
	// Forward chaining runs even when the parsing block throws, and the method frame is unwound
	// after it in every case.
	infEngine.forwardChain(tools);
	} finally {
	pega.unwind(methodFrame,true);
	}
	}

	} catch(ActivityTerminateException ate) {
	throw ate;
	} catch(PRAppRuntimeException arte) {
	throw arte;
	} catch(RuntimeException re) {
	// The step status is updated for the exception, and the failure is traced, before the
	// exception is rethrown.
	FUAUtil.activityStepStatusUpdateForException(pega,re);
	pega.activityStepExceptionHandler(re, snapshotLocalVariables(),pz_CurrentTraceInfo,pz_CurrentStepNum);
	throw re;	
	} finally { 
	// Resetting the step number here makes the epilog report step 1 even if the number changed
	// during the step.
	pz_CurrentStepNum = "1";
	pega.activityStepEpilog(snapshotLocalVariables(),pz_CurrentTraceInfo,pz_CurrentStepNum,"Java",pz_AttemptedStep);
	}
	return pz_StepStat;
	} // step1


	public boolean step2_circum0() {
	tools.getStepPage();
	boolean pz_StepStat = true;
	boolean pz_CheckMessage = true;
	boolean pz_AttemptedStep = false;

	pega.activityStepProlog(snapshotLocalVariables(),pz_CurrentTraceInfo,pz_CurrentStepNum,"Activity-Set-Status");
	try {
	PRStackFrame pz_preStackFrame = pega.pushStackFrame("Preconditions",null,false,true);

	try
	{
	/* step precondition expression @notEquals(Local.palStatsParseError, "") */
	pega.activityStepWhenExpressionProlog(pz_CurrentTraceInfo,"@notEquals(Local.palStatsParseError, \"\")");
	{
	try {
	// The step goes ahead only when palStatsParseError is not empty, that is, only when step 1
	// caught at least one exception.
	boolean whenResult = (Boolean) pega.resolveMethodCall("notEquals--(String,String)", "notEquals",null,null,new Object[]{palStatsParseError, ""});
	pega.activityStepWhenExpressionEpilog(pz_CurrentTraceInfo,"@notEquals(Local.palStatsParseError, \"\")",whenResult);
	if(whenResult) {

	}else {
	// On the false branch the activity is ended: nextBlock becomes "***", the step status is set
	// to -1, and false is returned. The finally blocks below still run on this return.
	nextBlock = "***";
	pega.activityStepSkipped("Exit Activity");
	tools.getStepStatus().set(-1,"parsePALReadings - Precondition",null);
	pz_CheckMessage = false;
	return false;
	}
	}catch(RuntimeException anyException)
	{
	oLog.error("Exception caught while evaluating when",anyException);
	// Any failure while evaluating the condition is logged and rethrown as
	// IndeterminateConditionalException, with the expression text at the start of its message.
	throw new IndeterminateConditionalException("@notEquals(Local.palStatsParseError, \"\") " + anyException.getMessage(),anyException);
	}
	}
	} finally{
	// pz_CheckMessage is false only on the skip path, and this check receives it together with the
	// precondition frame.
	FUAUtil.activityPreTranIndeterminateConditionalCheck(pega,pz_CheckMessage,pz_preStackFrame);
	}

	PRStackFrame methodFrame = pega.pushStackFrame("Activity-Set-Status",null,false,true);
	pz_AttemptedStep = true;
	try {
	// The message is the applies-to class name in parentheses followed by the collected errors,
	// such as the class name followed by "\njava.text.ParseException: ...", added with code 30.
	tools.getActivityStatus().add(30,new StringBuilder("(PegaAES-Data-Alert)").append(palStatsParseError).toString(),null);

	} finally { 
	try {
	infEngine.forwardChain(tools);
	} finally {
	pega.unwind(methodFrame,true);
	}
	}

	} catch(ActivityTerminateException ate) {
	throw ate;
	} catch(PRAppRuntimeException arte) {
	throw arte;
	} catch(RuntimeException re) {
	FUAUtil.activityStepStatusUpdateForException(pega,re);
	pega.activityStepExceptionHandler(re, snapshotLocalVariables(),pz_CurrentTraceInfo,pz_CurrentStepNum);
	throw re;	
	} finally { 
	pz_CurrentStepNum = "2";
	pega.activityStepEpilog(snapshotLocalVariables(),pz_CurrentTraceInfo,pz_CurrentStepNum,"Activity-Set-Status",pz_AttemptedStep);
	}
	return pz_StepStat;
	} // step2

	public RuleTraceInfo getTraceInfoForUnqualifiedVersion() {
	return oTraceInfo_0;
	}

	/**
	 * Builds a new two-element array on each call, holding the rule set name and version taken
	 * from the shared trace info.
	 */
	public static String[] getRuleSetForUnqualifiedVersion() {
	return new String[]{oTraceInfo_0.getRuleSetName(),oTraceInfo_0.getRuleSetVersion()};
	}


	// Standard local variables related to activity execution
	public String nextBlock = "";
	boolean pz_Status = true;
	boolean pz_methodStatusUpdated = false;
	private boolean debugIsOn = false;
	private int forEachCounter = 0;
	private int pz_forEachSkipClass = 0;
	/**
	 * Set only in cleanForReuse, from the bound context. It stays null when that context is null.
	 */
	private InfEngUtils infEngine = null;
	ClipboardProperty nextProperty = null;
	String pz_CurrentRuleKey = "";
	String pz_CurrentCircumstance = "";
	String pz_CurrentStepNum = "";
	ActivityTraceInfo pz_CurrentTraceInfo = null;
	String pz_thisPageClass = "";
	Dictionary pz_Dictionary = null;
	private static final boolean isAllowedInWeb = true;
	String statusReturnedFromNestedLoop = "";

	public void initializeStandardLocalVariables() {
		nextBlock = "";
		pz_Status = true;
		pz_methodStatusUpdated = false;
		debugIsOn = false;
		forEachCounter = 0;
		pz_forEachSkipClass = 0;
		infEngine = null;
		nextProperty = null;
		pz_CurrentRuleKey = "";
		pz_CurrentCircumstance = "";
		pz_CurrentStepNum = "";
		pz_CurrentTraceInfo = null;
		pz_thisPageClass = "";
		pz_Dictionary = null;
		statusReturnedFromNestedLoop = "";
	}

	/**
	 * Public and shared between the steps. It is reset by initializeUserLocalVariables and again
	 * at the start of step 1.
	 */
	public String palStatsParseError = "";


	public void initializeUserLocalVariables() {
		palStatsParseError = "";
	}

	/**
	 * Returns null when local-variable collection is disabled. A null error field is recorded as a
	 * marker string rather than skipped.
	 */
	public StringMap snapshotLocalVariables() {
		if (!pega.isLocalVariableCollectionEnabled())
			return null;
		StringMap smRetVal = new HashStringMap();
		smRetVal.putString("palStatsParseError", (palStatsParseError == null) ? "#pz#null-value#" : palStatsParseError.toString());
		return smRetVal;
	}

	/**
	 * tools and pega must be assigned before infEngine is derived from the context. Both
	 * initializers clear all per-run state, so a reused instance does not carry over errors or
	 * step numbers.
	 */
	public void cleanForReuse(PegaAPI aContext) {
		tools = aContext;
		pega = aContext;
		initializeStandardLocalVariables();
		initializeUserLocalVariables();
		infEngine = (pega == null) ? null : pega.getInfEngUtils();
	}

	/**
	 * A single static trace info is shared by all instances. perform uses it as the current trace
	 * info, and both unqualified-version methods read it.
	 */
	private static final ActivityTraceInfo oTraceInfo_0 = new ActivityTraceInfo("RULE-OBJ-ACTIVITY PEGAAES-DATA-ALERT PARSEPALREADINGS #20210617T022456.466 GMT", "PegaAES-Data-Alert parsePALReadings", "PegaAES", "09-01-01", false, false, "", "ACTIVITY", "20210617T022456.466 GMT", "Rule-Obj-Activity");

}
