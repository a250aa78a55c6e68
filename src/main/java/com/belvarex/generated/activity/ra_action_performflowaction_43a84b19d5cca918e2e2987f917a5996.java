/*
 * Performs a chosen flow action on an assignment of the primary work object, then writes an output
 * page or an error page. `perform` calls the `stepN_circum0` methods in order, and any step may
 * set the shared `nextBlock` label. Each later step runs only while the label is empty or equals
 * its own label: "Cont" at step 8, "CA" at 18, "Err" at 19, "Out" at 20. The label "***" matches
 * no step and so ends the run. Steps pass results to one another through instance fields (lock
 * state, interest page, flow name) and through the parameter page. Library functions are reached
 * through call sites linked lazily by the nested `Linkage` class, and `cleanForReuse` must reset
 * all state before an instance is run again.
 */
package com.belvarex.generated.activity;

import com.lanritec.belvarex.priv.FUAUtil;
import com.lanritec.belvarex.priv.InfEngUtils;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.context.PegaRequestor;
import com.lanritec.belvarex.priv.generator.DependentRuleInfo;
import com.lanritec.belvarex.priv.runtime.ITracerMetaData;
import com.lanritec.belvarex.priv.tracer.ActivityTraceInfo;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.PRAppRuntimeException;
import com.lanritec.belvarex.pub.PRRuntimeError;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidReferenceException;
import com.lanritec.belvarex.pub.context.PRStackFrame;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.dictionary.Dictionary;
import com.lanritec.belvarex.pub.generator.RuleNotFoundException;
import com.lanritec.belvarex.pub.runtime.AbstractActivity;
import com.lanritec.belvarex.pub.runtime.Activity;
import com.lanritec.belvarex.pub.runtime.ActivityTerminateException;
import com.lanritec.belvarex.pub.runtime.FUAReusable;
import com.lanritec.belvarex.pub.runtime.FUASupport;
import com.lanritec.belvarex.pub.runtime.IndeterminateConditionalException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.runtime.WebAllowable;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.platform.clipboard.query.ScalarValueQuery;
import com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * An instance holds per-run state in public fields, so it must not run two activities at once. It
 * is returned to a clean state through `cleanForReuse`, which both the constructor and the reuse
 * path call.
 */
public class ra_action_performflowaction_43a84b19d5cca918e2e2987f917a5996
	extends AbstractActivity
	implements Activity, FUAReusable, FUASupport, WebAllowable, ITracerMetaData {
	
	/**
	 * Used for the per-step debug lines in `perform` and for logging exceptions raised while a
	 * step's when-condition is evaluated.
	 */
	private static final LogHelper oLog = new LogHelper("Rule_Obj_Activity.performFlowAction.Work_.Action");
	
	/**
	 * Delegating to `cleanForReuse` gives a new instance exactly the same starting state as a
	 * reused one, including an empty `nextBlock`, so `perform` starts at step 1.
	 */
	public  ra_action_performflowaction_43a84b19d5cca918e2e2987f917a5996 (PegaAPI aContext) {
		cleanForReuse(aContext);
	}
	
	
	//Runs the steps in order; nextBlock selects the step a jump lands on.
	public void perform() {
		// One try covers every step. Exceptions from any step reach the catch blocks below, and
		// the finally always calls `activityEpilog`.
		try {	
			// The rule key also labels each step's stack frame. Steps 3, 4 and 6 attach it to
			// their messages when ShowMe validation is enabled.
			pz_CurrentRuleKey = "RULE-OBJ-ACTIVITY WORK- PERFORMFLOWACTION #20191029T000030.518 GMT";
			pz_CurrentCircumstance = "0";
			pz_CurrentTraceInfo = traceInfo;
			// When the prolog returns false, no step runs, but the finally block still calls the
			// epilog.
			if (pega.activityProlog(snapshotLocalVariables(), pz_CurrentTraceInfo)) {
				ClipboardPage thisStepPage = null;
				pz_Dictionary = tools.getThread().getDictionary();
				
				// `pz_Status` is reset before every step, so a false result from one step never
				// carries into the next. `pz_methodStatusUpdated` stays false from here until the
				// step's finally, and the `PRRuntimeException` handler reads that flag.
				pz_Status = true;
				// On a fresh or cleaned instance `nextBlock` is "", so step 1 always runs. Every
				// guard of this form skips its step while a jump label is pending.
				if ( nextBlock.equals("") ) {
					pz_methodStatusUpdated = false;
					pz_CurrentStepNum = "1";
					if (oLog.isDebugEnabled()) oLog.debug("Running step 1_circum0");
					// The frame is pushed before the try and popped in the finally, so the frame
					// stack stays balanced even when the step throws.
					PRStackFrame pz_StackFrame1_circum0 = pega.pushStackFrame(null, false, false, PRStackFrame.Type.ACTIVITY_STEP,
						"RULE-OBJ-ACTIVITY WORK- PERFORMFLOWACTION #20191029T000030.518 GMT Step: 1 Circum: 0");
					try {
						pz_Status = step1_circum0();
					}
					finally {
						pega.popStackFrame(pz_StackFrame1_circum0, false);
						pz_methodStatusUpdated = true;
					}
				}
				
				pz_Status = true;
				if ( nextBlock.equals("") ) {
					pz_methodStatusUpdated = false;
					pz_CurrentStepNum = "2";
					if (oLog.isDebugEnabled()) oLog.debug("Running step 2_circum0");
					PRStackFrame pz_StackFrame2_circum0 = pega.pushStackFrame(null, false, false, PRStackFrame.Type.ACTIVITY_STEP,
						"RULE-OBJ-ACTIVITY WORK- PERFORMFLOWACTION #20191029T000030.518 GMT Step: 2 Circum: 0");
					try {
						pz_Status = step2_circum0();
					}
					finally {
						pega.popStackFrame(pz_StackFrame2_circum0, false);
						pz_methodStatusUpdated = true;
					}
				}
				
				pz_Status = true;
				if ( nextBlock.equals("") ) {
					pz_methodStatusUpdated = false;
					pz_CurrentStepNum = "3";
					if (oLog.isDebugEnabled()) oLog.debug("Running step 3_circum0");
					PRStackFrame pz_StackFrame3_circum0 = pega.pushStackFrame(null, false, false, PRStackFrame.Type.ACTIVITY_STEP,
						"RULE-OBJ-ACTIVITY WORK- PERFORMFLOWACTION #20191029T000030.518 GMT Step: 3 Circum: 0");
					try {
						pz_Status = step3_circum0();
					}
					finally {
						pega.popStackFrame(pz_StackFrame3_circum0, false);
						pz_methodStatusUpdated = true;
					}
				}
				
				pz_Status = true;
				if ( nextBlock.equals("") ) {
					pz_methodStatusUpdated = false;
					pz_CurrentStepNum = "4";
					if (oLog.isDebugEnabled()) oLog.debug("Running step 4_circum0");
					PRStackFrame pz_StackFrame4_circum0 = pega.pushStackFrame(null, false, false, PRStackFrame.Type.ACTIVITY_STEP,
						"RULE-OBJ-ACTIVITY WORK- PERFORMFLOWACTION #20191029T000030.518 GMT Step: 4 Circum: 0");
					try {
						pz_Status = step4_circum0();
					}
					finally {
						pega.popStackFrame(pz_StackFrame4_circum0, false);
						pz_methodStatusUpdated = true;
					}
				}
				
				pz_Status = true;
				if ( nextBlock.equals("") ) {
					pz_methodStatusUpdated = false;
					pz_CurrentStepNum = "5";
					if (oLog.isDebugEnabled()) oLog.debug("Running step 5_circum0");
					PRStackFrame pz_StackFrame5_circum0 = pega.pushStackFrame(null, false, false, PRStackFrame.Type.ACTIVITY_STEP,
						"RULE-OBJ-ACTIVITY WORK- PERFORMFLOWACTION #20191029T000030.518 GMT Step: 5 Circum: 0");
					try {
						pz_Status = step5_circum0();
					}
					finally {
						pega.popStackFrame(pz_StackFrame5_circum0, false);
						pz_methodStatusUpdated = true;
					}
				}
				
				pz_Status = true;
				if ( nextBlock.equals("") ) {
					pz_methodStatusUpdated = false;
					pz_CurrentStepNum = "6";
					if (oLog.isDebugEnabled()) oLog.debug("Running step 6_circum0");
					PRStackFrame pz_StackFrame6_circum0 = pega.pushStackFrame(null, false, false, PRStackFrame.Type.ACTIVITY_STEP,
						"RULE-OBJ-ACTIVITY WORK- PERFORMFLOWACTION #20191029T000030.518 GMT Step: 6 Circum: 0");
					try {
						pz_Status = step6_circum0();
					}
					finally {
						pega.popStackFrame(pz_StackFrame6_circum0, false);
						pz_methodStatusUpdated = true;
					}
				}
				
				pz_Status = true;
				if ( nextBlock.equals("") ) {
					pz_methodStatusUpdated = false;
					pz_CurrentStepNum = "7";
					if (oLog.isDebugEnabled()) oLog.debug("Running step 7_circum0");
					PRStackFrame pz_StackFrame7_circum0 = pega.pushStackFrame(null, false, false, PRStackFrame.Type.ACTIVITY_STEP,
						"RULE-OBJ-ACTIVITY WORK- PERFORMFLOWACTION #20191029T000030.518 GMT Step: 7 Circum: 0");
					try {
						pz_Status = step7_circum0();
					}
					finally {
						pega.popStackFrame(pz_StackFrame7_circum0, false);
						pz_methodStatusUpdated = true;
					}
				}
				
				pz_Status = true;
				// Step 8 is the landing point for the "Cont" label set by steps 5 and 6. Clearing
				// the label here lets the steps after it run again. Example: step 5 sets "Cont"
				// for a temporary object, steps 6 and 7 are skipped, and step 8 runs and resets
				// `nextBlock` to "".
				if ( nextBlock.equals("") || nextBlock.equals("Cont") ) {
					nextBlock="";
					pz_methodStatusUpdated = false;
					pz_CurrentStepNum = "8";
					if (oLog.isDebugEnabled()) oLog.debug("Running step 8_circum0");
					PRStackFrame pz_StackFrame8_circum0 = pega.pushStackFrame(null, false, false, PRStackFrame.Type.ACTIVITY_STEP,
						"RULE-OBJ-ACTIVITY WORK- PERFORMFLOWACTION #20191029T000030.518 GMT Step: 8 Circum: 0");
					try {
						pz_Status = step8_circum0();
					}
					finally {
						pega.popStackFrame(pz_StackFrame8_circum0, false);
						pz_methodStatusUpdated = true;
					}
				}
				
				pz_Status = true;
				if ( nextBlock.equals("") ) {
					pz_methodStatusUpdated = false;
					pz_CurrentStepNum = "9";
					if (oLog.isDebugEnabled()) oLog.debug("Running step 9_circum0");
					// The default step page is fetched and then replaced by the page named in the
					// `assignPage` parameter. By this point that is either the caller's value or
					// "newAssignPage" from step 2, and this page becomes the step page of step 9.
					thisStepPage = tools.getStepPage();
					thisStepPage = tools.findPage( tools.getParamValue("assignPage"), true);
					PRStackFrame pz_StackFrame9_circum0 = pega.pushStackFrame(null, thisStepPage, false, false, PRStackFrame.Type.ACTIVITY_STEP,
						"RULE-OBJ-ACTIVITY WORK- PERFORMFLOWACTION #20191029T000030.518 GMT Step: 9 Circum: 0");
					try {
						pz_Status = step9_circum0();
					}
					finally {
						pega.popStackFrame(pz_StackFrame9_circum0, false);
						pz_methodStatusUpdated = true;
					}
				}
				
				pz_Status = true;
				if ( nextBlock.equals("") ) {
					pz_methodStatusUpdated = false;
					pz_CurrentStepNum = "10";
					if (oLog.isDebugEnabled()) oLog.debug("Running step 10_circum0");
					thisStepPage = tools.getStepPage();
					thisStepPage = tools.findPage( tools.getParamValue("assignPage"), true);
					// When the first lookup returns null, step 10 retries with the second argument
					// false. If that yields a writable page, the page is given class "Assign-"
					// before it becomes the step page.
					if (thisStepPage == null)
					{
						thisStepPage = tools.findPage( tools.getParamValue("assignPage"), false);
						if (thisStepPage != null && !thisStepPage.isReadOnly()) thisStepPage.putString("pxObjClass", "Assign-");
					}
					PRStackFrame pz_StackFrame10_circum0 = pega.pushStackFrame(null, thisStepPage, false, false, PRStackFrame.Type.ACTIVITY_STEP,
						"RULE-OBJ-ACTIVITY WORK- PERFORMFLOWACTION #20191029T000030.518 GMT Step: 10 Circum: 0");
					try {
						pz_Status = step10_circum0();
					}
					finally {
						pega.popStackFrame(pz_StackFrame10_circum0, false);
						pz_methodStatusUpdated = true;
					}
				}
				
				pz_Status = true;
				if ( nextBlock.equals("") ) {
					pz_methodStatusUpdated = false;
					pz_CurrentStepNum = "11";
					if (oLog.isDebugEnabled()) oLog.debug("Running step 11_circum0");
					PRStackFrame pz_StackFrame11_circum0 = pega.pushStackFrame(null, false, false, PRStackFrame.Type.ACTIVITY_STEP,
						"RULE-OBJ-ACTIVITY WORK- PERFORMFLOWACTION #20191029T000030.518 GMT Step: 11 Circum: 0");
					try {
						pz_Status = step11_circum0();
					}
					finally {
						pega.popStackFrame(pz_StackFrame11_circum0, false);
						pz_methodStatusUpdated = true;
					}
				}
				
				pz_Status = true;
				if ( nextBlock.equals("") ) {
					pz_methodStatusUpdated = false;
					pz_CurrentStepNum = "12";
					if (oLog.isDebugEnabled()) oLog.debug("Running step 12_circum0");
					PRStackFrame pz_StackFrame12_circum0 = pega.pushStackFrame(null, false, false, PRStackFrame.Type.ACTIVITY_STEP,
						"RULE-OBJ-ACTIVITY WORK- PERFORMFLOWACTION #20191029T000030.518 GMT Step: 12 Circum: 0");
					try {
						pz_Status = step12_circum0();
					}
					finally {
						pega.popStackFrame(pz_StackFrame12_circum0, false);
						pz_methodStatusUpdated = true;
					}
				}
				
				pz_Status = true;
				if ( nextBlock.equals("") ) {
					pz_methodStatusUpdated = false;
					pz_CurrentStepNum = "14";
					if (oLog.isDebugEnabled()) oLog.debug("Running step 14_circum0");
					PRStackFrame pz_StackFrame14_circum0 = pega.pushStackFrame(null, false, false, PRStackFrame.Type.ACTIVITY_STEP,
						"RULE-OBJ-ACTIVITY WORK- PERFORMFLOWACTION #20191029T000030.518 GMT Step: 14 Circum: 0");
					try {
						pz_Status = step14_circum0();
					}
					finally {
						pega.popStackFrame(pz_StackFrame14_circum0, false);
						pz_methodStatusUpdated = true;
					}
				}
				
				pz_Status = true;
				if ( nextBlock.equals("") ) {
					pz_methodStatusUpdated = false;
					pz_CurrentStepNum = "15";
					if (oLog.isDebugEnabled()) oLog.debug("Running step 15_circum0");
					PRStackFrame pz_StackFrame15_circum0 = pega.pushStackFrame(null, false, false, PRStackFrame.Type.ACTIVITY_STEP,
						"RULE-OBJ-ACTIVITY WORK- PERFORMFLOWACTION #20191029T000030.518 GMT Step: 15 Circum: 0");
					try {
						pz_Status = step15_circum0();
					}
					finally {
						pega.popStackFrame(pz_StackFrame15_circum0, false);
						pz_methodStatusUpdated = true;
					}
				}
				
				pz_Status = true;
				if ( nextBlock.equals("") ) {
					pz_methodStatusUpdated = false;
					pz_CurrentStepNum = "16";
					if (oLog.isDebugEnabled()) oLog.debug("Running step 16_circum0");
					thisStepPage = tools.getStepPage();
					thisStepPage = tools.findPage( tools.getParamValue("assignPage"), true);
					PRStackFrame pz_StackFrame16_circum0 = pega.pushStackFrame(null, thisStepPage, false, false, PRStackFrame.Type.ACTIVITY_STEP,
						"RULE-OBJ-ACTIVITY WORK- PERFORMFLOWACTION #20191029T000030.518 GMT Step: 16 Circum: 0");
					try {
						pz_Status = step16_circum0();
					}
					finally {
						pega.popStackFrame(pz_StackFrame16_circum0, false);
						pz_methodStatusUpdated = true;
					}
				}
				
				pz_Status = true;
				if ( nextBlock.equals("") ) {
					pz_methodStatusUpdated = false;
					pz_CurrentStepNum = "17";
					if (oLog.isDebugEnabled()) oLog.debug("Running step 17_circum0");
					thisStepPage = tools.getStepPage();
					thisStepPage = tools.findPage( tools.getParamValue("assignPage"), true);
					if (thisStepPage == null)
					{
						thisStepPage = tools.findPage( tools.getParamValue("assignPage"), false);
						if (thisStepPage != null && !thisStepPage.isReadOnly()) thisStepPage.putString("pxObjClass", "Assign-");
					}
					PRStackFrame pz_StackFrame17_circum0 = pega.pushStackFrame(null, thisStepPage, false, false, PRStackFrame.Type.ACTIVITY_STEP,
						"RULE-OBJ-ACTIVITY WORK- PERFORMFLOWACTION #20191029T000030.518 GMT Step: 17 Circum: 0");
					try {
						pz_Status = step17_circum0();
					}
					finally {
						pega.popStackFrame(pz_StackFrame17_circum0, false);
						pz_methodStatusUpdated = true;
					}
				}
				
				pz_Status = true;
				// Step 18 is the landing point for "CA" from step 16, which skips the timing
				// update in step 17 for temporary objects or when lock checks are turned off. The
				// label is cleared so that the transitions of step 18 decide what follows.
				if ( nextBlock.equals("") || nextBlock.equals("CA") ) {
					nextBlock="";
					pz_methodStatusUpdated = false;
					pz_CurrentStepNum = "18";
					if (oLog.isDebugEnabled()) oLog.debug("Running step 18_circum0");
					thisStepPage = tools.getStepPage();
					thisStepPage = tools.findPage( tools.getParamValue("assignPage"), true);
					PRStackFrame pz_StackFrame18_circum0 = pega.pushStackFrame(null, thisStepPage, false, false, PRStackFrame.Type.ACTIVITY_STEP,
						"RULE-OBJ-ACTIVITY WORK- PERFORMFLOWACTION #20191029T000030.518 GMT Step: 18 Circum: 0");
					try {
						pz_Status = step18_circum0();
					}
					finally {
						pega.popStackFrame(pz_StackFrame18_circum0, false);
						pz_methodStatusUpdated = true;
					}
				}
				
				pz_Status = true;
				// Step 19 runs only after steps 12 or 18 set "Err", or when no label is pending.
				// Step 18 never leaves the label empty, so in practice this step is reached only
				// through "Err".
				if ( nextBlock.equals("") || nextBlock.equals("Err") ) {
					nextBlock="";
					pz_methodStatusUpdated = false;
					pz_CurrentStepNum = "19";
					if (oLog.isDebugEnabled()) oLog.debug("Running step 19_circum0");
					PRStackFrame pz_StackFrame19_circum0 = pega.pushStackFrame(null, false, false, PRStackFrame.Type.ACTIVITY_STEP,
						"RULE-OBJ-ACTIVITY WORK- PERFORMFLOWACTION #20191029T000030.518 GMT Step: 19 Circum: 0");
					try {
						pz_Status = step19_circum0();
					}
					finally {
						pega.popStackFrame(pz_StackFrame19_circum0, false);
						pz_methodStatusUpdated = true;
					}
				}
				
				pz_Status = true;
				// "Out" is set by steps 3, 4, 5, 8, 9, 15 and 18. Step 19 and the failure path of
				// step 7 set "***" instead, so step 20 is skipped after an error page has been
				// written.
				if ( nextBlock.equals("") || nextBlock.equals("Out") ) {
					nextBlock="";
					pz_methodStatusUpdated = false;
					pz_CurrentStepNum = "20";
					if (oLog.isDebugEnabled()) oLog.debug("Running step 20_circum0");
					PRStackFrame pz_StackFrame20_circum0 = pega.pushStackFrame(null, false, false, PRStackFrame.Type.ACTIVITY_STEP,
						"RULE-OBJ-ACTIVITY WORK- PERFORMFLOWACTION #20191029T000030.518 GMT Step: 20 Circum: 0");
					try {
						pz_Status = step20_circum0();
					}
					finally {
						pega.popStackFrame(pz_StackFrame20_circum0, false);
						pz_methodStatusUpdated = true;
					}
				}
			}
		}
		catch (ActivityTerminateException ate) {
			// Termination and application exceptions pass through untouched: no `.pxMethodStatus`
			// write and no step exception report.
			throw ate;
		}
		catch (PRAppRuntimeException arte) {
			throw arte;
		}
		catch (PRRuntimeException prre) {
			// A step's own exception first passes through that step's finally, which sets the flag
			// true. So this write happens only for failures outside a step body, such as pushing
			// its frame or finding its step page. Step bodies record their status through
			// `activityStepStatusUpdateForException`.
			if (!pz_methodStatusUpdated) pega.setThreadPropertyValue(".pxMethodStatus", prre.toString());
			pega.activityStepExceptionHandler(prre, snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum);
			throw prre;
		}
		catch (RuntimeException re) {
			// Any other runtime exception always overwrites `.pxMethodStatus` with its
			// `toString()` before it is reported and rethrown.
			pega.setThreadPropertyValue(".pxMethodStatus", re.toString());
			pega.activityStepExceptionHandler(re, snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum);
			throw re;
		}
		finally {
			// Runs on every exit path, including early termination and rethrown exceptions, so
			// each prolog is paired with an epilog.
			pega.activityEpilog(snapshotLocalVariables(), pz_CurrentTraceInfo);
		}
	}
	
	
	public void fuaInit() {
	};
	
	public void fuaDestroy() {
	};
	
	/**
	 * Returned by `isAllowedInWeb`. The constant is always true for this class.
	 */
	private static final boolean isAllowedInWeb = true;
	public boolean isAllowedInWeb(){
		return isAllowedInWeb;
	};
	/**
	 * Holds one rule name and is returned by `getUsedRules`.
	 */
	private static final String[] oDependencies = {
	"Rule-Obj-Activity:PERFORMFLOWACTION"
	};
	
	public String[] getUsedRules(){return oDependencies;};
	/**
	 * A one-element array describing the rule this class implements; it is returned as is by
	 * `getDependentRuleInfos`.
	 */
	private static final DependentRuleInfo[] oDependentRuleInfos = {
		new DependentRuleInfo(
		"PERFORMFLOWACTION",
		"Rule-Obj-Activity",
		"WORK-",
		false,
		"",
		"Pega-ProcessEngine",
		"08-04-01",
		"RULE-OBJ-ACTIVITY WORK- PERFORMFLOWACTION #20191029T000030.518 GMT",
		"!PERFORMFLOWACTION",
		true,
		false,
		"ABSOLUTE_ULTIMATE_STEP_PAGE",
		1214951871)
	};
	public DependentRuleInfo[] getDependentRuleInfos(){return oDependentRuleInfos;};
	
/**
 * Returns a fixed string. Being static, it can be read without creating an instance.
 */
public static String getFUAContentHash(){return "da881d25a93edeb1f448114b5479bf9f";}

/**
 * "Work-" is also the class named in every `invokeActivity` call made by steps 7, 11, 19 and 20.
 */
public String getDefinitionAppliesToClass() { return "Work-";}
public String getAspect()					{ return "Action"; }




/**
 * Prepares the output parameters. A blank `OutputPageName` becomes "pyOutput", and if that page
 * already exists its old status is cleared and its error list removed, so results of an earlier
 * call do not show through.
 */
public boolean step1_circum0 () {
	tools.getStepPage();
	boolean pz_StepStat = true;
	boolean pz_AttemptedStep = false;
	// The page-parameter fields are refreshed at the start of each Java step from the current
	// parameter values. `cleanForReuse` sets them back to null.
	pageParam_assignPage = tools.findPage(tools.getParamValue("assignPage"));
	pageParam_OutputPageName = tools.findPage(tools.getParamValue("OutputPageName"));

	pega.activityStepProlog(snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Java");
	try
	{
		//this step is unconditional, so no pre-step indeterminate condition check
		PRStackFrame pz_methodFrame = pega.pushStackFrame("Java", null, false, true);
		pz_AttemptedStep = true;
		try {
			// A parameter that was never passed reads as "" here, so a missing and an empty
			// `OutputPageName` are both defaulted.
			if ( tools.getParamValue("OutputPageName") . equals ( "" ) )
				{
				// Default output page name
				tools . putParamValue ( "OutputPageName" , "pyOutput" ) ;
				}
			ClipboardPage op = tools . findPage ( tools . getParamValue ( "OutputPageName" ) ) ;
			if ( op != null )
				{
				// `pyStatus` is cleared in place, while `pyErrors` is removed as a whole property.
				// Either way, a later `setOutput` or `setPageErrors` starts from an empty state.
				op . getProperty ( "pyStatus" ) . clearValue ( ) ;
				op . getProperty ( "pyErrors" ) . removeFromClipboard ( ) ;
				}
		} finally {
			// Forward chaining runs after the body even when the body throws. The nested finally
			// then unwinds the method frame whether or not chaining itself fails.
			try {infEngine.forwardChain(tools);}
			finally {
				pega.unwind(pz_methodFrame, true);
			}
		}
	}
	catch (ActivityTerminateException ate) {
		throw ate;
	}
	catch (PRAppRuntimeException arte) {
		throw arte;
	}
	catch (RuntimeException re) {
		FUAUtil.activityStepStatusUpdateForException(pega, re);
		pega.activityStepExceptionHandler(re, snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum);
		throw re;
	}
	finally {
		pz_CurrentStepNum = "1";
		pega.activityStepEpilog(snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Java", pz_AttemptedStep);
	}
	return pz_StepStat;
}
/**
 * Runs only when `assignPage` is blank, and then names the assignment page "newAssignPage" for all
 * later lookups by steps 8, 9, 10, 12, 15, 16, 17 and 18.
 */
public boolean step2_circum0 () {
	tools.getStepPage();
	boolean pz_StepStat = true;
	boolean pz_CheckMessage = true;
	boolean pz_AttemptedStep = false;

	// Default the assignment page name when none was passed
	pega.activityStepProlog(snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Property-Set");
	try
	{
		PRStackFrame pz_preStackFrame = pega.pushStackFrame("Preconditions", null, false, true);
		try {
			// The prolog and epilog around the condition record both the expression text and its
			// result for tracing.
			pega.activityStepWhenExpressionProlog(pz_CurrentTraceInfo, "@IsParamBlank(tools, \"assignPage\")");
			try {
				// The library function is found by its signature string. A null result would fail
				// when unboxed; that exception is caught below and becomes an
				// `IndeterminateConditionalException`.
				boolean pz_1 = (Boolean) pega.resolveMethodCall("IsParamBlank--(Activity,String)",  "IsParamBlank",  null, null, new Object[] { tools, "assignPage" });
				
				pega.activityStepWhenExpressionEpilog(pz_CurrentTraceInfo, "@IsParamBlank(tools, \"assignPage\")", pz_1);
				if( pz_1 ) { 
				} else {
					// Returning false leaves `nextBlock` empty, so `perform` simply continues with
					// step 3.
					pega.activityStepSkipped("Skip Step / exit remaining iterations");
					return false;
				}
			} catch (RuntimeException anyException) {
				oLog.error("Exception caught while evaluating when",anyException);
				throw new IndeterminateConditionalException("@IsParamBlank(tools, \"assignPage\") " + anyException.getMessage(), anyException);
			}
		} finally {
			// Runs whether the condition passed, skipped the step or threw. It is given the
			// precondition frame so it can close it.
			FUAUtil.activityPreTranIndeterminateConditionalCheck(pega, pz_CheckMessage, pz_preStackFrame);
		}
		PRStackFrame pz_methodFrame = pega.pushStackFrame("Property-Set", null, false, true);
		pz_AttemptedStep = true;
		try {
			tools . putParamValue ( "assignPage" , '*' , "newAssignPage" ) ;
		} finally {
			try {infEngine.forwardChain(tools);}
			finally {
				pega.unwind(pz_methodFrame, true);
			}
		}
	}
	catch (ActivityTerminateException ate) {
		throw ate;
	}
	catch (PRAppRuntimeException arte) {
		throw arte;
	}
	catch (RuntimeException re) {
		FUAUtil.activityStepStatusUpdateForException(pega, re);
		pega.activityStepExceptionHandler(re, snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum);
		throw re;
	}
	finally {
		pz_CurrentStepNum = "2";
		pega.activityStepEpilog(snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Property-Set", pz_AttemptedStep);
	}
	return pz_StepStat;
}
/**
 * Requires a `flowName` parameter. When it is blank, an error message is added to the primary page
 * and the run jumps to step 20 to return the output page.
 */
public boolean step3_circum0 () {
	tools.getStepPage();
	boolean pz_StepStat = true;
	boolean pz_CheckMessage = true;
	boolean pz_AttemptedStep = false;

	// Report a missing flow name and jump to the output step
	pega.activityStepProlog(snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Page-Set-Messages");
	try
	{
		try
		{
			PRStackFrame pz_preStackFrame = pega.pushStackFrame("Preconditions", null, false, true);
			try {
				pega.activityStepWhenExpressionProlog(pz_CurrentTraceInfo, "@IsParamBlank(tools, \"flowName\")");
				try {
					boolean pz_2 = (Boolean) pega.resolveMethodCall("IsParamBlank--(Activity,String)",  "IsParamBlank",  null, null, new Object[] { tools, "flowName" });
					
					pega.activityStepWhenExpressionEpilog(pz_CurrentTraceInfo, "@IsParamBlank(tools, \"flowName\")", pz_2);
					if( pz_2 ) { 
					} else {
						pega.activityStepSkipped("Skip Step / exit remaining iterations");
						return false;
					}
				} catch (RuntimeException anyException) {
					oLog.error("Exception caught while evaluating when",anyException);
					throw new IndeterminateConditionalException("@IsParamBlank(tools, \"flowName\") " + anyException.getMessage(), anyException);
				}
			} finally {
				FUAUtil.activityPreTranIndeterminateConditionalCheck(pega, pz_CheckMessage, pz_preStackFrame);
			}
			PRStackFrame pz_methodFrame = pega.pushStackFrame("Page-Set-Messages", null, false, true);
			pz_AttemptedStep = true;
			try {
				ClipboardPage targetPage = null;
				String keyToPass;

				// Messages go on the primary page. A missing primary page fails with
				// `InvalidReferenceException`, which the catch below reports and rethrows.
				targetPage = tools.getPrimaryPage();
				if (targetPage == null ) throw new InvalidReferenceException("", "this step page does not exist and cannot be modified");

				// The rule key is attached only when ShowMe validation is on, so the message can
				// be traced back to this rule. Otherwise the key is null.
				keyToPass = ((PegaRequestor)tools.getRequestor()).isShowMeValidationEnabled() ? pz_CurrentRuleKey : null;
				targetPage.addMessageWithKey(String.valueOf("(Work-)" + String.valueOf("RequiredParameter\tflowName")), keyToPass);
			} finally {
				try {infEngine.forwardChain(tools);}
				finally {
					pega.unwind(pz_methodFrame, true);
				}
			}
		}
		catch (ActivityTerminateException ate) {
			throw ate;
		}
		catch (PRAppRuntimeException arte) {
			throw arte;
		}
		catch (RuntimeException re) {
			FUAUtil.activityStepStatusUpdateForException(pega, re);
			pega.activityStepExceptionHandler(re, snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum);
			throw re;
		}
		// The transition frame is separate from the method frame. It is closed by the check in the
		// finally even when the step returns early.
		PRStackFrame pz_tranStackFrame = pega.pushStackFrame(null, false, true,PRStackFrame.Type.TRANSITIONS);
		try {
			boolean pz__1 = true;
			if( !pz__1 ) {
				return pz_StepStat;
			}
			// With "Out" set, `perform` skips steps 4 through 19 and runs only step 20.
			nextBlock="Out";
		} finally {
			FUAUtil.activityPreTranIndeterminateConditionalCheck(pega, pz_CheckMessage, pz_tranStackFrame);
		}
		return false;
	}
	finally {
		pz_CurrentStepNum = "3";
		pega.activityStepEpilog(snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Page-Set-Messages", pz_AttemptedStep);
	}
}
/**
 * Same shape as step 3, for a blank `actionName`. It adds a no-action-chosen message and jumps to
 * step 20.
 */
public boolean step4_circum0 () {
	tools.getStepPage();
	boolean pz_StepStat = true;
	boolean pz_CheckMessage = true;
	boolean pz_AttemptedStep = false;

	// Report a missing action name and jump to the output step
	pega.activityStepProlog(snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Page-Set-Messages");
	try
	{
		try
		{
			PRStackFrame pz_preStackFrame = pega.pushStackFrame("Preconditions", null, false, true);
			try {
				pega.activityStepWhenExpressionProlog(pz_CurrentTraceInfo, "@IsParamBlank(tools, \"actionName\")");
				try {
					boolean pz_3 = (Boolean) pega.resolveMethodCall("IsParamBlank--(Activity,String)",  "IsParamBlank",  null, null, new Object[] { tools, "actionName" });
					
					pega.activityStepWhenExpressionEpilog(pz_CurrentTraceInfo, "@IsParamBlank(tools, \"actionName\")", pz_3);
					if( pz_3 ) { 
					} else {
						pega.activityStepSkipped("Skip Step / exit remaining iterations");
						return false;
					}
				} catch (RuntimeException anyException) {
					oLog.error("Exception caught while evaluating when",anyException);
					throw new IndeterminateConditionalException("@IsParamBlank(tools, \"actionName\") " + anyException.getMessage(), anyException);
				}
			} finally {
				FUAUtil.activityPreTranIndeterminateConditionalCheck(pega, pz_CheckMessage, pz_preStackFrame);
			}
			PRStackFrame pz_methodFrame = pega.pushStackFrame("Page-Set-Messages", null, false, true);
			pz_AttemptedStep = true;
			try {
				ClipboardPage targetPage = null;
				String keyToPass;

				targetPage = tools.getPrimaryPage();
				if (targetPage == null ) throw new InvalidReferenceException("", "this step page does not exist and cannot be modified");

				keyToPass = ((PegaRequestor)tools.getRequestor()).isShowMeValidationEnabled() ? pz_CurrentRuleKey : null;
				targetPage.addMessageWithKey(String.valueOf("(Work-)" + String.valueOf("NoFlowActionChosen")), keyToPass);
			} finally {
				try {infEngine.forwardChain(tools);}
				finally {
					pega.unwind(pz_methodFrame, true);
				}
			}
		}
		catch (ActivityTerminateException ate) {
			throw ate;
		}
		catch (PRAppRuntimeException arte) {
			throw arte;
		}
		catch (RuntimeException re) {
			FUAUtil.activityStepStatusUpdateForException(pega, re);
			pega.activityStepExceptionHandler(re, snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum);
			throw re;
		}
		PRStackFrame pz_tranStackFrame = pega.pushStackFrame(null, false, true,PRStackFrame.Type.TRANSITIONS);
		try {
			boolean pz__2 = true;
			if( !pz__2 ) {
				return pz_StepStat;
			}
			nextBlock="Out";
		} finally {
			FUAUtil.activityPreTranIndeterminateConditionalCheck(pega, pz_CheckMessage, pz_tranStackFrame);
		}
		return false;
	}
	finally {
		pz_CurrentStepNum = "4";
		pega.activityStepEpilog(snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Page-Set-Messages", pz_AttemptedStep);
	}
}
/**
 * Records whether the work object's lock is still held, and when it was last touched, into
 * `lockGone` and `lockUpdateTime`. Steps 6, 16 and 17 read both fields. Temporary objects and
 * callers passing `skipLockCheckAndTimings` jump straight to step 8.
 */
public boolean step5_circum0 () {
	ClipboardPage myStepPage = tools.getStepPage();
	boolean pz_StepStat = true;
	boolean pz_CheckMessage = true;
	boolean pz_AttemptedStep = false;
	pageParam_assignPage = tools.findPage(tools.getParamValue("assignPage"));
	pageParam_OutputPageName = tools.findPage(tools.getParamValue("OutputPageName"));

	// Read the lock state and time of the work object
	pega.activityStepProlog(snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Java");
	try
	{
		PRStackFrame pz_preStackFrame = pega.pushStackFrame("Preconditions", null, false, true);
		try {
			pega.activityStepWhenExpressionProlog(pz_CurrentTraceInfo, ".pyTemporaryObject");
			try {
				// Evaluating a property on a missing step page is reported as an indeterminate
				// condition rather than as a plain null dereference.
				if (myStepPage==null)
					throw new InvalidReferenceException(".pyTemporaryObject", "FUAInstance-NullMyStepPage");
				boolean pz_5 = pyTemporaryObjectQuery.resolveToBoolean(tools, myStepPage, 'S');
				
				pega.activityStepWhenExpressionEpilog(pz_CurrentTraceInfo, ".pyTemporaryObject", pz_5);
				if( pz_5 ) { 
					// "Cont" makes `perform` skip steps 6 and 7 and resume at step 8. In that case
					// `lockGone` and `lockUpdateTime` keep their reset values, false and "".
					nextBlock="Cont";
					pega.activityStepSkipped("Jump To Step");
					return false;
				}
			} catch (RuntimeException anyException) {
				oLog.error("Exception caught while evaluating when",anyException);
				throw new IndeterminateConditionalException(".pyTemporaryObject " + anyException.getMessage(), anyException);
			}
			pega.activityStepWhenExpressionProlog(pz_CurrentTraceInfo, "Param.skipLockCheckAndTimings==true");
			try {
				boolean pz_6 = tools.getParamAsBoolean('S' ,"skipLockCheckAndTimings");
				
				pega.activityStepWhenExpressionEpilog(pz_CurrentTraceInfo, "Param.skipLockCheckAndTimings==true", pz_6);
				if( pz_6 ) { 
					nextBlock="Cont";
					pega.activityStepSkipped("Jump To Step");
					return false;
				}
			} catch (RuntimeException anyException) {
				oLog.error("Exception caught while evaluating when",anyException);
				throw new IndeterminateConditionalException("Param.skipLockCheckAndTimings==true " + anyException.getMessage(), anyException);
			}
		} finally {
			FUAUtil.activityPreTranIndeterminateConditionalCheck(pega, pz_CheckMessage, pz_preStackFrame);
		}
		PRStackFrame pz_methodFrame = pega.pushStackFrame("Java", null, false, true);
		pz_AttemptedStep = true;
		try {
			try
			{
			// A fresh lock page is created for each check; the lock details are read from it
			// afterwards.
			ClipboardPage lockPage = tools . createPage ( "System-Locks" , "" ) ;
			if ( tools . getDatabase ( ) . getLockManager ( ) . isLocked ( myStepPage , lockPage ) )
				{
				lockGone = false ;
				lockUpdateTime = lockPage . getString ( ".pxUpdateDateTime" ) ;
				// A lock that was never updated has an empty update time, so its creation time is
				// used instead. Example: update "" and create "X" give `lockUpdateTime` = "X".
				if ( lockUpdateTime . equals ( "" ) )
					{
					lockUpdateTime = lockPage . getString ( ".pxCreateDateTime" ) ;
					}
				}
			else
				{
				// No lock is held. Step 6 then adds the lock-required message and step 7 ends the
				// run through `setOutput`.
				lockGone = true ;
				lockUpdateTime = "" ;
				}
			}
			catch ( DatabaseException e )
				{
				// A lock-manager database failure becomes a message on the step page and a jump to
				// step 20, skipping the lock message of step 6.
				myStepPage . addMessage ( e . getMessage ( ) ) ;
				nextBlock = "Out" ;
				}
		} finally {
			try {infEngine.forwardChain(tools);}
			finally {
				pega.unwind(pz_methodFrame, true);
			}
		}
	}
	catch (ActivityTerminateException ate) {
		throw ate;
	}
	catch (PRAppRuntimeException arte) {
		throw arte;
	}
	catch (RuntimeException re) {
		FUAUtil.activityStepStatusUpdateForException(pega, re);
		pega.activityStepExceptionHandler(re, snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum);
		throw re;
	}
	finally {
		pz_CurrentStepNum = "5";
		pega.activityStepEpilog(snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Java", pz_AttemptedStep);
	}
	return pz_StepStat;
}
/**
 * Runs only when step 5 found no lock. It adds a lock-required message to the primary page and
 * lets step 7 end the run. When the lock is held, it jumps to "Cont" instead.
 */
public boolean step6_circum0 () {
	tools.getStepPage();
	boolean pz_StepStat = true;
	boolean pz_CheckMessage = true;
	boolean pz_AttemptedStep = false;

	// Report that the work object is not locked
	pega.activityStepProlog(snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Page-Set-Messages");
	try
	{
		PRStackFrame pz_preStackFrame = pega.pushStackFrame("Preconditions", null, false, true);
		try {
			pega.activityStepWhenExpressionProlog(pz_CurrentTraceInfo, "Local.lockGone==true");
			try {
				boolean pz_7 = lockGone;
				
				pega.activityStepWhenExpressionEpilog(pz_CurrentTraceInfo, "Local.lockGone==true", pz_7);
				if( pz_7 ) { 
				} else {
					// Jumping to "Cont" here is what skips step 7, which would otherwise end the
					// activity with a not-locked status.
					nextBlock="Cont";
					pega.activityStepSkipped("Jump To Step");
					return false;
				}
			} catch (RuntimeException anyException) {
				oLog.error("Exception caught while evaluating when",anyException);
				throw new IndeterminateConditionalException("Local.lockGone==true " + anyException.getMessage(), anyException);
			}
		} finally {
			FUAUtil.activityPreTranIndeterminateConditionalCheck(pega, pz_CheckMessage, pz_preStackFrame);
		}
		PRStackFrame pz_methodFrame = pega.pushStackFrame("Page-Set-Messages", null, false, true);
		pz_AttemptedStep = true;
		try {
			ClipboardPage targetPage = null;
			String keyToPass;

			targetPage = tools.getPrimaryPage();
			if (targetPage == null ) throw new InvalidReferenceException("", "this step page does not exist and cannot be modified");

			keyToPass = ((PegaRequestor)tools.getRequestor()).isShowMeValidationEnabled() ? pz_CurrentRuleKey : null;
			targetPage.addMessageWithKey(String.valueOf("(Work-)" + String.valueOf("LockRequired")), keyToPass);
		} finally {
			try {infEngine.forwardChain(tools);}
			finally {
				pega.unwind(pz_methodFrame, true);
			}
		}
	}
	catch (ActivityTerminateException ate) {
		throw ate;
	}
	catch (PRAppRuntimeException arte) {
		throw arte;
	}
	catch (RuntimeException re) {
		FUAUtil.activityStepStatusUpdateForException(pega, re);
		pega.activityStepExceptionHandler(re, snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum);
		throw re;
	}
	finally {
		pz_CurrentStepNum = "6";
		pega.activityStepEpilog(snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Page-Set-Messages", pz_AttemptedStep);
	}
	return pz_StepStat;
}
/**
 * Reached only when step 6 found no lock and did not jump. It branches to `setOutput` with a
 * not-locked status and then ends this activity.
 */
public boolean step7_circum0 () {
	ClipboardPage myStepPage = tools.getStepPage();
	boolean pz_StepStat = true;
	boolean pz_AttemptedStep = false;

	// Set the output status when the lock doesn't exist, then end the activity
	pega.activityStepProlog(snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Branch setOutput");
	try
	{
		//this step is unconditional, so no pre-step indeterminate condition check
		PRStackFrame pz_methodFrame = pega.pushStackFrame("Branch setOutput", null, false, true);
		pz_AttemptedStep = true;
		try {
			ParameterPage newParamsPage = new ParameterPage();
			// The placeholder parameter is passed to the called activity along with the output
			// page name and class copied from this activity's parameters.
			newParamsPage . putParamValue ( "pyTempPlaceHolder" , 'T' , "TempPlaceHolder" ) ;
			newParamsPage . putParamValue ( "OutputPageName" , '*' , tools.getParamValue ( "OutputPageName" ) ) ;
			newParamsPage . putParamValue ( "OutputPageClass" , 'T' , tools.getParamValue ( "OutputPageClass" ) ) ;
			// The status string comes from a library function resolved by its signature.
			newParamsPage . putParamValue ( "Status" , 'T' , (String) pega.resolveMethodCall("statusFailWorkObjectIsNotLocked--()",  "statusFailWorkObjectIsNotLocked",  null, null, new Object[] {  })) ;
			pega . invokeActivity ( myStepPage , newParamsPage , "setOutput" , "Work-" , "" ) ;
			// "***" matches no step label, so every remaining step in `perform` is skipped.
			nextBlock = "***";
		} finally {
			try {infEngine.forwardChain(tools);}
			finally {
				pega.unwind(pz_methodFrame, true);
			}
		}
	}
	catch (ActivityTerminateException ate) {
		throw ate;
	}
	catch (PRAppRuntimeException arte) {
		throw arte;
	}
	catch (RuntimeException re) {
		FUAUtil.activityStepStatusUpdateForException(pega, re);
		pega.activityStepExceptionHandler(re, snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum);
		throw re;
	}
	finally {
		pz_CurrentStepNum = "7";
		pega.activityStepEpilog(snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Branch setOutput", pz_AttemptedStep);
	}
	return pz_StepStat;
}
/**
 * Checks through `pzFindAssignment` that an assignment for `flowName` exists, using `assignPage`
 * as the page name. When it is not found, the run jumps to step 20. `skipFindAssignment` skips the
 * check entirely.
 */
public boolean step8_circum0 () {
	tools.getStepPage();
	boolean pz_StepStat = true;
	boolean pz_CheckMessage = true;
	boolean pz_AttemptedStep = false;

	// Verify the flow name by finding the assignment
	pega.activityStepProlog(snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Property-Set");
	try
	{
		try
		{
			PRStackFrame pz_preStackFrame = pega.pushStackFrame("Preconditions", null, false, true);
			try {
				pega.activityStepWhenExpressionProlog(pz_CurrentTraceInfo, "Param.skipFindAssignment==true");
				try {
					boolean pz_8 = tools.getParamAsBoolean('S' ,"skipFindAssignment");
					
					pega.activityStepWhenExpressionEpilog(pz_CurrentTraceInfo, "Param.skipFindAssignment==true", pz_8);
					// Skipping returns before the call, so `bFindAssignmentRetval` keeps its reset
					// value and the transition below is never evaluated.
					if( pz_8 ) { 
						pega.activityStepSkipped("Skip Step / exit remaining iterations");
						return false;
					}
				} catch (RuntimeException anyException) {
					oLog.error("Exception caught while evaluating when",anyException);
					throw new IndeterminateConditionalException("Param.skipFindAssignment==true " + anyException.getMessage(), anyException);
				}
			} finally {
				FUAUtil.activityPreTranIndeterminateConditionalCheck(pega, pz_CheckMessage, pz_preStackFrame);
			}
			PRStackFrame pz_methodFrame = pega.pushStackFrame("Property-Set", null, false, true);
			pz_AttemptedStep = true;
			try {
				// The result is unboxed from `Boolean`, so a null result would throw and be
				// reported through the catch below.
				bFindAssignmentRetval = ( Boolean ) pega . resolveMethodCall ( "pzFindAssignment--(ClipboardPage,String,String)" , "pzFindAssignment" , null , null , new Object [ ] { tools . getPrimaryPage ( ) , tools.getParamValue ( "flowName" ) , tools.getParamValue ( "assignPage" )  } ) ;
			} finally {
				try {infEngine.forwardChain(tools);}
				finally {
					pega.unwind(pz_methodFrame, true);
				}
			}
		}
		catch (ActivityTerminateException ate) {
			throw ate;
		}
		catch (PRAppRuntimeException arte) {
			throw arte;
		}
		catch (RuntimeException re) {
			FUAUtil.activityStepStatusUpdateForException(pega, re);
			pega.activityStepExceptionHandler(re, snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum);
			throw re;
		}
		// Jump to the output step when the assignment was not found
		PRStackFrame pz_tranStackFrame = pega.pushStackFrame(null, false, true,PRStackFrame.Type.TRANSITIONS);
		try {
			pega.activityStepWhenExpressionProlog(pz_CurrentTraceInfo, "Local.bFindAssignmentRetval==false");
			try {
				boolean pz_9 = !bFindAssignmentRetval;
				
				pega.activityStepWhenExpressionEpilog(pz_CurrentTraceInfo, "Local.bFindAssignmentRetval==false", pz_9);
				if( pz_9 ) { 
					nextBlock="Out";
				} else {
					// Found: return with `nextBlock` still empty, so step 9 runs next.
					return pz_StepStat;
				}
			} catch (RuntimeException anyException) {
				oLog.error("Exception caught while evaluating when",anyException);
				throw new IndeterminateConditionalException("Local.bFindAssignmentRetval==false " + anyException.getMessage(), anyException);
			}
		} finally {
			FUAUtil.activityPreTranIndeterminateConditionalCheck(pega, pz_CheckMessage, pz_tranStackFrame);
		}
		return false;
	}
	finally {
		pz_CurrentStepNum = "8";
		pega.activityStepEpilog(snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Property-Set", pz_AttemptedStep);
	}
}
/**
 * Removes the assignment page and jumps to step 20 when the assignment no longer matches a flow on
 * the work object. This covers an empty flow name, no `pxFlow` entry for that name, or interest
 * pages that differ. Temporary assignments (unless the primary forbids saving assignments), the
 * "DummyFlowName" flow and temporary work objects skip the check.
 */
public boolean step9_circum0 () {
	ClipboardPage myStepPage = tools.getStepPage();
	boolean pz_StepStat = true;
	boolean pz_CheckMessage = true;
	boolean pz_AttemptedStep = false;
	pageParam_assignPage = tools.findPage(tools.getParamValue("assignPage"));
	pageParam_OutputPageName = tools.findPage(tools.getParamValue("OutputPageName"));

	// Remove the assignment when it no longer matches its flow
	pega.activityStepProlog(snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Java");
	try
	{
		PRStackFrame pz_preStackFrame = pega.pushStackFrame("Preconditions", null, false, true);
		try {
			pega.activityStepWhenExpressionProlog(pz_CurrentTraceInfo, ".pzTemporaryObject==true &amp;&amp; Primary.pyDoNotSaveAssignments != true");
			try {
				if (myStepPage==null)
					throw new InvalidReferenceException(".pzTemporaryObject==true && Primary.pyDoNotSaveAssignments != true", "FUAInstance-NullMyStepPage");
				// `&&` short-circuits, so the primary page's `pyDoNotSaveAssignments` is read only
				// when the assignment is temporary.
				boolean pz_12 = pzTemporaryObjectQuery.resolveToBoolean(tools, myStepPage, 'S')
				&& ! ( doNotSaveAssignmentsQuery.resolveToBoolean(tools, tools.getPrimaryPage(), 'S') );
				
				pega.activityStepWhenExpressionEpilog(pz_CurrentTraceInfo, ".pzTemporaryObject==true &amp;&amp; Primary.pyDoNotSaveAssignments != true", pz_12);
				if( pz_12 ) { 
					pega.activityStepSkipped("Skip Step / exit remaining iterations");
					return false;
				}
			} catch (RuntimeException anyException) {
				oLog.error("Exception caught while evaluating when",anyException);
				throw new IndeterminateConditionalException(".pzTemporaryObject==true &amp;&amp; Primary.pyDoNotSaveAssignments != true " + anyException.getMessage(), anyException);
			}
			pega.activityStepWhenExpressionProlog(pz_CurrentTraceInfo, ".pxFlowName==\"DummyFlowName\"");
			try {
				// `resolveToString` is compared with `equals`. An absent flow name reads as a
				// value that differs from "DummyFlowName", so the step goes on.
				boolean pz_14 = flowNameQuery.resolveToString(tools, myStepPage, 'T').equals("DummyFlowName");
				
				pega.activityStepWhenExpressionEpilog(pz_CurrentTraceInfo, ".pxFlowName==\"DummyFlowName\"", pz_14);
				if( pz_14 ) { 
					pega.activityStepSkipped("Skip Step / exit remaining iterations");
					return false;
				}
			} catch (RuntimeException anyException) {
				oLog.error("Exception caught while evaluating when",anyException);
				throw new IndeterminateConditionalException(".pxFlowName==\"DummyFlowName\" " + anyException.getMessage(), anyException);
			}
			pega.activityStepWhenExpressionProlog(pz_CurrentTraceInfo, "Primary.pyTemporaryObject==true");
			try {
				boolean pz_15 = pyTemporaryObjectQuery.resolveToBoolean(tools, tools.getPrimaryPage(), 'S');
				
				pega.activityStepWhenExpressionEpilog(pz_CurrentTraceInfo, "Primary.pyTemporaryObject==true", pz_15);
				if( pz_15 ) { 
					pega.activityStepSkipped("Skip Step / exit remaining iterations");
					return false;
				}
			} catch (RuntimeException anyException) {
				oLog.error("Exception caught while evaluating when",anyException);
				throw new IndeterminateConditionalException("Primary.pyTemporaryObject==true " + anyException.getMessage(), anyException);
			}
		} finally {
			FUAUtil.activityPreTranIndeterminateConditionalCheck(pega, pz_CheckMessage, pz_preStackFrame);
		}
		PRStackFrame pz_methodFrame = pega.pushStackFrame("Java", null, false, true);
		pz_AttemptedStep = true;
		try {
			// Each check runs only while the assignment still looks valid, so the first failure
			// decides the result and later lookups are skipped.
			boolean bAssignmentCorrupted = false;
			ClipboardPage workPage = tools.getPrimaryPage() ;
			String assign_FlowName = myStepPage.getString(".pxFlowName") ;
			if ( assign_FlowName . equals ( "" ) )
				{
				bAssignmentCorrupted = true ;
				}
			if ( ! bAssignmentCorrupted )
				{
				// `getIfPresent` returns null instead of creating the entry. Example: flow name
				// "Review" looks up `.pxFlow(Review)` on the work page.
				ClipboardProperty flowRef = workPage.getIfPresent ( ".pxFlow(" + assign_FlowName + ")" ) ;
				if ( flowRef == null )
					{
					bAssignmentCorrupted = true ;
					}
				else
					{
					// Compare the interest pages of flow and assignment, ignoring any page name prefix
					ClipboardPage flowPage = flowRef . getPageValue (  ) ;
					String flowInterestPage = flowPage . getString ( ".pyFlowInterestPage" ) ;
					// Both interest pages are reduced to the part after the first dot unless they
					// already start with '.'. Example: "pyWorkPage.Address" becomes "Address", and
					// "pyWorkPage" becomes "". A value ".Address" is kept whole, so it would not
					// equal "Address".
					if ( !flowInterestPage . equals ( "" ) && flowInterestPage . charAt ( 0 ) != '.' )
						{
						int dotIdx = flowInterestPage . indexOf ( "." ) ;
						if ( dotIdx == -1 ) {flowInterestPage = "" ;}
						else {flowInterestPage = flowInterestPage . substring ( dotIdx + 1 ) ;}
						}
					String assignInterestPage = myStepPage . getString ( ".pyInterestPage" ) ;
					if ( !assignInterestPage . equals ( "" ) && assignInterestPage . charAt ( 0 ) != '.' )
						{
						int dotIdx = assignInterestPage . indexOf ( "." ) ;
						if ( dotIdx == -1 ) {assignInterestPage = "" ;}
						else {assignInterestPage = assignInterestPage . substring ( dotIdx + 1 ) ;}
						}
					// Any difference after normalisation, including one side being empty, marks
					// the assignment corrupted.
					if ( !assignInterestPage . equals ( flowInterestPage ) )
						{
						bAssignmentCorrupted = true ;
						}
					}
				}
			if ( bAssignmentCorrupted )
				{
				// The assignment page is removed and the message goes on the work page, so step 20
				// returns it through `setOutput`.
				myStepPage . removeFromClipboard ( ) ;
				workPage . addMessage ( "\t[@baseclass.pyMessageLabel]AssignmentCorrupted" ) ;
				nextBlock = "Out";
				}
		} finally {
			try {infEngine.forwardChain(tools);}
			finally {
				pega.unwind(pz_methodFrame, true);
			}
		}
	}
	catch (ActivityTerminateException ate) {
		throw ate;
	}
	catch (PRAppRuntimeException arte) {
		throw arte;
	}
	catch (RuntimeException re) {
		FUAUtil.activityStepStatusUpdateForException(pega, re);
		pega.activityStepExceptionHandler(re, snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum);
		throw re;
	}
	finally {
		pz_CurrentStepNum = "9";
		pega.activityStepEpilog(snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Java", pz_AttemptedStep);
	}
	return pz_StepStat;
}
/**
 * Prepares the values the later steps rely on: the work page name, the interest page and its
 * class, the flow that was active at the start, the cleaned flow name, and empty error parameters.
 */
public boolean step10_circum0 () {
	ClipboardPage myStepPage = tools.getStepPage();
	boolean pz_StepStat = true;
	boolean pz_AttemptedStep = false;

	// Resolve interest page, active flow and reset the output parameters
	pega.activityStepProlog(snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Property-Set");
	try
	{
		//this step is unconditional, so no pre-step indeterminate condition check
		PRStackFrame pz_methodFrame = pega.pushStackFrame("Property-Set", null, false, true);
		pz_AttemptedStep = true;
		try {
			// `WorkObjectPageName` is set before `interestPage` because it is the fallback used on
			// the next lines.
			tools . putParamValue ( "WorkObjectPageName" , 'T' , ( String ) pega . resolveMethodCall ( "PrimaryPageName--(Activity)" ,  "PrimaryPageName",  null, null, new Object[] { tools } ) );
			if (myStepPage==null)
				throw new InvalidReferenceException("<code block>", "FUAInstance-NullMyStepPage");
			// The assignment's own interest page wins when it is non-empty. Example:
			// `pyInterestPage` "" and work page "pyWorkPage" give `interestPage` = "pyWorkPage".
			interestPage = interestPageQuery.resolveToString(tools, myStepPage, 'T').equals("") ? tools.getParamValue ( "WorkObjectPageName" ) : interestPageQuery.resolveToString(tools, myStepPage, 'T');
			// When the assignment names no interest class, the primary page's `pxObjClass` is used
			// instead.
			interestPageClass = interestPageClassQuery.resolveToString(tools, myStepPage, 'T').equals("") ? objClassQuery.resolveToString(tools, tools.getPrimaryPage(), 'T') : interestPageClassQuery.resolveToString(tools, myStepPage, 'T') ;
			// For "DummyFlowName", that name is stored directly. Otherwise `pyActiveFlowAtStart`
			// is read from the primary page's `pxFlow` entry subscripted by the assignment's flow
			// name.
			tools . putParamValue ( "activeFlowAtStart" , 'T' , flowNameQuery.resolveToString(tools, myStepPage, 'T').equals("DummyFlowName") ?  flowNameQuery.resolveToString(tools, myStepPage, 'T') : activeFlowAtStartQuery.resolveToString(tools, tools.getPrimaryPage(), 'T', flowNameQuery.resolveToString(tools, myStepPage, 'T')) ) ;
			// The error parameters must start empty because step 12 runs the flow action only
			// while `pyErrorMessage` is "", and steps 12 and 18 branch to "Err" on any non-empty
			// value.
			tools . putParamValue ( "pyErrorMessage" , 'T' , "" ) ;
			tools . putParamValue ( "pyStatus" , 'T' , "" ) ;
			tools . putParamValue ( "pyStackTrace" , 'T' , "" ) ;
			// Step 14 uses this name as the `pxFlow` subscript.
			cleanFlowName = flowNameQuery.resolveToString(tools, myStepPage, 'T');
		} finally {
			try {infEngine.forwardChain(tools);}
			finally {
				pega.unwind(pz_methodFrame, true);
			}
		}
	}
	catch (ActivityTerminateException ate) {
		throw ate;
	}
	catch (PRAppRuntimeException arte) {
		throw arte;
	}
	catch (RuntimeException re) {
		FUAUtil.activityStepStatusUpdateForException(pega, re);
		pega.activityStepExceptionHandler(re, snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum);
		throw re;
	}
	finally {
		pz_CurrentStepNum = "10";
		pega.activityStepEpilog(snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Property-Set", pz_AttemptedStep);
	}
	return pz_StepStat;
}
/**
 * Calls `Validate` on the step page with a parameter page holding only the placeholder. The called
 * activity sees none of this activity's parameters.
 */
public boolean step11_circum0 () {
	ClipboardPage myStepPage = tools.getStepPage();
	boolean pz_StepStat = true;
	boolean pz_AttemptedStep = false;

	// Call the Validate activity
	pega.activityStepProlog(snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Call Validate");
	try
	{
		//this step is unconditional, so no pre-step indeterminate condition check
		PRStackFrame pz_methodFrame = pega.pushStackFrame("Call Validate", null, false, true);
		pz_AttemptedStep = true;
		try {
			ParameterPage newParamsPage = new ParameterPage();
			newParamsPage . putParamValue ( "pyTempPlaceHolder" , 'T' , "TempPlaceHolder" ) ;
			pega . invokeActivity ( myStepPage , newParamsPage , "Validate" , "Work-" , "" ) ;
		} finally {
			try {infEngine.forwardChain(tools);}
			finally {
				pega.unwind(pz_methodFrame, true);
			}
		}
	}
	catch (ActivityTerminateException ate) {
		throw ate;
	}
	catch (PRAppRuntimeException arte) {
		throw arte;
	}
	catch (RuntimeException re) {
		FUAUtil.activityStepStatusUpdateForException(pega, re);
		pega.activityStepExceptionHandler(re, snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum);
		throw re;
	}
	finally {
		pz_CurrentStepNum = "11";
		pega.activityStepEpilog(snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Call Validate", pz_AttemptedStep);
	}
	return pz_StepStat;
}
/**
 * Checks that `actionName` is allowed on the assignment, chooses the page the flow action runs
 * against, and runs the action with `pyFlowActionPurpose` "VALIDATE". Failures become
 * `pyErrorMessage`/`pyStatus` parameters instead of exceptions, and the transition jumps to step
 * 19 when an error is present.
 */
public boolean step12_circum0 () {
	ClipboardPage myStepPage = tools.getStepPage();
	boolean pz_StepStat = true;
	boolean pz_CheckMessage = true;
	boolean pz_AttemptedStep = false;
	pageParam_assignPage = tools.findPage(tools.getParamValue("assignPage"));
	pageParam_OutputPageName = tools.findPage(tools.getParamValue("OutputPageName"));

	// Validate the flow action against the assignment and run it in VALIDATE mode
	pega.activityStepProlog(snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Java");
	try
	{
		try
		{
			PRStackFrame pz_methodFrame = pega.pushStackFrame("Java", null, false, true);
			pz_AttemptedStep = true;
			try {
				// The flow action runs on the step page unless the interest-page logic below
				// switches it.
				ClipboardPage pgInterestPage = myStepPage ;
				ClipboardPage assignPage = tools.findPage(tools.getParamValue("assignPage"));
				// A missing assignment page sets an error and status and returns true at once. The
				// transition block below is not reached on this path.
				if (assignPage == null)
					{
					tools . putParamValue ( "pyErrorMessage" ,	tools.getLocalizedTextForString( "pyMessageLabel", "AssignmentCorrupted" ) ) ;
					tools . putParamValue ( "pyStatus" , statusFailAssignmentNoLongerAvailable ( ) ) ;
					return true ;
					}

				ClipboardProperty pyAssignActions = assignPage.getProperty("pyAssignActions");

				// Only the exact string "true" turns on action-name validation; any other value
				// skips it.
				if ("true".equals(tools.getParamValue("validateActionName")))
					{
					// An empty action list is filled for just the requested action, then the
					// assignment page and its list are looked up again so the fresh values are
					// used.
					if (pyAssignActions.size() == 0)
						{
						tools . putParamValue ( "GetSpecificAction" , tools . getParamValue ( "actionName" ) ) ;
						populateFlowActions(assignPage, myStepPage, tools);
						assignPage = tools.findPage(tools.getParamValue("assignPage"));
						pyAssignActions = assignPage.getProperty("pyAssignActions");
						}
					// An action name not found under `.pyActionName` in the list sets an
					// invalid-action status and returns true, as the missing-page case does.
					if ( ! isInPageList ( tools . getParamValue ( "actionName" ) , ".pyActionName" , pyAssignActions ) )
						{
						tools . putParamValue ( "pyErrorMessage" ,	tools.getLocalizedTextForString( "pyMessageLabel", "FlowActionNotInAssignActions\t" + tools . getParamValue ( "actionName" ) ) ) ;
						tools . putParamValue ( "pyStatus" , statusInvalidFlowAction ( ) ) ;
						return true ;
						}
					}
				// adjust interest page
				if ( ! interestPage . equals ( "" ) )
					{
					// Local-case actions stay on the step page; any other action runs on the page
					// named by `interestPage`.
					boolean localCase = false;
					if (pyAssignActions.size() != 0)
						{
						for (Iterator iter = pyAssignActions.iterator(); iter.hasNext();)
							{
							ClipboardProperty assignAction = (ClipboardProperty) iter.next();
							ClipboardPage pgAction = assignAction.getPageValue();
							// The match is against the `TaskStatus` parameter. The first entry
							// whose `pyActionName` equals it decides `localCase`, and the loop
							// stops there.
							if (tools.getParamValue("TaskStatus").equals(pgAction.getString(".pyActionName")))
								{
								localCase = pgAction.getString(".pyActionType").equals("LocalCase");
								break;
								}
							}
						}
					else // need to retrieve actions
						{
						// With no assignment actions, the case type's actions for the current
						// stage are fetched, and `pyCaseActionsList` is expected to hold the
						// result.
						ParameterPage instParamsPage = new ParameterPage();
						instParamsPage.putString("CurrentStage", tools.getPrimaryPage().getString("pxCurrentStage") );
						pxCallCaseType(tools.getStepPage(), "STAGE_GETACTIONS", instParamsPage);
						if (tools.findPage("pyCaseActionsList") != null)
							{
							pyAssignActions = tools.findPage("pyCaseActionsList").getProperty("pxResults");
							// Membership of `actionName` in the case actions' `pxResults` is
							// enough to treat the action as local.
							if (isInPageListOfCaseActions(tools.getParamValue("actionName"),
											".pyActionName", pyAssignActions) )
								{
								localCase = true;
								}
							}
						}
					if ( ! localCase )
						{
						// The interest page is looked up by name, so the flow action then runs
						// against that page rather than the assignment.
						pgInterestPage = tools . findPage ( interestPage ) ;
						}
					}

				// Because step 10 cleared `pyErrorMessage`, this is false only when the validation
				// above already recorded an error.
				if ("".equals(tools.getParamValue("pyErrorMessage")))
					{
					// The purpose is set only around `doAction`, and the finally below clears it
					// again even when the action throws.
					tools.putParamValue("pyFlowActionPurpose", "VALIDATE") ;
						StringMap flowAction = new HashStringMap() ;
						flowAction . putString ( "pxObjClass" , "Rule-Obj-FlowAction" );
						// The flow action rule is looked up by the target page's class together
						// with the action name.
						flowAction . putString ( "pyClassName" , pgInterestPage.getClassName() ) ;
						flowAction . putString ( "pyActionName" , tools.getParamValue("actionName") ) ;
						try
							{
						// The current parameter page is passed through, so the action sees this
						// activity's parameters, including `pyFlowActionPurpose`.
						tools.doAction ( flowAction , pgInterestPage , tools.getParameterPage() ) ;
							}
						catch ( RuleNotFoundException rnfe )
							{
							// A missing flow action rule maps to the generic fail status, with no
							// stack trace recorded.
							tools.putParamValue( "pyErrorMessage" , rnfe.getMessage() ) ;
							tools.putParamValue("pyStatus", statusFail() ) ;
							}
						catch ( PRRuntimeError re )
							{
							// A `PRRuntimeError` also records its stack trace, which step 19
							// passes on to `setPageErrors`.
							tools.putParamValue( "pyErrorMessage" , re.getMessage()) ;
							tools.putParamValue("pyStatus", statusFailExceptionThrown() ) ;
							tools.putParamValue("pyStackTrace", getStackTrace ( re ) ) ;
							}
						catch ( PRRuntimeException pre )
							{
							// Any other `PRRuntimeException` reaching here is reported with the
							// flow-action-security status.
							tools.putParamValue( "pyErrorMessage" , pre.getMessage() ) ;
							tools.putParamValue("pyStatus", statusFailFlowActionSecurity() ) ;
							}
						finally
							{
							tools.putParamValue("pyFlowActionPurpose", "") ;
							}
					}
			} finally {
				try {infEngine.forwardChain(tools);}
				finally {
					pega.unwind(pz_methodFrame, true);
				}
			}
		}
		catch (ActivityTerminateException ate) {
			throw ate;
		}
		catch (PRAppRuntimeException arte) {
			throw arte;
		}
		catch (RuntimeException re) {
			FUAUtil.activityStepStatusUpdateForException(pega, re);
			pega.activityStepExceptionHandler(re, snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum);
			throw re;
		}
		// Jump to the error step if the action failed
		PRStackFrame pz_tranStackFrame = pega.pushStackFrame(null, false, true,PRStackFrame.Type.TRANSITIONS);
		try {
			pega.activityStepWhenExpressionProlog(pz_CurrentTraceInfo, "Param.pyErrorMessage != \"\"");
			try {
				// Any non-empty `pyErrorMessage`, from validation or from the action, sends the
				// run to step 19.
				boolean pz_20 = !tools.getParamValue ( "pyErrorMessage" ).equals("") ;
				
				pega.activityStepWhenExpressionEpilog(pz_CurrentTraceInfo, "Param.pyErrorMessage != \"\"", pz_20);
				if( pz_20 ) { 
					nextBlock="Err";
				} else {
					return pz_StepStat;
				}
			} catch (RuntimeException anyException) {
				oLog.error("Exception caught while evaluating when",anyException);
				throw new IndeterminateConditionalException("Param.pyErrorMessage != \"\" " + anyException.getMessage(), anyException);
			}
		} finally {
			FUAUtil.activityPreTranIndeterminateConditionalCheck(pega, pz_CheckMessage, pz_tranStackFrame);
		}
		return false;
	}
	finally {
		pz_CurrentStepNum = "12";
		pega.activityStepEpilog(snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Java", pz_AttemptedStep);
	}
}
/**
 * When the assignment page carries messages, sets `HarnessType` to "Perform" in the flow
 * parameters of the flow named by `cleanFlowName`. Otherwise the step is skipped.
 */
public boolean step14_circum0 () {
	ClipboardPage myStepPage = tools.getStepPage();
	boolean pz_StepStat = true;
	boolean pz_CheckMessage = true;
	boolean pz_AttemptedStep = false;

	// Mark the flow's harness type as Perform when the assignment has messages
	pega.activityStepProlog(snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Property-Set");
	try
	{
		PRStackFrame pz_preStackFrame = pega.pushStackFrame("Preconditions", null, false, true);
		try {
			pega.activityStepWhenExpressionProlog(pz_CurrentTraceInfo, "@hasMessages(myStepPage)");
			try {
				if (myStepPage==null)
					throw new InvalidReferenceException("@hasMessages(myStepPage)", "FUAInstance-NullMyStepPage");
				boolean pz_21 = (Boolean) pega.resolveMethodCall("hasMessages--(Page)",  "hasMessages",  null, null, new Object[] { myStepPage });
				
				pega.activityStepWhenExpressionEpilog(pz_CurrentTraceInfo, "@hasMessages(myStepPage)", pz_21);
				if( pz_21 ) { 
				} else {
					pega.activityStepSkipped("Skip Step / exit remaining iterations");
					return false;
				}
			} catch (RuntimeException anyException) {
				oLog.error("Exception caught while evaluating when",anyException);
				throw new IndeterminateConditionalException("@hasMessages(myStepPage) " + anyException.getMessage(), anyException);
			}
		} finally {
			FUAUtil.activityPreTranIndeterminateConditionalCheck(pega, pz_CheckMessage, pz_preStackFrame);
		}
		PRStackFrame pz_methodFrame = pega.pushStackFrame("Property-Set", null, false, true);
		pz_AttemptedStep = true;
		try {
			// The string array carries the reference's parts, with "pxFlow", the flow name,
			// "pyFlowParameters" and "HarnessType" in its slots. `cleanFlowName` fills both the
			// text path and the subscript slot, so they always agree.
			pega . setViaPropRef ( ".pxFlow(" + cleanFlowName + ").pyFlowParameters.HarnessType" , new String [ ] { "" , "" , "pxFlow" , String . valueOf ( cleanFlowName ) , "pyFlowParameters" , "" , "HarnessType" , "" } , myStepPage , "Perform" , "s?N" , false , true ) ;
		} finally {
			try {infEngine.forwardChain(tools);}
			finally {
				pega.unwind(pz_methodFrame, true);
			}
		}
	}
	catch (ActivityTerminateException ate) {
		throw ate;
	}
	catch (PRAppRuntimeException arte) {
		throw arte;
	}
	catch (RuntimeException re) {
		FUAUtil.activityStepStatusUpdateForException(pega, re);
		pega.activityStepExceptionHandler(re, snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum);
		throw re;
	}
	finally {
		pz_CurrentStepNum = "14";
		pega.activityStepEpilog(snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Property-Set", pz_AttemptedStep);
	}
	return pz_StepStat;
}
/**
 * Decides what to do when the assignment page has messages. If errors are not deferred, the run
 * either exits with step status -1 (when `OperationFail` is true) or jumps to step 20. With no
 * messages, or with deferred errors, the step only forward-chains.
 */
public boolean step15_circum0 () {
	ClipboardPage myStepPage = tools.getStepPage();
	boolean pz_StepStat = true;
	boolean pz_CheckMessage = true;
	boolean pz_AttemptedStep = false;
	pageParam_assignPage = tools.findPage(tools.getParamValue("assignPage"));
	pageParam_OutputPageName = tools.findPage(tools.getParamValue("OutputPageName"));

	// Stop on messages unless errors are deferred
	pega.activityStepProlog(snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "");
	try
	{
		PRStackFrame pz_preStackFrame = pega.pushStackFrame("Preconditions", null, false, true);
		try {
			// Each condition is evaluated only while the earlier ones leave `doWhenProcessing`
			// true, so `determineDeferErrors` runs only when messages exist.
			boolean doWhenProcessing = true;
			pega.activityStepWhenExpressionProlog(pz_CurrentTraceInfo, "@hasMessages(myStepPage)");
			try {
				if (myStepPage==null)
					throw new InvalidReferenceException("@hasMessages(myStepPage)", "FUAInstance-NullMyStepPage");
				boolean pz_22 = (Boolean) pega.resolveMethodCall("hasMessages--(Page)",  "hasMessages",  null, null, new Object[] { myStepPage });
				
				pega.activityStepWhenExpressionEpilog(pz_CurrentTraceInfo, "@hasMessages(myStepPage)", pz_22);
				if( pz_22 ) { 
				} else {
					doWhenProcessing = false;
				}
			} catch (RuntimeException anyException) {
				oLog.error("Exception caught while evaluating when",anyException);
				throw new IndeterminateConditionalException("@hasMessages(myStepPage) " + anyException.getMessage(), anyException);
			}

			if (doWhenProcessing) {
				pega.activityStepWhenExpressionProlog(pz_CurrentTraceInfo, "@determineDeferErrors(Param.assignPage, myStepPage)");
				try {
					boolean pz_23 = (Boolean) pega.resolveMethodCall("determineDeferErrors--(ClipboardPage,ClipboardPage)",  "determineDeferErrors",  null, null, new Object[] { tools.findPage(tools.getParamValue("assignPage")), myStepPage });
					
					pega.activityStepWhenExpressionEpilog(pz_CurrentTraceInfo, "@determineDeferErrors(Param.assignPage, myStepPage)", pz_23);
					// Deferred errors stop the chain and let the run continue past step 15 despite
					// the messages.
					if( pz_23 ) { 
						doWhenProcessing = false;
					}
				} catch (RuntimeException anyException) {
					oLog.error("Exception caught while evaluating when",anyException);
					throw new IndeterminateConditionalException("@determineDeferErrors(Param.assignPage, myStepPage) " + anyException.getMessage(), anyException);
				}
			}

			if (doWhenProcessing) {
				pega.activityStepWhenExpressionProlog(pz_CurrentTraceInfo, "@OperationFail()");
				try {
					boolean pz_24 = (Boolean) pega.resolveMethodCall("OperationFail--()",  "OperationFail",  null, null, new Object[] {  });
					
					pega.activityStepWhenExpressionEpilog(pz_CurrentTraceInfo, "@OperationFail()", pz_24);
					if( pz_24 ) { 
						nextBlock="***";
						pega.activityStepSkipped("Exit Activity");
						// Sets step status -1 with a precondition label before exiting.
						// `pz_CheckMessage` false tells the finally check not to act on the
						// messages again.
						tools.getStepStatus().set (-1, "performFlowAction - Precondition",  null );
						pz_CheckMessage = false;
						return false;
					} else {
						// Without an operation failure, the messages are returned through step
						// 20's `setOutput`.
						nextBlock="Out";
						pega.activityStepSkipped("Jump To Step");
						return false;
					}
				} catch (RuntimeException anyException) {
					oLog.error("Exception caught while evaluating when",anyException);
					throw new IndeterminateConditionalException("@OperationFail() " + anyException.getMessage(), anyException);
				}
			}
		} finally {
			FUAUtil.activityPreTranIndeterminateConditionalCheck(pega, pz_CheckMessage, pz_preStackFrame);
		}
		PRStackFrame pz_methodFrame = pega.pushStackFrame("Java", null, false, true);
		pz_AttemptedStep = true;
		// The body has no action of its own; forward chaining and frame unwinding are all it does
		// when the step is not skipped.
		try {infEngine.forwardChain(tools);}
		finally {
			pega.unwind(pz_methodFrame, true);
		}
	}
	catch (ActivityTerminateException ate) {
		throw ate;
	}
	catch (PRAppRuntimeException arte) {
		throw arte;
	}
	catch (RuntimeException re) {
		FUAUtil.activityStepStatusUpdateForException(pega, re);
		pega.activityStepExceptionHandler(re, snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum);
		throw re;
	}
	finally {
		pz_CurrentStepNum = "15";
		pega.activityStepEpilog(snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "", pz_AttemptedStep);
	}
	return pz_StepStat;
}
/**
 * Moves `lockUpdateTime` forward to the assignment's update time or, when that is empty, its
 * creation time, whenever the date difference from the lock time is positive. Temporary work
 * objects and `skipLockCheckAndTimings` jump to "CA" and skip the timing in step 17.
 */
public boolean step16_circum0 () {
	ClipboardPage myStepPage = tools.getStepPage();
	boolean pz_StepStat = true;
	boolean pz_CheckMessage = true;
	boolean pz_AttemptedStep = false;
	pageParam_assignPage = tools.findPage(tools.getParamValue("assignPage"));
	pageParam_OutputPageName = tools.findPage(tools.getParamValue("OutputPageName"));

	// Use the later of lock time and assignment time as the start time
	pega.activityStepProlog(snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Java");
	try
	{
		PRStackFrame pz_preStackFrame = pega.pushStackFrame("Preconditions", null, false, true);
		try {
			pega.activityStepWhenExpressionProlog(pz_CurrentTraceInfo, "Primary.pyTemporaryObject");
			try {
				boolean pz_25 = pyTemporaryObjectQuery.resolveToBoolean(tools, tools.getPrimaryPage(), 'S');
				
				pega.activityStepWhenExpressionEpilog(pz_CurrentTraceInfo, "Primary.pyTemporaryObject", pz_25);
				if( pz_25 ) { 
					nextBlock="CA";
					pega.activityStepSkipped("Jump To Step");
					return false;
				}
			} catch (RuntimeException anyException) {
				oLog.error("Exception caught while evaluating when",anyException);
				throw new IndeterminateConditionalException("Primary.pyTemporaryObject " + anyException.getMessage(), anyException);
			}
			pega.activityStepWhenExpressionProlog(pz_CurrentTraceInfo, "Param.skipLockCheckAndTimings==true");
			try {
				boolean pz_26 = tools.getParamAsBoolean('S' ,"skipLockCheckAndTimings");
				
				pega.activityStepWhenExpressionEpilog(pz_CurrentTraceInfo, "Param.skipLockCheckAndTimings==true", pz_26);
				if( pz_26 ) { 
					nextBlock="CA";
					pega.activityStepSkipped("Jump To Step");
					return false;
				}
			} catch (RuntimeException anyException) {
				oLog.error("Exception caught while evaluating when",anyException);
				throw new IndeterminateConditionalException("Param.skipLockCheckAndTimings==true " + anyException.getMessage(), anyException);
			}
		} finally {
			FUAUtil.activityPreTranIndeterminateConditionalCheck(pega, pz_CheckMessage, pz_preStackFrame);
		}
		PRStackFrame pz_methodFrame = pega.pushStackFrame("Java", null, false, true);
		pz_AttemptedStep = true;
		try {
			String strAssignCreateTime = myStepPage.getString ( ".pxCreateDateTime" ) ;
			String strAssignUpdateTime = myStepPage.getString ( ".pxUpdateDateTime" ) ;
			// The update time is preferred. The creation time is compared only for an assignment
			// never updated.
			if ( ! strAssignUpdateTime . equals ( "" ) )
				{
				// `dateTimeDifferenceUpdate` and `dateTimeDifferenceCreate` link the same library
				// function in separate cells, 11 and 12.
				if (  dateTimeDifferenceUpdate(lockUpdateTime, strAssignUpdateTime, "s") > 0 )
					{
					lockUpdateTime = strAssignUpdateTime;
					}
				}
			else
				{
				if (  dateTimeDifferenceCreate(lockUpdateTime, strAssignCreateTime, "s") > 0 )
					{
					lockUpdateTime = strAssignCreateTime;
					}
				}
		} finally {
			try {infEngine.forwardChain(tools);}
			finally {
				pega.unwind(pz_methodFrame, true);
			}
		}
	}
	catch (ActivityTerminateException ate) {
		throw ate;
	}
	catch (PRAppRuntimeException arte) {
		throw arte;
	}
	catch (RuntimeException re) {
		FUAUtil.activityStepStatusUpdateForException(pega, re);
		pega.activityStepExceptionHandler(re, snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum);
		throw re;
	}
	finally {
		pz_CurrentStepNum = "16";
		pega.activityStepEpilog(snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Java", pz_AttemptedStep);
	}
	return pz_StepStat;
}
/**
 * Adds the elapsed seconds since `lockUpdateTime` to the assignment's timers.
 * `pyPerformActionTime` is updated first, and the assignment and task totals then add the action
 * timer as read after that write.
 */
public boolean step17_circum0 () {
	ClipboardPage myStepPage = tools.getStepPage();
	boolean pz_StepStat = true;
	boolean pz_AttemptedStep = false;

	// Add the time spent since the start time to the perform timers
	pega.activityStepProlog(snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Property-Set");
	try
	{
		//this step is unconditional, so no pre-step indeterminate condition check
		PRStackFrame pz_methodFrame = pega.pushStackFrame("Property-Set", null, false, true);
		pz_AttemptedStep = true;
		try {
			// The difference is computed in seconds with an empty second time argument and
			// truncated to an int by `FUAUtil.intValue`.
			ActionTime = FUAUtil.intValue ( ( (Double) pega.resolveMethodCall("DateTimeDifference--(String,String,String)",  "DateTimeDifference",  null, null, new Object[] { lockUpdateTime , "" , "s" } ) ).doubleValue ( ) );
			if (myStepPage==null)
				throw new InvalidReferenceException("<code block>", "FUAInstance-NullMyStepPage");
			// Example: `pyPerformActionTime` 30 and `ActionTime` 12 store 42.
			pega.setViaPropRef ( ".pyPerformActionTime" , pRef_27 , myStepPage , performActionTimeQuery.resolveToInt(tools, myStepPage, 'N') + ActionTime , "sNN" , false , true ) ;
			// This reads `pyPerformActionTime` after the write above. With the example, an
			// assignment time of 100 becomes 142 rather than 130, and the task time is raised by
			// the same 42 on the next line.
			pega.setViaPropRef ( ".pyPerformAssignmentTime" , pRef_29 , myStepPage , performAssignmentTimeQuery.resolveToInt(tools, myStepPage, 'N') + performActionTimeQuery.resolveToInt(tools, myStepPage, 'N') , "sNN" , false , true ) ;
			pega.setViaPropRef ( ".pyPerformTaskTime" , pRef_31 , myStepPage , performTaskTimeQuery.resolveToInt(tools, myStepPage, 'N') + performActionTimeQuery.resolveToInt(tools, myStepPage, 'N') , "sNN" , false , true ) ;
		} finally {
			try {infEngine.forwardChain(tools);}
			finally {
				pega.unwind(pz_methodFrame, true);
			}
		}
	}
	catch (ActivityTerminateException ate) {
		throw ate;
	}
	catch (PRAppRuntimeException arte) {
		throw arte;
	}
	catch (RuntimeException re) {
		FUAUtil.activityStepStatusUpdateForException(pega, re);
		pega.activityStepExceptionHandler(re, snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum);
		throw re;
	}
	finally {
		pz_CurrentStepNum = "17";
		pega.activityStepEpilog(snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Property-Set", pz_AttemptedStep);
	}
	return pz_StepStat;
}
/**
 * Completes the assignment through `CompleteAssignment` and then chooses the end. An error goes to
 * step 19; an operation failure exits with step status -1; messages on the primary page go to step
 * 20; `OnlyCreateOutputPageIfError` exits without output; otherwise the run goes to step 20. Every
 * path sets `nextBlock`, so `perform` never continues past this step by default.
 */
public boolean step18_circum0 () {
	ClipboardPage myStepPage = tools.getStepPage();
	boolean pz_CheckMessage = true;
	boolean pz_AttemptedStep = false;
	pageParam_assignPage = tools.findPage(tools.getParamValue("assignPage"));
	pageParam_OutputPageName = tools.findPage(tools.getParamValue("OutputPageName"));

	// Complete the assignment
	pega.activityStepProlog(snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Java");
	try
	{
		try
		{
			PRStackFrame pz_methodFrame = pega.pushStackFrame("Java", null, false, true);
			pz_AttemptedStep = true;
			try {
				// `TaskStatus` and `WorkObjectPageName` are set on this activity's own parameter
				// page, which is passed whole to `CompleteAssignment`.
				tools . putParamValue ( "TaskStatus" , tools . getParamValue ( "actionName" ) ) ;
				tools . putParamValue ( "WorkObjectPageName" , tools . getPrimaryPage ( ) . getName ( ) ) ;
				// A substring test, so a `ProcessingMode` such as "saveOnly,audit" also sets
				// `saveOnly`.
				if (tools.getParamValue("ProcessingMode").contains("saveOnly"))
					{
					tools.putParamValue("saveOnly", true);
					}
				// Because the parameter page is shared, anything `CompleteAssignment` writes to
				// it, such as `pyErrorMessage`, is seen by the transitions below.
				callActivity ( myStepPage , "CompleteAssignment" , tools . getParameterPage ( ) ) ;
			}
			catch ( ActivityTerminateException e )
				{
				throw e;
				}
			catch ( Throwable e )
				{
				// The three platform exception types contribute only their message. Any other
				// throwable, including plain runtime exceptions and errors, contributes
				// `toString()`, which also carries its class name.
				if ( e instanceof PRRuntimeError )
					{
					tools . putParamValue ( "pyErrorMessage" , e . getMessage ( ) ) ;
					}
				else if ( e instanceof PRRuntimeException )
					{
					tools . putParamValue ( "pyErrorMessage" , e . getMessage ( ) ) ;
					}
				else if ( e instanceof PRAppRuntimeException )
					{
					tools . putParamValue ( "pyErrorMessage" , e . getMessage ( ) ) ;
					}
				else
					{
					tools . putParamValue ( "pyErrorMessage" , e.toString()) ;
					}
				// The stack trace is recorded for every caught failure, and step 19 passes it on
				// as `stacktrace`.
				tools . putParamValue ( "pyStackTrace" , getStackTraceFor ( e ) ) ;
				}
			finally {
				try {infEngine.forwardChain(tools);}
				finally {
					pega.unwind(pz_methodFrame, true);
				}
			}
		}
		catch (ActivityTerminateException ate) {
			throw ate;
		}
		catch (PRAppRuntimeException arte) {
			throw arte;
		}
		catch (RuntimeException re) {
			FUAUtil.activityStepStatusUpdateForException(pega, re);
			pega.activityStepExceptionHandler(re, snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum);
			throw re;
		}
		PRStackFrame pz_tranStackFrame = pega.pushStackFrame(null, false, true,PRStackFrame.Type.TRANSITIONS);
		try {
			pega.activityStepWhenExpressionProlog(pz_CurrentTraceInfo, "Param.pyErrorMessage != \"\"");
			try {
				boolean pz_33 = !tools.getParamValue ( "pyErrorMessage" ).equals("") ;
				
				pega.activityStepWhenExpressionEpilog(pz_CurrentTraceInfo, "Param.pyErrorMessage != \"\"", pz_33);
				// Errors are checked first, so a recorded error always reaches step 19 even when
				// the primary page also has messages.
				if( pz_33 ) { 
					nextBlock="Err";
					return false;
				}
			} catch (RuntimeException anyException) {
				oLog.error("Exception caught while evaluating when",anyException);
				throw new IndeterminateConditionalException("Param.pyErrorMessage != \"\" " + anyException.getMessage(), anyException);
			}
			pega.activityStepWhenExpressionProlog(pz_CurrentTraceInfo, "@OperationFail()");
			try {
				boolean pz_34 = (Boolean) pega.resolveMethodCall("OperationFail--()",  "OperationFail",  null, null, new Object[] {  });
				
				pega.activityStepWhenExpressionEpilog(pz_CurrentTraceInfo, "@OperationFail()", pz_34);
				if( pz_34 ) { 
					nextBlock="***";
					// Same exit as in step 15, but the step status is labelled as a transition.
					tools.getStepStatus().set (-1, "performFlowAction - Transition",  null );
					pz_CheckMessage = false;
					return false;
				}
			} catch (RuntimeException anyException) {
				oLog.error("Exception caught while evaluating when",anyException);
				throw new IndeterminateConditionalException("@OperationFail() " + anyException.getMessage(), anyException);
			}
			pega.activityStepWhenExpressionProlog(pz_CurrentTraceInfo, "@hasMessages(Primary)");
			try {
				boolean pz_35 = (Boolean) pega.resolveMethodCall("hasMessages--(Page)",  "hasMessages",  null, null, new Object[] { tools.getPrimaryPage() });
				
				pega.activityStepWhenExpressionEpilog(pz_CurrentTraceInfo, "@hasMessages(Primary)", pz_35);
				if( pz_35 ) { 
					nextBlock="Out";
					return false;
				}
			} catch (RuntimeException anyException) {
				oLog.error("Exception caught while evaluating when",anyException);
				throw new IndeterminateConditionalException("@hasMessages(Primary) " + anyException.getMessage(), anyException);
			}
			pega.activityStepWhenExpressionProlog(pz_CurrentTraceInfo, "Param.OnlyCreateOutputPageIfError");
			try {
				boolean pz_36 = tools.getParamAsBoolean('S' ,"OnlyCreateOutputPageIfError");
				
				pega.activityStepWhenExpressionEpilog(pz_CurrentTraceInfo, "Param.OnlyCreateOutputPageIfError", pz_36);
				if( pz_36 ) { 
					nextBlock="***";
					tools.getStepStatus().set (-1, "performFlowAction - Transition",  null );
					pz_CheckMessage = false;
					return false;
				}
				// No condition matched: the run continues to step 20 to return the output page.
				nextBlock="Out";
			} catch (RuntimeException anyException) {
				oLog.error("Exception caught while evaluating when",anyException);
				throw new IndeterminateConditionalException("Param.OnlyCreateOutputPageIfError " + anyException.getMessage(), anyException);
			}
		} finally {
			FUAUtil.activityPreTranIndeterminateConditionalCheck(pega, pz_CheckMessage, pz_tranStackFrame);
		}
		return false;
	}
	finally {
		pz_CurrentStepNum = "18";
		pega.activityStepEpilog(snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Java", pz_AttemptedStep);
	}
}
/**
 * Reached through "Err" from step 12 or 18. It passes the error message, stack trace, status,
 * output page name and class, and primary page name to `setPageErrors`, then ends the run with
 * "***".
 */
public boolean step19_circum0 () {
	ClipboardPage myStepPage = tools.getStepPage();
	boolean pz_StepStat = true;
	boolean pz_AttemptedStep = false;

	// Report the error on the output page and end the activity
	pega.activityStepProlog(snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Branch setPageErrors");
	try
	{
		//this step is unconditional, so no pre-step indeterminate condition check
		PRStackFrame pz_methodFrame = pega.pushStackFrame("Branch setPageErrors", null, false, true);
		pz_AttemptedStep = true;
		try {
			ParameterPage newParamsPage = new ParameterPage();
			newParamsPage . putParamValue ( "Message" , 'T' , tools.getParamValue ( "pyErrorMessage" ) ) ;
			String pz_37 = String.valueOf ( false );
			// `skipCopyToPrimary` is passed as the string "false".
			newParamsPage . putParamValue ( "skipCopyToPrimary" , 'S' , pz_37 ) ;
			newParamsPage . putParamValue ( "pxObjClass" , 'T' , "" ) ;
			newParamsPage . putParamValue ( "stacktrace" , 'T' , tools.getParamValue ( "pyStackTrace" ) ) ;
			newParamsPage . putParamValue ( "OutputPageClass" , 'T' , tools.getParamValue ( "OutputPageClass" ) ) ;
			newParamsPage . putParamValue ( "OutputPageName" , '*' , tools.getParamValue ( "OutputPageName" ) ) ;
			newParamsPage . putParamValue ( "pagename" , 'T' , ( String ) pega.resolveMethodCall("PrimaryPageName--(Activity)",  "PrimaryPageName",  null, null, new Object[] { tools } ) ) ;
			newParamsPage . putParamValue ( "Status" , 'T' , tools.getParamValue ( "pyStatus" ) ) ;
			newParamsPage . putParamValue ( "pyTempPlaceHolder" , 'T' , "TempPlaceHolder" ) ;
			pega . invokeActivity ( myStepPage , newParamsPage , "setPageErrors" , "Work-" , "" ) ;
			// Setting "***" skips step 20, so `setOutput` does not run after the error page.
			nextBlock = "***";
		} finally {
			try {infEngine.forwardChain(tools);}
			finally {
				pega.unwind(pz_methodFrame, true);
			}
		}
	}
	catch (ActivityTerminateException ate) {
		throw ate;
	}
	catch (PRAppRuntimeException arte) {
		throw arte;
	}
	catch (RuntimeException re) {
		FUAUtil.activityStepStatusUpdateForException(pega, re);
		pega.activityStepExceptionHandler(re, snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum);
		throw re;
	}
	finally {
		pz_CurrentStepNum = "19";
		pega.activityStepEpilog(snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Branch setPageErrors", pz_AttemptedStep);
	}
	return pz_StepStat;
}
/**
 * Final step: returns the output page through `setOutput`, passing `CurrentUserHasOwnership` as
 * "true". `nextBlock` is left unchanged, which is harmless because this is the last step.
 */
public boolean step20_circum0 () {
	ClipboardPage myStepPage = tools.getStepPage();
	boolean pz_StepStat = true;
	boolean pz_AttemptedStep = false;

	// Return the output page
	pega.activityStepProlog(snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Call setOutput");
	try
	{
		//this step is unconditional, so no pre-step indeterminate condition check
		PRStackFrame pz_methodFrame = pega.pushStackFrame("Call setOutput", null, false, true);
		pz_AttemptedStep = true;
		try {
			ParameterPage newParamsPage = new ParameterPage();
			newParamsPage . putParamValue ( "pyTempPlaceHolder" , 'T' , "TempPlaceHolder" ) ;
			newParamsPage . putParamValue ( "OutputPageName" , '*' , tools.getParamValue ( "OutputPageName" ) ) ;
			newParamsPage . putParamValue ( "pxObjClass" , 'T' , "" ) ;
			newParamsPage . putParamValue ( "OutputPageClass" , 'T' , tools.getParamValue ( "OutputPageClass" ) ) ;
			String pz_38 = String.valueOf ( true );
			newParamsPage . putParamValue ( "CurrentUserHasOwnership" , 'S' , pz_38 ) ;
			pega . invokeActivity ( myStepPage , newParamsPage , "setOutput" , "Work-" , "" ) ;
		} finally {
			try {infEngine.forwardChain(tools);}
			finally {
				pega.unwind(pz_methodFrame, true);
			}
		}
	}
	catch (ActivityTerminateException ate) {
		throw ate;
	}
	catch (PRAppRuntimeException arte) {
		throw arte;
	}
	catch (RuntimeException re) {
		FUAUtil.activityStepStatusUpdateForException(pega, re);
		pega.activityStepExceptionHandler(re, snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum);
		throw re;
	}
	finally {
		pz_CurrentStepNum = "20";
		pega.activityStepEpilog(snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Call setOutput", pz_AttemptedStep);
	}
	return pz_StepStat;
}

/**
 * Returns the shared static trace info, the same object `perform` installs as
 * `pz_CurrentTraceInfo`.
 */
public RuleTraceInfo getTraceInfoForUnqualifiedVersion() {
	return traceInfo;
}

/**
 * Builds a new two-element array each call: ruleset name first, version second.
 */
public static String[] getRuleSetForUnqualifiedVersion() {
	return new String[]{traceInfo.getRuleSetName(), traceInfo.getRuleSetVersion()};
}

	//The standard local variables to be used by an activity...
	public String nextBlock = "";
	/**
	 * Receives the return value of the last step run; `perform` sets it back to true before each
	 * step.
	 */
	boolean pz_Status = true;
	boolean pz_methodStatusUpdated = false;//true when method execution ends and pz_Status is updated
	private boolean debugIsOn = false;
	private int forEachCounter = 0;
	private int pz_forEachSkipClass = 0;
	/**
	 * Set from the context in `cleanForReuse` and used by every step's finally to forward-chain.
	 */
	private InfEngUtils infEngine = null;
	ClipboardProperty nextProperty = null;
	/**
	 * Set at the start of `perform`. Steps 3, 4 and 6 pass it as the message key when ShowMe
	 * validation is on.
	 */
	String pz_CurrentRuleKey = "";
	String pz_CurrentCircumstance = "";
	/**
	 * Set by `perform` before each step and again in each step's finally. It labels the step in
	 * exception reports and epilogs.
	 */
	String pz_CurrentStepNum = "";
	ActivityTraceInfo pz_CurrentTraceInfo = null;
	String pz_thisPageClass = "";
	Dictionary pz_Dictionary = null;
	String statusReturnedFromNestedLoop = "";
	
	/**
	 * Resetting `nextBlock` matters most: a leftover "***" or "Out" from an earlier run would make
	 * the next `perform` skip steps.
	 */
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
	 * Seconds computed in step 17 and added to the perform timers.
	 */
	public int ActionTime = 0;
	/**
	 * Filled in step 10 and read by step 12 to choose the page the flow action runs on.
	 */
	public String interestPage = "";
	/**
	 * Filled in step 10 and used by step 14 as the `pxFlow` subscript.
	 */
	public String cleanFlowName = "";
	/**
	 * Set by step 5 and tested by step 6. It stays false when step 5 is skipped or fails.
	 */
	public boolean lockGone = false;
	public String interestPageClass = "";
	public String stacktrace = "";
	/**
	 * Result of `pzFindAssignment` in step 8; false also when the call is skipped.
	 */
	public boolean bFindAssignmentRetval = false;
	public String errorMessage = "";
	/**
	 * Starts as the lock's update or creation time from step 5. Step 16 may move it later, and
	 * step 17 measures elapsed time from it.
	 */
	public String lockUpdateTime = "";
	public boolean bFlowHasEnded = false;
	public String workHandle = "";
	public String workLockHandle = "";


	/**
	 * Resets every user-level field, so values such as `lockUpdateTime` from a previous run cannot
	 * leak into step 17 of the next.
	 */
	public void initializeUserLocalVariables() {
		ActionTime = 0;
		interestPage = "";
		cleanFlowName = "";
		lockGone = false;
		interestPageClass = "";
		stacktrace = "";
		bFindAssignmentRetval = false;
		errorMessage = "";
		lockUpdateTime = "";
		bFlowHasEnded = false;
		workHandle = "";
		workLockHandle = "";
	}


	
	/**
	 * Returns null when local-variable collection is disabled. Otherwise it returns a map of each
	 * user field as a string, which the prolog, epilog and exception handlers receive.
	 */
	public StringMap snapshotLocalVariables() {
		StringMap smRetVal = null;
		if (pega.isLocalVariableCollectionEnabled())
		{
			smRetVal = new HashStringMap();
		
			smRetVal.putString("ActionTime", Integer.toString(ActionTime));
			// Null strings are stored as a fixed marker string so they can be told apart from
			// empty ones.
			smRetVal.putString("interestPage", interestPage == null ? "#pz#null-value#" : interestPage.toString());
			smRetVal.putString("cleanFlowName", cleanFlowName == null ? "#pz#null-value#" : cleanFlowName.toString());
			smRetVal.putString("lockGone", Boolean.toString(lockGone));
			smRetVal.putString("interestPageClass", interestPageClass == null ? "#pz#null-value#" : interestPageClass.toString());
			smRetVal.putString("stacktrace", stacktrace == null ? "#pz#null-value#" : stacktrace.toString());
			smRetVal.putString("bFindAssignmentRetval", Boolean.toString(bFindAssignmentRetval));
			smRetVal.putString("errorMessage", errorMessage == null ? "#pz#null-value#" : errorMessage.toString());
			smRetVal.putString("lockUpdateTime", lockUpdateTime == null ? "#pz#null-value#" : lockUpdateTime.toString());
			smRetVal.putString("bFlowHasEnded", Boolean.toString(bFlowHasEnded));
			smRetVal.putString("workHandle", workHandle == null ? "#pz#null-value#" : workHandle.toString());
			smRetVal.putString("workLockHandle", workLockHandle == null ? "#pz#null-value#" : workLockHandle.toString());
		}
		return smRetVal;
	}


	
	// Query objects, one for each property read by the steps
	private static final ScalarValueQuery pyTemporaryObjectQuery = FUAUtil.createQueryBuilder()
			.scalarProperty("pyTemporaryObject").buildScalarValueQuery();
	private static final ScalarValueQuery doNotSaveAssignmentsQuery = FUAUtil.createQueryBuilder()
			.scalarProperty("pyDoNotSaveAssignments").buildScalarValueQuery();
	/**
	 * Resolves `pxFlow(<subscript>).pyActiveFlowAtStart`, with the subscript passed at resolve
	 * time. Step 10 passes the assignment's flow name.
	 */
	private static final ScalarValueQuery activeFlowAtStartQuery = FUAUtil.createQueryBuilder().pageGroup("pxFlow")
			.scalarProperty("pyActiveFlowAtStart").buildScalarValueQuery();
	private static final ScalarValueQuery pzTemporaryObjectQuery = FUAUtil.createQueryBuilder()
			.scalarProperty("pzTemporaryObject").buildScalarValueQuery();
	private static final ScalarValueQuery flowNameQuery = FUAUtil.createQueryBuilder()
			.scalarProperty("pxFlowName").buildScalarValueQuery();
	private static final ScalarValueQuery interestPageQuery = FUAUtil.createQueryBuilder()
			.scalarProperty("pyInterestPage").buildScalarValueQuery();
	private static final ScalarValueQuery objClassQuery = FUAUtil.createQueryBuilder()
			.scalarProperty("pxObjClass").buildScalarValueQuery();
	private static final ScalarValueQuery performAssignmentTimeQuery = FUAUtil.createQueryBuilder()
			.scalarProperty("pyPerformAssignmentTime").buildScalarValueQuery();
	private static final ScalarValueQuery interestPageClassQuery = FUAUtil.createQueryBuilder()
			.scalarProperty("pyInterestPageClass").buildScalarValueQuery();
	private static final ScalarValueQuery performActionTimeQuery = FUAUtil.createQueryBuilder()
			.scalarProperty("pyPerformActionTime").buildScalarValueQuery();
	private static final ScalarValueQuery performTaskTimeQuery = FUAUtil.createQueryBuilder()
			.scalarProperty("pyPerformTaskTime").buildScalarValueQuery();
	// Property references for the timer properties set in step 17
	public static final String[] pRef_27 = { "", "",  "pyPerformActionTime", "" };
	public static final String[] pRef_29 = { "", "",  "pyPerformAssignmentTime", "" };
	public static final String[] pRef_31 = { "", "",  "pyPerformTaskTime", "" };
	
	/**
	 * Shared by all instances. `perform` installs it as the current trace info, and the
	 * unqualified-version accessors read it.
	 */
	private static final ActivityTraceInfo traceInfo =
	new ActivityTraceInfo(
	"RULE-OBJ-ACTIVITY WORK- PERFORMFLOWACTION #20191029T000030.518 GMT","Work- performFlowAction","Pega-ProcessEngine","08-04-01",false,false,"","ACTIVITY","20191029T000030.518 GMT","Rule-Obj-Activity");
	
	    /**
	     * Both `tools` and `pega` point to the same context. All fields are reset before
	     * `infEngine` is read, so a reused instance starts like a new one.
	     */
	    public void cleanForReuse(PegaAPI aContext){
	    	tools = aContext;
	    	pega = aContext;
	    	initializeStandardLocalVariables();
	    	initializeUserLocalVariables();
	    	// A null context leaves `infEngine` null, so every step's forward-chaining call would
	    	// fail until a real context is supplied.
	    	infEngine = (pega == null ? null : pega.getInfEngUtils());

			// The page-parameter fields are cleared here and refilled by each Java step from the
			// current parameters.
			pageParam_assignPage = null;
			pageParam_OutputPageName = null;
	    }
	
	// Lazily linked call sites for library functions, cached one per cell.
	private static final class Linkage {

		/**
		 * Cell 1 caches the handle to the library linker. That is why the function wrappers use
		 * cells 0 and 2 through 14. A failed lookup is cached as an error and rethrown on every
		 * later call.
		 */
		static final MethodHandle bootstrapMethod() {
			Linkage entry = cells.get(1);
			if (entry == null) {
				try {
					// The linker must be a static method taking a lookup, a name, a method type
					// and an object array and returning a `CallSite`. Any other signature fails
					// the lookup.
					entry = keep(1, MethodHandles.lookup().findStatic(
							IdyLibraryCallLinkageHandler.class, 
							"linkFunction",
							MethodType.methodType(
										CallSite.class,
										new Class<?>[] {
												MethodHandles.Lookup.class,
												String.class,
												MethodType.class,
												Object[].class
										})), null);
				}  catch (ReflectiveOperationException cause) {
					// Reflective failures are converted to the matching `LinkageError` before
					// caching, so callers see only errors.
					entry = keep(1, null, failure(cause));
				}  catch (LinkageError cause) {
					entry = keep(1, null, cause);
				}
			}
			// `get` throws the cached error when linking failed. Otherwise it returns the handle.
			return (MethodHandle) entry.get();
		}

		/**
		 * Calls the linker with the wrapper's arguments: lookup, function name, method type,
		 * library and signature key. The result must be a `CallSite` whose target type equals the
		 * requested method type.
		 */
		static final Object site(MethodHandle bootstrap, Object... arguments) {
			try {
				Object away = bootstrap.invokeWithArguments(arguments);
				if ( ! (away instanceof CallSite))
					throw new ClassCastException();
				 // `arguments[2]` is the requested `MethodType`. A type mismatch is caught here
				 // rather than at the first `invokeExact`.
				 if ( ! ((CallSite) away).getTarget().type().equals(arguments[2]))
					throw new WrongMethodTypeException();
				return away;
			} catch (Error toss) {
				throw toss;
			} catch (Throwable toss) {
				throw new BootstrapMethodError(toss);
			}
		}

		static final Object constant(MethodHandle bootstrap, Object... arguments) {
			try {
				// The bootstrap method must take a MethodHandles.Lookup first
				if ((bootstrap.type().parameterCount() < 2)
						|| (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class))
					throw new BootstrapMethodError();
				
				return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));				
			} catch (Error toss) {
				throw toss;
			} catch (Throwable toss) {
				throw new BootstrapMethodError(toss);
			}
		}
		/**
		 * Maps a reflective exception to a `LinkageError`. A linkage error already present as the
		 * cause is returned as is. Otherwise illegal access, missing method and missing field get
		 * their matching error, and anything else becomes `IncompatibleClassChangeError`.
		 */
		private static final LinkageError failure(ReflectiveOperationException cause) {
			if (cause.getCause() instanceof LinkageError)
				return (LinkageError) cause.getCause();
			LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
			if (cause instanceof IllegalAccessException)
				error = new IllegalAccessError(cause.getMessage());
			if (cause instanceof NoSuchMethodException)
				error = new NoSuchMethodError(cause.getMessage());
			if (cause instanceof NoSuchFieldException)
				error = new NoSuchFieldError(cause.getMessage());
			// The cause is the underlying cause when one exists, otherwise the reflective
			// exception itself.
			error.initCause(cause.getCause() == null ? cause : cause.getCause());
			return error;
		}
		/**
		 * Fifteen cells: 0 and 2 to 14 hold one call site each, and 1 holds the linker handle.
		 */
		static final AtomicReferenceArray<Linkage> cells = 
			new AtomicReferenceArray<Linkage>(15); //one cell per linked call site
		final Object value;
		final LinkageError error;
		Linkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}
		/**
		 * `compareAndSet` keeps only the first value stored. A thread that loses a linking race
		 * gets the winner's entry back, so every caller of a cell uses one call site.
		 */
		static final Linkage keep(int cell, Object value, LinkageError error) {
			cells.compareAndSet(cell, null, new Linkage(value, error));
			return cells.get(cell);
		}
		/**
		 * Either returns the stored value or throws the stored error; an entry never holds both.
		 */
		Object get() {
			if (error != null)
				throw error;
			return value;
		}

		
		/**
		 * The unchecked cast lets a checked throwable leave a method that declares none. Callers
		 * write `throw Linkage.pass(toss)` only so the compiler sees the method end.
		 */
		static final <T extends Throwable> RuntimeException pass(Throwable toss) throws T {
			throw (T) toss;
		}
	}

/**
 * Links on first use into cell 0. If linking fails, the error is cached and every later call
 * rethrows it.
 */
private static String statusFailAssignmentNoLongerAvailable() {
	Linkage linked = Linkage.cells.get(0);
	// Two threads may both find the cell empty and link. `keep` stores only one result, so both
	// end up calling the same target.
	if (linked == null) {
		try {
			linked = Linkage.keep(0, Linkage.site(Linkage.bootstrapMethod(), MethodHandles.lookup(),
					"StatusFailAssignmentNoLongerAvailable",
					MethodType.methodType(String.class, new Class<?>[] {}),
					"pega_procom_processenginestatus", "StatusFailAssignmentNoLongerAvailable--()"), null);
		} catch (LinkageError error) {
			linked = Linkage.keep(0, null, error);
		}
	}
	try {
		// `invokeExact` needs the call's static type to match the site type exactly. The
		// `(String)` cast makes the call return `String` with no arguments, which matches the
		// linked `()String` type.
		return (String) ((CallSite) linked.get()).getTarget().invokeExact();
	} catch (Throwable toss) {throw Linkage.pass(toss);
	}
}

/**
 * Cell 2: fills an assignment's action list. Step 12 calls it when `pyAssignActions` is empty.
 */
private static void populateFlowActions(final ClipboardPage assignPage, final ClipboardPage stepPage, final PublicAPI context) {
	Linkage linked = Linkage.cells.get(2);
	if (linked == null) {
		try {
			linked = Linkage.keep(2, Linkage.site(Linkage.bootstrapMethod(), MethodHandles.lookup(),
					"populateFlowActions",
					MethodType.methodType(void.class, new Class<?>[] {
					ClipboardPage.class,
					ClipboardPage.class,
					PublicAPI.class,
					}),
					"pega_procom_pegaprocomutilities", "populateFlowActions--(ClipboardPage,ClipboardPage,PublicAPI)"), null);
		} catch (LinkageError error) {
			linked = Linkage.keep(2, null, error);
		}
	}
	try {
		((CallSite) linked.get()).getTarget().invokeExact(assignPage, stepPage, context);
	} catch (Throwable toss) {throw Linkage.pass(toss);
	}
}

/**
 * Cell 3: membership test of `actionName` against a property of each page in a page list. Step 12
 * uses it on the assignment's actions.
 */
private static boolean isInPageList(final String actionName, final String propertyName, final ClipboardProperty actions) {
	Linkage linked = Linkage.cells.get(3);
	if (linked == null) {
		try {
			linked = Linkage.keep(3, Linkage.site(Linkage.bootstrapMethod(), MethodHandles.lookup(),
					"IsInPageList",
					MethodType.methodType(boolean.class, new Class<?>[] {
					String.class,
					String.class,
					ClipboardProperty.class,
					}),
					"pega_rules_utilities", "IsInPageList--(String,String,ClipboardProperty)"), null);
		} catch (LinkageError error) {
			linked = Linkage.keep(3, null, error);
		}
	}
	try {
		// The `(boolean)` cast makes the call's return type exactly `boolean`, as `invokeExact`
		// requires for this site's type.
		return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(actionName, propertyName, actions);
	} catch (Throwable toss) {throw Linkage.pass(toss);
	}
}

/**
 * Cell 4: supplies the status used when the action name is not on the assignment.
 */
private static String statusInvalidFlowAction() {
	Linkage linked = Linkage.cells.get(4);
	if (linked == null) {
		try {
			linked = Linkage.keep(4, Linkage.site(Linkage.bootstrapMethod(), MethodHandles.lookup(),
					"statusInvalidFlowAction",
					MethodType.methodType(String.class, new Class<?>[] {}),
					"pega_procom_processenginestatus", "statusInvalidFlowAction--()"), null);
		} catch (LinkageError error) {
			linked = Linkage.keep(4, null, error);
		}
	}
	try {
		return (String) ((CallSite) linked.get()).getTarget().invokeExact();
	} catch (Throwable toss) {throw Linkage.pass(toss);
	}
}

/**
 * Cell 5: invoked by step 12 with stage "STAGE_GETACTIONS" and a parameter page holding
 * `CurrentStage`.
 */
private static void pxCallCaseType(final ClipboardPage stepPage, final String stage, final ParameterPage params) {
	Linkage linked = Linkage.cells.get(5);
	if (linked == null) {
		try {
			linked = Linkage.keep(5, Linkage.site(Linkage.bootstrapMethod(), MethodHandles.lookup(),
					"pxCallCaseType",
					MethodType.methodType(void.class, new Class<?>[] {
					ClipboardPage.class,
					String.class,
					ParameterPage.class,
					}),
					"pega_rules_utilities", "pxCallCaseType--(ClipboardPage,String,ParameterPage)"), null);
		} catch (LinkageError error) {
			linked = Linkage.keep(5, null, error);
		}
	}
	try {
		((CallSite) linked.get()).getTarget().invokeExact(stepPage, stage, params);
	} catch (Throwable toss) {throw Linkage.pass(toss);
	}
}

/**
 * Links the same library function as `isInPageList` but into its own cell 6, so the two wrappers
 * link and fail independently.
 */
private static boolean isInPageListOfCaseActions(final String actionName, final String propertyName, final ClipboardProperty actions) {
	Linkage linked = Linkage.cells.get(6);
	if (linked == null) {
		try {
			linked = Linkage.keep(6, Linkage.site(Linkage.bootstrapMethod(), MethodHandles.lookup(),
					"IsInPageList",
					MethodType.methodType(boolean.class, new Class<?>[] {
					String.class,
					String.class,
					ClipboardProperty.class,
					}),
					"pega_rules_utilities", "IsInPageList--(String,String,ClipboardProperty)"), null);
		} catch (LinkageError error) {
			linked = Linkage.keep(6, null, error);
		}
	}
	try {
		return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(actionName, propertyName, actions);
	} catch (Throwable toss) {throw Linkage.pass(toss);
	}
}

/**
 * Cell 7: status for a flow action rule that cannot be found.
 */
private static String statusFail() {
	Linkage linked = Linkage.cells.get(7);
	if (linked == null) {
		try {
			linked = Linkage.keep(7, Linkage.site(Linkage.bootstrapMethod(), MethodHandles.lookup(),
					"statusFail",
					MethodType.methodType(String.class, new Class<?>[] {}),
					"pega_procom_processenginestatus", "statusFail--()"), null);
		} catch (LinkageError error) {
			linked = Linkage.keep(7, null, error);
		}
	}
	try {
		return (String) ((CallSite) linked.get()).getTarget().invokeExact();
	} catch (Throwable toss) {throw Linkage.pass(toss);
	}
}

/**
 * Cell 8: status for a flow action that threw a `PRRuntimeError`.
 */
private static String statusFailExceptionThrown() {
	Linkage linked = Linkage.cells.get(8);
	if (linked == null) {
		try {
			linked = Linkage.keep(8, Linkage.site(Linkage.bootstrapMethod(), MethodHandles.lookup(),
					"statusFailExceptionThrown",
					MethodType.methodType(String.class, new Class<?>[] {}),
					"pega_procom_processenginestatus", "statusFailExceptionThrown--()"), null);
		} catch (LinkageError error) {
			linked = Linkage.keep(8, null, error);
		}
	}
	try {
		return (String) ((CallSite) linked.get()).getTarget().invokeExact();
	} catch (Throwable toss) {throw Linkage.pass(toss);
	}
}

/**
 * Cell 9: turns a throwable into text for `pyStackTrace` in step 12. `getStackTraceFor` links the
 * same function in cell 14 for step 18.
 */
private static String getStackTrace(final Throwable re) {
	Linkage linked = Linkage.cells.get(9);
	if (linked == null) {
		try {
			linked = Linkage.keep(9, Linkage.site(Linkage.bootstrapMethod(), MethodHandles.lookup(),
					"getStackTrace",
					MethodType.methodType(String.class, new Class<?>[] {
					Throwable.class,
					}),
					"pega_rules_utilities", "getStackTrace--(Throwable)"), null);
		} catch (LinkageError error) {
			linked = Linkage.keep(9, null, error);
		}
	}
	try {
		return (String) ((CallSite) linked.get()).getTarget().invokeExact(re);
	} catch (Throwable toss) {throw Linkage.pass(toss);
	}
}

/**
 * Cell 10: status for any other `PRRuntimeException` raised by the flow action.
 */
private static String statusFailFlowActionSecurity() {
	Linkage linked = Linkage.cells.get(10);
	if (linked == null) {
		try {
			linked = Linkage.keep(10, Linkage.site(Linkage.bootstrapMethod(), MethodHandles.lookup(),
					"statusFailFlowActionSecurity",
					MethodType.methodType(String.class, new Class<?>[] {}),
					"pega_procom_processenginestatus", "statusFailFlowActionSecurity--()"), null);
		} catch (LinkageError error) {
			linked = Linkage.keep(10, null, error);
		}
	}
	try {
		return (String) ((CallSite) linked.get()).getTarget().invokeExact();
	} catch (Throwable toss) {throw Linkage.pass(toss);
	}
}

/**
 * Cell 11: date difference in the given unit, used by step 16 against the assignment's update
 * time.
 */
private static double dateTimeDifferenceUpdate(final String startTime, final String endTime, final String unit) {
	Linkage linked = Linkage.cells.get(11);
	if (linked == null) {
		try {
			linked = Linkage.keep(11, Linkage.site(Linkage.bootstrapMethod(), MethodHandles.lookup(),
					"DateTimeDifference",
					MethodType.methodType(double.class, new Class<?>[] {
					String.class,
					String.class,
					String.class,
					}),
					"pega_rules_datetime", "DateTimeDifference--(String,String,String)"), null);
		} catch (LinkageError error) {
			linked = Linkage.keep(11, null, error);
		}
	}
	try {
		return (double) ((CallSite) linked.get()).getTarget().invokeExact(startTime, endTime, unit);
	} catch (Throwable toss) {throw Linkage.pass(toss);
	}
}

/**
 * Cell 12: same function as `dateTimeDifferenceUpdate`, used by step 16 against the creation time.
 */
private static double dateTimeDifferenceCreate(final String startTime, final String endTime, final String unit) {
	Linkage linked = Linkage.cells.get(12);
	if (linked == null) {
		try {
			linked = Linkage.keep(12, Linkage.site(Linkage.bootstrapMethod(), MethodHandles.lookup(),
					"DateTimeDifference",
					MethodType.methodType(double.class, new Class<?>[] {
					String.class,
					String.class,
					String.class,
					}),
					"pega_rules_datetime", "DateTimeDifference--(String,String,String)"), null);
		} catch (LinkageError error) {
			linked = Linkage.keep(12, null, error);
		}
	}
	try {
		return (double) ((CallSite) linked.get()).getTarget().invokeExact(startTime, endTime, unit);
	} catch (Throwable toss) {throw Linkage.pass(toss);
	}
}

/**
 * Cell 13: runs the named activity on the step page with the given parameter page. Step 18 uses it
 * for `CompleteAssignment`.
 */
private static void callActivity(final ClipboardPage stepPage, final String activityName, final ParameterPage params) {
	Linkage linked = Linkage.cells.get(13);
	if (linked == null) {
		try {
			linked = Linkage.keep(13, Linkage.site(Linkage.bootstrapMethod(), MethodHandles.lookup(),
					"callActivity",
					MethodType.methodType(void.class, new Class<?>[] {
					ClipboardPage.class,
					String.class,
					ParameterPage.class,
					}),
					"pega_rules_utilities", "callActivity--(ClipboardPage,String,ParameterPage)"), null);
		} catch (LinkageError error) {
			linked = Linkage.keep(13, null, error);
		}
	}
	try {
		((CallSite) linked.get()).getTarget().invokeExact(stepPage, activityName, params);
	} catch (Throwable toss) {throw Linkage.pass(toss);
	}
}

/**
 * Cell 14: stack trace text for failures caught in step 18.
 */
private static String getStackTraceFor(final Throwable e) {
	Linkage linked = Linkage.cells.get(14);
	if (linked == null) {
		try {
			linked = Linkage.keep(14, Linkage.site(Linkage.bootstrapMethod(), MethodHandles.lookup(),
					"getStackTrace",
					MethodType.methodType(String.class, new Class<?>[] {
					Throwable.class,
					}),
					"pega_rules_utilities", "getStackTrace--(Throwable)"), null);
		} catch (LinkageError error) {
			linked = Linkage.keep(14, null, error);
		}
	}
	try {
		return (String) ((CallSite) linked.get()).getTarget().invokeExact(e);
	} catch (Throwable toss) {throw Linkage.pass(toss);
	}
}

	/**
	 * Refreshed at the start of each Java step from the `assignPage` and `OutputPageName`
	 * parameters, and reset to null by `cleanForReuse`.
	 */
	public ClipboardPage pageParam_assignPage;
	public ClipboardPage pageParam_OutputPageName;
}
