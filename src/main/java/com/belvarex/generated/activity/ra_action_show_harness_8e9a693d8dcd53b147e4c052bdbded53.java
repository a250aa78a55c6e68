/*
 * Runs a fixed nine-step activity that prepares parameters, works out a frame name and renders a
 * harness stream onto the thread page. perform() calls step1_circum0 through step9_circum0 in
 * order, and the shared field nextBlock decides which steps run: "" runs the next step, "D" skips
 * ahead to step 8, and "***" skips every remaining step. Each step wraps an optional precondition
 * and one action in trace prolog/epilog calls and stack frames, then calls infEngine.forwardChain.
 * Step 6 sets bJSRCompliant, which step 7 reads. cleanForReuse must supply the context before
 * perform runs, and the static helpers at the end link external library functions lazily through
 * cached call sites.
 */
package com.belvarex.generated.activity;

import com.lanritec.belvarex.priv.FUAUtil;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.generator.DependentRuleInfo;
import com.lanritec.belvarex.priv.runtime.ITracerMetaData;
import com.lanritec.belvarex.priv.tracer.ActivityTraceInfo;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.PRAppRuntimeException;
import com.lanritec.belvarex.pub.PRRuntimeError;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRStackFrame;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.dictionary.Dictionary;
import com.lanritec.belvarex.pub.runtime.ActivityTerminateException;
import com.lanritec.belvarex.pub.runtime.FUAReusable;
import com.lanritec.belvarex.pub.runtime.FUASupport;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.runtime.WebAllowable;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * perform keeps its progress in instance fields such as nextBlock, pz_CurrentStepNum and
 * bJSRCompliant, so an instance holds the state of one run at a time and is reset through
 * cleanForReuse between runs.
 */
public class ra_action_show_harness_8e9a693d8dcd53b147e4c052bdbded53 extends com.lanritec.belvarex.pub.runtime.AbstractActivity implements com.lanritec.belvarex.pub.runtime.Activity, FUAReusable, FUASupport, WebAllowable, ITracerMetaData {

	/**
	 * Static, so every instance shares one logger; it writes a debug line per step when debug is
	 * enabled and an error whenever a precondition expression throws.
	 */
	private static final com.lanritec.belvarex.priv.LogHelper oLog = new com.lanritec.belvarex.priv.LogHelper("Rule_Obj_Activity.Show_Harness._baseclass.Action");

	/**
	 * Delegates all setup to cleanForReuse, so a new instance and a reused one start from the same
	 * field values.
	 */
	public ra_action_show_harness_8e9a693d8dcd53b147e4c052bdbded53(PegaAPI aContext) {
		cleanForReuse(aContext);
	}

	/**
	 * Runs the steps in fixed order, and nextBlock gates each one. If activityProlog returns
	 * false, no step runs, but the finally block still calls activityEpilog.
	 */
	public void perform() {
		try {
		
			//Start Root Activity Element
			pz_CurrentRuleKey = "RULE-OBJ-ACTIVITY @BASECLASS SHOW-HARNESS #20190329T193145.186 GMT";
			// These fields are set before activityProlog because the prolog, the epilog and both
			// exception handlers all read pz_CurrentTraceInfo.
			pz_CurrentCircumstance = "0";
			pz_CurrentTraceInfo = oTraceInfo_0;
			// snapshotLocalVariables may return null when collection is disabled; the prolog
			// receives whatever it returns.
			if(pega.activityProlog(snapshotLocalVariables(),pz_CurrentTraceInfo)) {
			// The dictionary is read from the current thread on each run rather than cached, since
			// a reused instance may run on a different thread.
			pz_Dictionary = tools.getThread().getDictionary();
			pz_Status = true;
			
		// run the step if "equals" or &equals; was returned from prior step; else skip
		if( nextBlock.equals("") ) {
			// The finally below sets this flag back to true, so it is still false only when an
			// exception escapes before the step call completes (for example from pushStackFrame).
			// The PRRuntimeException catch uses it to decide whether to write .pxMethodStatus.
			pz_methodStatusUpdated = false;
			// step id : 1_circum0
			pz_CurrentStepNum = "1";
			if (oLog.isDebugEnabled()) {
			oLog.debug("Running step 1_circum0");
			}
			// The frame label combines the rule key with the step and circumstance numbers. The
			// finally pops it even when the step throws, so the frame stack stays balanced.
			PRStackFrame pz_StackFrame1_circum0 = pega.pushStackFrame(null,false,false, PRStackFrame.Type.ACTIVITY_STEP, "RULE-OBJ-ACTIVITY @BASECLASS SHOW-HARNESS #20190329T193145.186 GMT Step: 1 Circum: 0");
			try {
				pz_Status = step1_circum0();
			} finally {
				pega.popStackFrame(pz_StackFrame1_circum0,false);
				pz_methodStatusUpdated = true;
			} 
			//END STEP 1_CIRCUM0

		} // end if (nextBlock.equals(""))
		
			// run the step if "equals" or &equals; was returned from prior step; else skip
			pz_Status = true;
			// The same gate guards every later step. Example: if step 1's precondition sets
			// nextBlock to "***", this test and all following ones fail, so steps 2 to 9 are
			// skipped and control goes straight to the epilog.
			if( nextBlock.equals("") ) {
			pz_methodStatusUpdated = false;
			// step id : 2_circum0
			pz_CurrentStepNum = "2";
			if (oLog.isDebugEnabled()) {
			oLog.debug("Running step 2_circum0");
			}
			PRStackFrame pz_StackFrame2_circum0 = pega.pushStackFrame(null,false,false, PRStackFrame.Type.ACTIVITY_STEP, "RULE-OBJ-ACTIVITY @BASECLASS SHOW-HARNESS #20190329T193145.186 GMT Step: 2 Circum: 0");
			try {
				pz_Status = step2_circum0();
			} finally {
				pega.popStackFrame(pz_StackFrame2_circum0,false);
				pz_methodStatusUpdated = true;
			} 
			//END STEP 2_CIRCUM0

			} // end if (nextBlock.equals(""))

			// run the step if "equals" or &equals; was returned from prior step; else skip
			pz_Status = true;
			if( nextBlock.equals("") ) {
			pz_methodStatusUpdated = false;
			// step id : 3_circum0
			pz_CurrentStepNum = "3";
			if (oLog.isDebugEnabled()) {
			oLog.debug("Running step 3_circum0");
			}
			PRStackFrame pz_StackFrame3_circum0 = pega.pushStackFrame(null,false,false, PRStackFrame.Type.ACTIVITY_STEP, "RULE-OBJ-ACTIVITY @BASECLASS SHOW-HARNESS #20190329T193145.186 GMT Step: 3 Circum: 0");
			try {
				pz_Status = step3_circum0();
			} finally {
				pega.popStackFrame(pz_StackFrame3_circum0,false);
				pz_methodStatusUpdated = true;
			} 
			//END STEP 3_CIRCUM0

			} // end if (nextBlock.equals(""))

			// run the step if "equals" or &equals; was returned from prior step; else skip
			pz_Status = true;
			if( nextBlock.equals("") ) {
			pz_methodStatusUpdated = false;
			// step id : 4_circum0
			pz_CurrentStepNum = "4";
			if (oLog.isDebugEnabled()) {
			oLog.debug("Running step 4_circum0");
			}
			PRStackFrame pz_StackFrame4_circum0 = pega.pushStackFrame(null,false,false, PRStackFrame.Type.ACTIVITY_STEP, "RULE-OBJ-ACTIVITY @BASECLASS SHOW-HARNESS #20190329T193145.186 GMT Step: 4 Circum: 0");
			try {
				pz_Status = step4_circum0();
			} finally {
				pega.popStackFrame(pz_StackFrame4_circum0,false);
				pz_methodStatusUpdated = true;
			} 
			//END STEP 4_CIRCUM0

			} // end if (nextBlock.equals(""))

			// run the step if "equals" or &equals; was returned from prior step; else skip
			pz_Status = true;
			if( nextBlock.equals("") ) {
			pz_methodStatusUpdated = false;
			// step id : 5_circum0
			pz_CurrentStepNum = "5";
			if (oLog.isDebugEnabled()) {
			oLog.debug("Running step 5_circum0");
			}
			PRStackFrame pz_StackFrame5_circum0 = pega.pushStackFrame(null,false,false, PRStackFrame.Type.ACTIVITY_STEP, "RULE-OBJ-ACTIVITY @BASECLASS SHOW-HARNESS #20190329T193145.186 GMT Step: 5 Circum: 0");
			try {
				pz_Status = step5_circum0();
			} finally {
				pega.popStackFrame(pz_StackFrame5_circum0,false);
				pz_methodStatusUpdated = true;
			} 
			//END STEP 5_CIRCUM0

			} // end if (nextBlock.equals(""))

			// run the step if "equals" or &equals; was returned from prior step; else skip
			pz_Status = true;
			if( nextBlock.equals("") ) {
			pz_methodStatusUpdated = false;
			// step id : 6_circum0
			pz_CurrentStepNum = "6";
			if (oLog.isDebugEnabled()) {
			oLog.debug("Running step 6_circum0");
			}
			PRStackFrame pz_StackFrame6_circum0 = pega.pushStackFrame(null,false,false, PRStackFrame.Type.ACTIVITY_STEP, "RULE-OBJ-ACTIVITY @BASECLASS SHOW-HARNESS #20190329T193145.186 GMT Step: 6 Circum: 0");
			try {
				pz_Status = step6_circum0();
			} finally {
				pega.popStackFrame(pz_StackFrame6_circum0,false);
				pz_methodStatusUpdated = true;
			} 
			//END STEP 6_CIRCUM0

			} // end if (nextBlock.equals(""))

			// run the step if "equals" or &equals; was returned from prior step; else skip
			pz_Status = true;
			if( nextBlock.equals("") ) {
			pz_methodStatusUpdated = false;
			// step id : 7_circum0
			pz_CurrentStepNum = "7";
			if (oLog.isDebugEnabled()) {
			oLog.debug("Running step 7_circum0");
			}
			PRStackFrame pz_StackFrame7_circum0 = pega.pushStackFrame(null,false,false, PRStackFrame.Type.ACTIVITY_STEP, "RULE-OBJ-ACTIVITY @BASECLASS SHOW-HARNESS #20190329T193145.186 GMT Step: 7 Circum: 0");
			try {
				pz_Status = step7_circum0();
			} finally {
				pega.popStackFrame(pz_StackFrame7_circum0,false);
				pz_methodStatusUpdated = true;
			} 
			//END STEP 7_CIRCUM0

			} // end if (nextBlock.equals(""))

			// run the step if "equals" or &equals; was returned from prior step; else skip
			pz_Status = true;
			// Step 8 is the only step that also accepts "D", the jump value set by steps 6 and 7.
			// Example: step 6 finds the user is not a portal user and sets "D"; step 7 is skipped,
			// then step 8 runs.
			if( nextBlock.equals("") || nextBlock.equals("D") ) {
			// reset nextBlock for next step in case an "&equals;" was returned from prior step
			nextBlock= "";
			pz_methodStatusUpdated = false;
			// step id : 8_circum0
			pz_CurrentStepNum = "8";
			if (oLog.isDebugEnabled()) {
			oLog.debug("Running step 8_circum0");
			}
			PRStackFrame pz_StackFrame8_circum0 = pega.pushStackFrame(null,false,false, PRStackFrame.Type.ACTIVITY_STEP, "RULE-OBJ-ACTIVITY @BASECLASS SHOW-HARNESS #20190329T193145.186 GMT Step: 8 Circum: 0");
			try {
				pz_Status = step8_circum0();
			} finally {
				pega.popStackFrame(pz_StackFrame8_circum0,false);
				pz_methodStatusUpdated = true;
			} 
			//END STEP 8_CIRCUM0

			} // end if (nextBlock.equals(""))

			// run the step if "equals" or &equals; was returned from prior step; else skip
			pz_Status = true;
			if( nextBlock.equals("") ) {
			pz_methodStatusUpdated = false;
			// step id : 9_circum0
			pz_CurrentStepNum = "9";
			if (oLog.isDebugEnabled()) {
			oLog.debug("Running step 9_circum0");
			}
			PRStackFrame pz_StackFrame9_circum0 = pega.pushStackFrame(null,false,false, PRStackFrame.Type.ACTIVITY_STEP, "RULE-OBJ-ACTIVITY @BASECLASS SHOW-HARNESS #20190329T193145.186 GMT Step: 9 Circum: 0");
			try {
				pz_Status = step9_circum0();
			} finally {
				pega.popStackFrame(pz_StackFrame9_circum0,false);
				pz_methodStatusUpdated = true;
			} 
			//END STEP 9_CIRCUM0

			} // end if (nextBlock.equals(""))

			} // end activity
		} catch(com.lanritec.belvarex.pub.runtime.ActivityTerminateException ate) {
			// Terminate and application exceptions are rethrown as they are, without touching
			// .pxMethodStatus or calling the step exception handler.
			throw ate;
		} catch(PRAppRuntimeException arte) {
			throw arte;
		} catch(PRRuntimeException prre) {
		  // Writes the status only when no step's finally has run since the flag was last cleared,
		  // so a status already recorded by the failing step is not overwritten.
		  if (!pz_methodStatusUpdated)
			pega.setThreadPropertyValue(".pxMethodStatus",prre.toString());

		  // The handler gets the step number current at the time of failure, then the same
		  // exception is rethrown to the caller.
		  pega.activityStepExceptionHandler(prre,snapshotLocalVariables(),pz_CurrentTraceInfo,pz_CurrentStepNum);
		  throw prre;
		} 
		catch(RuntimeException re) {
		  // Unlike the PRRuntimeException branch, any other RuntimeException always overwrites
		  // .pxMethodStatus with the exception's text.
		  pega.setThreadPropertyValue(".pxMethodStatus",re.toString());

		  pega.activityStepExceptionHandler(re,snapshotLocalVariables(),pz_CurrentTraceInfo,pz_CurrentStepNum);
		  throw re;
		} 
		finally {
		  // Runs on every exit path, including when the prolog returned false, so each prolog call
		  // is matched by an epilog.
		  pega.activityEpilog(snapshotLocalVariables(),pz_CurrentTraceInfo);
		}
		
	}// perform()
	

	/**
	 * No per-run resources are held here; the per-run reset is done in cleanForReuse.
	 */
	public void fuaInit(){
		
	}

	public void fuaDestroy(){
	}
	
	/**
	 * Always true, so this activity is reported as callable from web requests.
	 */
	public boolean isAllowedInWeb() {
		return true;
	}

	/**
	 * Static and shared: getUsedRules hands the same array instance to every caller. Its one entry
	 * names this activity itself.
	 */
	private static final String oDependencies[] = {"Rule-Obj-Activity:SHOW-HARNESS"};
	public String[] getUsedRules() {
		return oDependencies;
	}
	/**
	 * Also static, so getDependentRuleInfos returns the same array instance to each caller.
	 */
	private static final DependentRuleInfo oDependentRuleInfos[] = {new DependentRuleInfo("SHOW-HARNESS","Rule-Obj-Activity","@BASECLASS",false,"","Pega-UIEngine","08-03-01","RULE-OBJ-ACTIVITY @BASECLASS SHOW-HARNESS #20190329T193145.186 GMT","!SHOW-HARNESS",true,false,"ABSOLUTE_ULTIMATE_STEP_PAGE",-1723759736)};
	public DependentRuleInfo[] getDependentRuleInfos() {
		return oDependentRuleInfos;
	}
	/**
	 * Returns a fixed literal that does not depend on any instance state.
	 */
	public static String getFUAContentHash() {
		return"0b0e98eab0e0db1219dcc02bb08d6589";
	}

	public String getDefinitionAppliesToClass() {
		return "@baseclass";
	}

	public String getAspect() {
		return "Action";
	}

	//////////////////////////////////////////////////////////////////////////////
	//START STEP 1_CIRCUM0
	public boolean step1_circum0() {
		// The step page is fetched but its value is not kept in this step.
		tools.getStepPage();
		boolean pz_StepStat = true;
		// Set to false on the paths that leave through the precondition, so the check in the
		// finally knows the step exited on purpose.
		boolean pz_CheckMessage = true;
		// Stays false when the precondition exits early, and the epilog is told that the step's
		// action was never attempted.
		boolean pz_AttemptedStep = false;
		// The empty method name reflects that this step has no action beyond its precondition and
		// forwardChain.
		pega.activityStepProlog(snapshotLocalVariables(),pz_CurrentTraceInfo,pz_CurrentStepNum,"" );
		try { 



		// default Precondition
		// If the value of .pxThread.pxIsStoreAndForward = "true"
			PRStackFrame pz_preStackFrame = pega.pushStackFrame("Preconditions",null,false, true);
			try{
				// Each when-expression is bracketed by prolog/epilog trace calls carrying the
				// expression text, so the trace shows both the condition and its result.
				pega.activityStepWhenExpressionProlog(pz_CurrentTraceInfo,"pxThread.pxIsStoreAndForward");
				boolean whenExpr = false;
				try {
					// Reads pxIsStoreAndForward from the pxThread page of class Code-Pega-Thread
					// through a prebuilt static query. A missing page makes findPageWithException
					// throw inside this try, so the failure surfaces as an
					// IndeterminateConditionalException.
					whenExpr = scalarValueQuery_1.resolveToBoolean(tools, pega.findPageWithException("pxThread","Code-Pega-Thread"),'S');
					pega.activityStepWhenExpressionEpilog(pz_CurrentTraceInfo,"pxThread.pxIsStoreAndForward",whenExpr);
				} catch(RuntimeException anyException){
						oLog.error("Exception caught while evaluating when",anyException);
						// The message starts with the expression text, followed by the original
						// message, and the original exception is kept as the cause.
						throw new com.lanritec.belvarex.pub.runtime.IndeterminateConditionalException("pxThread.pxIsStoreAndForward " + anyException.getMessage(), anyException);
				} 
			

				// When the flag is true, "***" ends the whole activity: every later gate in
				// perform fails. The step status is set to -1 with a label naming the
				// precondition, and the step returns false.
				if(whenExpr){ 
					nextBlock = "***";
					pega.activityStepSkipped("Exit Activity");
					pz_CheckMessage = false;
					  this.tools.getStepStatus().set(-1,"Show-Harness - Precondition",null);
					return false;
				}
			}finally{
				// Runs on every way out of the precondition, including the early return, and
				// receives pz_CheckMessage so it can tell a deliberate exit from a normal
				// fall-through.
				com.lanritec.belvarex.priv.FUAUtil.activityPreTranIndeterminateConditionalCheck(pega,pz_CheckMessage,pz_preStackFrame);
			} 
		// end default Precondition


		//Begin Method Java
		PRStackFrame methodFrame = pega.pushStackFrame("Java",null,false, true);
		// Set only once the precondition has passed, so the epilog in the finally can tell a
		// skipped step from one that ran.
		pz_AttemptedStep = true;
		try {
			// This step's only action is to run forward chaining.
			infEngine.forwardChain(tools);
		} finally {
			pega.unwind(methodFrame, true);
		}

		}
		catch(com.lanritec.belvarex.pub.runtime.ActivityTerminateException ate) { throw ate;} 
		catch(PRAppRuntimeException arte) { throw arte;}
		catch(RuntimeException re) {
	                              			
				// Records the exception in the step status before the handler runs, and the
				// exception is then rethrown to perform.
				com.lanritec.belvarex.priv.FUAUtil.activityStepStatusUpdateForException(pega,re);
				pega.activityStepExceptionHandler(re, snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum);
		    
				throw re;
			} // end catch RuntimeException re --------------------
			finally{
		
				// The epilog reads the step number from the shared field, so it is set to this
				// step's number just before the epilog call.
				pz_CurrentStepNum = "1";
				pega.activityStepEpilog(snapshotLocalVariables(),pz_CurrentTraceInfo,pz_CurrentStepNum,"",pz_AttemptedStep);
			}
		return pz_StepStat;
	} 
	// END STEP 1_circum0
	//////////////////////////////////////////////////////////////////////////////
	//START STEP 2_CIRCUM0
	public boolean step2_circum0() {
		// Kept in a local variable because the action reads and writes properties on the step
		// page.
		ClipboardPage oStepPage = tools.getStepPage();
		boolean pz_StepStat = true;
		boolean pz_AttemptedStep = false;
		pega.activityStepProlog(snapshotLocalVariables(),pz_CurrentTraceInfo,pz_CurrentStepNum,"Java" );
		try {


		//Begin Method Java
		PRStackFrame methodFrame = pega.pushStackFrame("Java",null,false, true);
		pz_AttemptedStep = true;
		try {
		// skipDCDataModelUpdation is copied from the parameter into the step page only while the
		// page's own value reads false. After that the page's property is put back into the
		// parameter page. Example: the page holds false and the parameter holds "true", so the
		// page gets "true" and the parameter page receives that property.
		ClipboardPage nextDestination = oStepPage;
		ParameterPage pp = tools.getParameterPage();
 

		try{
		// Any exception here, including one from a null step page or a missing parameter, is
		// caught by the empty handler below. The step then goes on to forwardChain with its status
		// left true.
		if (!nextDestination.getProperty("skipDCDataModelUpdation").toBoolean()){ 

		       nextDestination.putString("skipDCDataModelUpdation",(String) tools.getParamValue("skipDCDataModelUpdation")); 
		}

		pp.put("skipDCDataModelUpdation", nextDestination.getProperty("skipDCDataModelUpdation"));
		}
		catch (Exception e){
		    			
		
		}

		} finally {
			// Forward chaining sits in the finally, so it runs even if the body throws; the nested
			// finally still unwinds the frame if chaining itself throws.
			try {
			infEngine.forwardChain(tools);
			} finally {
			pega.unwind(methodFrame, true);
			}
		}

	}
		catch(com.lanritec.belvarex.pub.runtime.ActivityTerminateException ate) { throw ate;} 
		catch(PRAppRuntimeException arte) { throw arte;}
		catch(RuntimeException re) {
	                              			
				com.lanritec.belvarex.priv.FUAUtil.activityStepStatusUpdateForException(pega,re);
				pega.activityStepExceptionHandler(re, snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum);
		    
				throw re;
			} // end catch RuntimeException re --------------------
			finally{
		
				pz_CurrentStepNum = "2";
				pega.activityStepEpilog(snapshotLocalVariables(),pz_CurrentTraceInfo,pz_CurrentStepNum,"Java",pz_AttemptedStep);
			}
		return pz_StepStat;
	} 
	// END STEP 2_circum0
	//////////////////////////////////////////////////////////////////////////////
	//START STEP 3_CIRCUM0
	public boolean step3_circum0() {
		tools.getStepPage();
		boolean pz_StepStat = true;
		boolean pz_CheckMessage = true;
		boolean pz_AttemptedStep = false;
		pega.activityStepProlog(snapshotLocalVariables(),pz_CurrentTraceInfo,pz_CurrentStepNum,"Java" );
		try { 



		// default Precondition
		// If '@IsFlowDebuggerEnabled()' && param.SkipFlowDebuggerOverride
			PRStackFrame pz_preStackFrame = pega.pushStackFrame("Preconditions",null,false, true);
			try{
				// Both conditions must hold for the step to run. Returning false here only skips
				// this step: nextBlock is left as it is, so step 4 still runs.
				pega.activityStepWhenExpressionProlog(pz_CurrentTraceInfo,"@IsFlowDebuggerEnabled()");
				boolean whenExpr = false;
				try {
					// Calls the library function by name and signature string and unboxes the
					// result. A null result would throw NullPointerException on unboxing, which
					// the catch turns into an IndeterminateConditionalException.
					whenExpr = (Boolean)pega.resolveMethodCall("IsFlowDebuggerEnabled--()", "IsFlowDebuggerEnabled", null, null, new java.lang.Object[]{});
					pega.activityStepWhenExpressionEpilog(pz_CurrentTraceInfo,"@IsFlowDebuggerEnabled()",whenExpr);
				} catch(RuntimeException anyException){
						oLog.error("Exception caught while evaluating when",anyException);
						throw new com.lanritec.belvarex.pub.runtime.IndeterminateConditionalException("@IsFlowDebuggerEnabled() " + anyException.getMessage(), anyException);
				} 
			

				if(!whenExpr){ 
					pega.activityStepSkipped("Skip Step / exit remaining iterations");
					return false;
				}
				// whenExpr is reused for the second condition, so it is reset to false before the
				// next evaluation.
				pega.activityStepWhenExpressionProlog(pz_CurrentTraceInfo,"param.SkipFlowDebuggerOverride");
				whenExpr = false;
				try {
					// 'S' selects how the parameter is read; a value that reads as false skips the
					// step in the same way as the first condition.
					whenExpr = tools.getParamAsBoolean('S',"SkipFlowDebuggerOverride");
					pega.activityStepWhenExpressionEpilog(pz_CurrentTraceInfo,"param.SkipFlowDebuggerOverride",whenExpr);
				} catch(RuntimeException anyException){
						oLog.error("Exception caught while evaluating when",anyException);
						throw new com.lanritec.belvarex.pub.runtime.IndeterminateConditionalException("param.SkipFlowDebuggerOverride " + anyException.getMessage(), anyException);
				} 
			

				if(!whenExpr){ 
					pega.activityStepSkipped("Skip Step / exit remaining iterations");
					return false;
				}
			}finally{
				com.lanritec.belvarex.priv.FUAUtil.activityPreTranIndeterminateConditionalCheck(pega,pz_CheckMessage,pz_preStackFrame);
			} 
		// end default Precondition


		//Begin Method Java
		PRStackFrame methodFrame = pega.pushStackFrame("Java",null,false, true);
		pz_AttemptedStep = true;
		try {
		// Copies each property of FlowDebuggerPage into the parameter page, replacing parameters
		// with the same name. SkipFlowDebuggerOverride is left out in any letter case, so the
		// caller's override setting survives the copy.
		ClipboardPage cpFlowTracerPage = tools.findPage("FlowDebuggerPage");
		ParameterPage pp = tools.getParameterPage();

		java.util.Set propertySet = cpFlowTracerPage.keySet();
		java.util.Iterator it = propertySet.iterator();
		while (it.hasNext()) 
		{
		    String pName = (String) it.next();
		    if(!pName.equalsIgnoreCase("SkipFlowDebuggerOverride"))
		        		pp.putString(pName, cpFlowTracerPage.getString(pName));
		    			}

		} finally {
			try {
			infEngine.forwardChain(tools);
			} finally {
			pega.unwind(methodFrame, true);
			}
		}

	}
		catch(com.lanritec.belvarex.pub.runtime.ActivityTerminateException ate) { throw ate;} 
		catch(PRAppRuntimeException arte) { throw arte;}
		catch(RuntimeException re) {
	                              			
				com.lanritec.belvarex.priv.FUAUtil.activityStepStatusUpdateForException(pega,re);
				pega.activityStepExceptionHandler(re, snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum);
		    
				throw re;
			} // end catch RuntimeException re --------------------
			finally{
		
				pz_CurrentStepNum = "3";
				pega.activityStepEpilog(snapshotLocalVariables(),pz_CurrentTraceInfo,pz_CurrentStepNum,"Java",pz_AttemptedStep);
			}
		return pz_StepStat;
	} 
	// END STEP 3_circum0
	//////////////////////////////////////////////////////////////////////////////
	//START STEP 4_CIRCUM0
	public boolean step4_circum0() {
		ClipboardPage oStepPage = tools.getStepPage();
		boolean pz_StepStat = true;
		boolean pz_CheckMessage = true;
		boolean pz_AttemptedStep = false;
		pega.activityStepProlog(snapshotLocalVariables(),pz_CurrentTraceInfo,pz_CurrentStepNum,"Call Work-.PerformPreProcessing" );
		try { 



		// default Precondition
		// If .Param.PerformPreProcessing=="true"
			PRStackFrame pz_preStackFrame = pega.pushStackFrame("Preconditions",null,false, true);
			try{
				pega.activityStepWhenExpressionProlog(pz_CurrentTraceInfo,"Param.PerformPreProcessing==\"true\"");
				boolean whenExpr = false;
				try {
					// Compares the parameter as a boolean with the interpreted literal "true", so
					// a parameter that reads as true makes this expression true.
					whenExpr = tools.getParamAsBoolean('S',"PerformPreProcessing") == tools.interpretBoolean("true");
					pega.activityStepWhenExpressionEpilog(pz_CurrentTraceInfo,"Param.PerformPreProcessing==\"true\"",whenExpr);
				} catch(RuntimeException anyException){
						oLog.error("Exception caught while evaluating when",anyException);
						throw new com.lanritec.belvarex.pub.runtime.IndeterminateConditionalException("Param.PerformPreProcessing==\"true\" " + anyException.getMessage(), anyException);
				} 
			

				// A false result skips only this step. nextBlock stays as it is, so step 5 still
				// runs.
				if(!whenExpr){ 
					pega.activityStepSkipped("Skip Step / exit remaining iterations");
					return false;
				}
			}finally{
				com.lanritec.belvarex.priv.FUAUtil.activityPreTranIndeterminateConditionalCheck(pega,pz_CheckMessage,pz_preStackFrame);
			} 
		// end default Precondition


		//Begin Method Call Work-.PerformPreProcessing
		PRStackFrame methodFrame = pega.pushStackFrame("Call Work-.PerformPreProcessing",null,false, true);
		pz_AttemptedStep = true;
		try {
		// The call receives a null parameter page rather than a new one built here.
		ParameterPage newParamsPage = null;

		// Runs PerformPreProcessing on this step's page, with the class names passed as the call's
		// context.
		pega.invokeActivity(oStepPage,(ParameterPage) newParamsPage, "PerformPreProcessing", "@baseclass", "Work-");

		} finally {
			try {
			infEngine.forwardChain(tools);
			} finally {
			pega.unwind(methodFrame, true);
			}
		}

	}
		catch(com.lanritec.belvarex.pub.runtime.ActivityTerminateException ate) { throw ate;} 
		catch(PRAppRuntimeException arte) { throw arte;}
		catch(RuntimeException re) {
	                              			
				com.lanritec.belvarex.priv.FUAUtil.activityStepStatusUpdateForException(pega,re);
				pega.activityStepExceptionHandler(re, snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum);
		    
				throw re;
			} // end catch RuntimeException re --------------------
			finally{
		
				pz_CurrentStepNum = "4";
				pega.activityStepEpilog(snapshotLocalVariables(),pz_CurrentTraceInfo,pz_CurrentStepNum,"Call Work-.PerformPreProcessing",pz_AttemptedStep);
			}
		return pz_StepStat;
	} 
	// END STEP 4_circum0
	//////////////////////////////////////////////////////////////////////////////
	//START STEP 5_CIRCUM0
	public boolean step5_circum0() {
		ClipboardPage oStepPage = tools.getStepPage();
		boolean pz_StepStat = true;
		boolean pz_CheckMessage = true;
		boolean pz_AttemptedStep = false;
		pega.activityStepProlog(snapshotLocalVariables(),pz_CurrentTraceInfo,pz_CurrentStepNum,"java" );
		try { 



		// default Precondition
		// If pxThread.pxClientExchange!=""
			PRStackFrame pz_preStackFrame = pega.pushStackFrame("Preconditions",null,false, true);
			try{
				pega.activityStepWhenExpressionProlog(pz_CurrentTraceInfo,"pxThread.pxClientExchange!=\"\"");
				boolean whenExpr = false;
				try {
					// Reads pxClientExchange from the pxThread page as a string; a non-empty value
					// skips the step, so the stale-request check runs only when the exchange value
					// is empty.
					whenExpr = !scalarValueQuery_6.resolveToString(tools, pega.findPageWithException("pxThread","Code-Pega-Thread"),'T').equals("");
					pega.activityStepWhenExpressionEpilog(pz_CurrentTraceInfo,"pxThread.pxClientExchange!=\"\"",whenExpr);
				} catch(RuntimeException anyException){
						oLog.error("Exception caught while evaluating when",anyException);
						throw new com.lanritec.belvarex.pub.runtime.IndeterminateConditionalException("pxThread.pxClientExchange!=\"\" " + anyException.getMessage(), anyException);
				} 
			

				if(whenExpr){ 
					pega.activityStepSkipped("Skip Step / exit remaining iterations");
					return false;
				}
			}finally{
				com.lanritec.belvarex.priv.FUAUtil.activityPreTranIndeterminateConditionalCheck(pega,pz_CheckMessage,pz_preStackFrame);
			} 
		// end default Precondition


		//Begin Method java
		PRStackFrame methodFrame = pega.pushStackFrame("java",null,false, true);
		pz_AttemptedStep = true;
		try {
		// Both parameters pass through crossScriptingFilter before use. The frame name is worked
		// out the same way in step 9.
		String strFrameName = StringUtils.crossScriptingFilter(tools.getParamValue("CustomFrameName"));
		String strRequestorFrame = StringUtils.crossScriptingFilter(tools.getParamValue("pzFromFrame"));
		// CustomFrameName wins when it is non-empty. Otherwise the step page name, or "pyWorkPage"
		// when that is empty, is used, and a non-empty pzFromFrame then overrides it. Example:
		// CustomFrameName "", step page "A", pzFromFrame "B" gives "B".
		if (strFrameName.equals(""))
		{

		    			
		if (oStepPage != null && oStepPage.getName() != null && !oStepPage.getName().equals(""))
		strFrameName = oStepPage.getName();
		    			
		else
		strFrameName = "pyWorkPage";
		    			
		if(strRequestorFrame != null && !strRequestorFrame.equals(""))
		strFrameName = strRequestorFrame;
		}

		// The check is made against the resolved frame name.
		tools.preventStaleHTTPRequestProcessing(strFrameName);

		} finally {
			try {
			infEngine.forwardChain(tools);
			} finally {
			pega.unwind(methodFrame, true);
			}
		}

	}
		catch(com.lanritec.belvarex.pub.runtime.ActivityTerminateException ate) { throw ate;} 
		catch(PRAppRuntimeException arte) { throw arte;}
		catch(RuntimeException re) {
	                              			
				com.lanritec.belvarex.priv.FUAUtil.activityStepStatusUpdateForException(pega,re);
				pega.activityStepExceptionHandler(re, snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum);
		    
				throw re;
			} // end catch RuntimeException re --------------------
			finally{
		
				pz_CurrentStepNum = "5";
				pega.activityStepEpilog(snapshotLocalVariables(),pz_CurrentTraceInfo,pz_CurrentStepNum,"java",pz_AttemptedStep);
			}
		return pz_StepStat;
	} 
	// END STEP 5_circum0
	//////////////////////////////////////////////////////////////////////////////
	//START STEP 6_CIRCUM0
	public boolean step6_circum0() {
		tools.getStepPage();
		boolean pz_StepStat = true;
		boolean pz_CheckMessage = true;
		boolean pz_AttemptedStep = false;
		pega.activityStepProlog(snapshotLocalVariables(),pz_CurrentTraceInfo,pz_CurrentStepNum,"Java" );
		try { 



		// default Precondition
		// If IsPortalUser
			PRStackFrame pz_preStackFrame = pega.pushStackFrame("Preconditions",null,false, true);
			try{
				boolean whenExpr = false;
				// Unlike the other preconditions, the when rule is not wrapped in a try here, so
				// an exception from it reaches the step's outer RuntimeException catch instead of
				// becoming an IndeterminateConditionalException.
				whenExpr = pega.invokeWhen("IsPortalUser","@baseclass","@baseclass");
			

				// For a non-portal user, "D" makes perform skip step 7 and resume at step 8, and
				// bJSRCompliant keeps the false value set in cleanForReuse.
				if(!whenExpr){ 
					nextBlock = "D";
					pega.activityStepSkipped("Jump To Step");
					return false;
				}
			}finally{
				com.lanritec.belvarex.priv.FUAUtil.activityPreTranIndeterminateConditionalCheck(pega,pz_CheckMessage,pz_preStackFrame);
			} 
		// end default Precondition


		//Begin Method Java
		PRStackFrame methodFrame = pega.pushStackFrame("Java",null,false, true);
		pz_AttemptedStep = true;
		try {
		// Reset before the lookup so that a missing harness or a database error leaves the flag
		// false, which leads step 7 to show the non-compliant harness.
		bJSRCompliant = false;
		 
		ClipboardPage primaryPage = tools.getPrimaryPage();
		// The lookup key is made of the primary page's class, the Purpose parameter as the stream
		// name, and the fixed object class Rule-HTML-Harness.
		StringMap keys = new HashStringMap();
		keys.putString("pyClassName",primaryPage.getString("pxObjClass"));
		keys.putString("pyStreamName",(String) tools.getParamValue("Purpose"));
		keys.putString("pxObjClass","Rule-HTML-Harness");
		try {
		// A null result means no matching instance was found, and the flag stays false.
		ClipboardPage instance = (ClipboardPage)tools.getDatabase().open(keys,true);

		if(instance != null) {
		bJSRCompliant = instance.getProperty("pyJSRCompliant").toBoolean();
		}

		} catch(DatabaseException e){}

		} finally {
			try {
			infEngine.forwardChain(tools);
			} finally {
			pega.unwind(methodFrame, true);
			}
		}

	}
		catch(com.lanritec.belvarex.pub.runtime.ActivityTerminateException ate) { throw ate;} 
		catch(PRAppRuntimeException arte) { throw arte;}
		catch(RuntimeException re) {
	                              			
				com.lanritec.belvarex.priv.FUAUtil.activityStepStatusUpdateForException(pega,re);
				pega.activityStepExceptionHandler(re, snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum);
		    
				throw re;
			} // end catch RuntimeException re --------------------
			finally{
		
				pz_CurrentStepNum = "6";
				pega.activityStepEpilog(snapshotLocalVariables(),pz_CurrentTraceInfo,pz_CurrentStepNum,"Java",pz_AttemptedStep);
			}
		return pz_StepStat;
	} 
	// END STEP 6_circum0
	//////////////////////////////////////////////////////////////////////////////
	//START STEP 7_CIRCUM0
	public boolean step7_circum0() {
		// There is no pz_StepStat here: each normal path through this step returns false.
		ClipboardPage oStepPage = tools.getStepPage();
		boolean pz_CheckMessage = true;
		boolean pz_AttemptedStep = false;
		pega.activityStepProlog(snapshotLocalVariables(),pz_CurrentTraceInfo,pz_CurrentStepNum,"Show-HTML" );
		try {
		try { 


		// default Precondition
		// If local.bJSRCompliant==true
			PRStackFrame pz_preStackFrame = pega.pushStackFrame("Preconditions",null,false, true);
			try{
				pega.activityStepWhenExpressionProlog(pz_CurrentTraceInfo,"local.bJSRCompliant==true");
				boolean whenExpr = false;
				try {
					// Reads the flag set by step 6 in this same run.
					whenExpr = bJSRCompliant ;
					pega.activityStepWhenExpressionEpilog(pz_CurrentTraceInfo,"local.bJSRCompliant==true",whenExpr);
				} catch(RuntimeException anyException){
						oLog.error("Exception caught while evaluating when",anyException);
						throw new com.lanritec.belvarex.pub.runtime.IndeterminateConditionalException("local.bJSRCompliant==true " + anyException.getMessage(), anyException);
				} 
			

				// A compliant harness sends control to step 8 with "D", skipping the Show-HTML
				// action below.
				if(whenExpr){ 
					nextBlock = "D";
					pega.activityStepSkipped("Jump To Step");
					return false;
				}
			}finally{
				com.lanritec.belvarex.priv.FUAUtil.activityPreTranIndeterminateConditionalCheck(pega,pz_CheckMessage,pz_preStackFrame);
			} 
		// end default Precondition


		//Begin Method Show-HTML
		PRStackFrame methodFrame = pega.pushStackFrame("Show-HTML",null,false, true);
		pz_AttemptedStep = true;
		try {
		// Only reached for a non-compliant harness; it renders the NotJSRCompliantHarness stream
		// from the step page.
		showHtml(oStepPage,oLog,"NotJSRCompliantHarness",false,"");

		} finally {
			try {
			infEngine.forwardChain(tools);
			} finally {
			pega.unwind(methodFrame, true);
			}
		}

		}
		catch(com.lanritec.belvarex.pub.runtime.ActivityTerminateException ate) { throw ate;} 
		catch(PRAppRuntimeException arte) { throw arte;}
		catch(RuntimeException re) {
	                              			
				com.lanritec.belvarex.priv.FUAUtil.activityStepStatusUpdateForException(pega,re);
				pega.activityStepExceptionHandler(re, snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum);
		    
				throw re;
			} // end catch RuntimeException re --------------------
		// Transition
		// If "true"
		PRStackFrame pz_tranStackFrame = pega.pushStackFrame(null,false,true, PRStackFrame.Type.TRANSITIONS);
		try{
			boolean transitionTrue = true; 
			if(transitionTrue){
				nextBlock= "***";
				this.tools.getStepStatus().set(-1,"Show-Harness - Transition",null);
				pz_CheckMessage = false;
				return false;
			}else {
				nextBlock= "***";
				this.tools.getStepStatus().set(-1,"Show-Harness - Transition",null);
				pz_CheckMessage = false;
				return false;
			}
		}finally{
			// pz_CheckMessage is false by this point, which tells the check that the transition
			// ended the step on purpose.
			com.lanritec.belvarex.priv.FUAUtil.activityPreTranIndeterminateConditionalCheck(pega,pz_CheckMessage,pz_tranStackFrame);
		}

	}
			finally{
		
				pz_CurrentStepNum = "7";
				pega.activityStepEpilog(snapshotLocalVariables(),pz_CurrentTraceInfo,pz_CurrentStepNum,"Show-HTML",pz_AttemptedStep);
			}
	} 
	// END STEP 7_circum0
	//////////////////////////////////////////////////////////////////////////////
	//START STEP 8_CIRCUM0
	public boolean step8_circum0() {
		tools.getStepPage();
		boolean pz_StepStat = true;
		boolean pz_AttemptedStep = false;
		pega.activityStepProlog(snapshotLocalVariables(),pz_CurrentTraceInfo,pz_CurrentStepNum,"Property-set" );
		try {


		//Begin Method Property-set
		PRStackFrame methodFrame = pega.pushStackFrame("Property-set",null,false, true);
		pz_AttemptedStep = true;
		try {
		// The 'T' argument is the mode used to write the parameter. The value "false" is set right
		// before step 9 builds and fetches the stream.
		tools.putParamValue("EnableDirectStreaming",'T',"false");

		} finally {
			try {
			infEngine.forwardChain(tools);
			} finally {
			pega.unwind(methodFrame, true);
			}
		}

	}
		catch(com.lanritec.belvarex.pub.runtime.ActivityTerminateException ate) { throw ate;} 
		catch(PRAppRuntimeException arte) { throw arte;}
		catch(RuntimeException re) {
	                              			
				com.lanritec.belvarex.priv.FUAUtil.activityStepStatusUpdateForException(pega,re);
				pega.activityStepExceptionHandler(re, snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum);
		    
				throw re;
			} // end catch RuntimeException re --------------------
			finally{
		
				pz_CurrentStepNum = "8";
				pega.activityStepEpilog(snapshotLocalVariables(),pz_CurrentTraceInfo,pz_CurrentStepNum,"Property-set",pz_AttemptedStep);
			}
		return pz_StepStat;
	} 
	// END STEP 8_circum0
	//////////////////////////////////////////////////////////////////////////////
	//START STEP 9_CIRCUM0
	public boolean step9_circum0() {
		// The step page is used only to resolve the frame name later in this step.
		ClipboardPage oStepPage = tools.getStepPage();
		boolean pz_StepStat = true;
		boolean pz_AttemptedStep = false;
		pega.activityStepProlog(snapshotLocalVariables(),pz_CurrentTraceInfo,pz_CurrentStepNum,"java" );
		try {


		//Begin Method java
		PRStackFrame methodFrame = pega.pushStackFrame("java",null,false, true);
		pz_AttemptedStep = true;
		try {
		//Always show HTMLDoc structures
		tools.openHTMLDoc();

		// Stays null unless a getStream call below returns a value; null leads to the placeholder
		// message in pyXMLStream.
		String stream = null;
		ClipboardPage threadPage = tools.getThread().getThreadPage();
		StringMap keys = new HashStringMap();

		// A missing or empty HTMLClass defaults to Rule-HTML-Harness, and the default is written
		// back to the parameter page for later readers.
		String strHTMLClass = StringUtils.crossScriptingFilter((String) tools.getParamValue("HTMLClass"));

		if (strHTMLClass == null || strHTMLClass.equals("")) 
		{
		strHTMLClass = "Rule-HTML-Harness";
		tools.putParamValue("HTMLClass", strHTMLClass);
		}

		// True when the flow debugger function reports enabled and SkipFlowDebuggerOverride is not
		// "TRUE" in any letter case.
		boolean bDisplayFlowDebugger = isFlowDebuggerEnabled() && 
		              				!(tools.getParamValue("SkipFlowDebuggerOverride")).equalsIgnoreCase("TRUE");

		// The debugger frameset is used unless the primary page is named propertyPanelPage; that
		// page falls through to the normal harness keys.
		if(bDisplayFlowDebugger && !tools.getPrimaryPage().getName().equals("propertyPanelPage"))
		{
		// Parameters are copied into FlowDebuggerPage, which step 3 reads back on a later run. The
		// keys select the FlowDebuggerFrameset stream of class Rule-Obj-HTML.
		ClipboardPage cpFlowTracerPage = tools.findPage("FlowDebuggerPage",false);
		cpFlowTracerPage.copyParameterValues(tools.getParameterPage());
		keys.putString("pxObjClass","Rule-Obj-HTML");
		keys.putString("pyStreamName","FlowDebuggerFrameset");
		keys.putString("PrimaryPage",tools.getPrimaryPage().getName());
		}
		else {
		//Display composite harness as html
		if (((String)tools.getParamValue("Purpose")).equals("FlowDebuggerStep"))
		keys.putString("pyClassName",StringUtils.crossScriptingFilter((String)tools.getParamValue("InsClass")));

		// streamKeys records the keys as they stand here, before pzInput is added below;
		// streamKeys2 later records the full set.
		keys.putString("pxObjClass",strHTMLClass);
		tools.putParamValue("pyDispatchStream","true");
		keys.putString("pyStreamName",StringUtils.crossScriptingFilter((String) tools.getParamValue("Purpose")));
		tools.putParamValue("streamKeys",keys.toString());
		}

		String readOnly = tools.getParamValue("ReadOnly");


		// ReadOnly of "-1" or "true" in any letter case turns input off.
		if(null!=readOnly && (readOnly.equalsIgnoreCase("-1") || readOnly.equalsIgnoreCase("true") ))
		{
		keys.putString("pzInput","NoInput");
		}
		else {
		// Get HarnessMode param.
		String harnessMode = tools.getParamValue("HarnessMode");
		// ACTION mode also turns input off and sets ReadOnly to "-1", so later readers see the
		// harness as read-only.
		if (harnessMode != null && harnessMode.equalsIgnoreCase("ACTION"))
		{
		keys.putString("pzInput","NoInput");
		tools.putParamValue("ReadOnly","-1");
		}
		else
		{
		keys.putString("pzInput","InputEnabled");
		}
		}

		// Same resolution as in step 5: CustomFrameName first, then the step page name or
		// "pyWorkPage", with pzFromFrame overriding when non-empty.
		String strFrameName = StringUtils.crossScriptingFilter(tools.getParamValue("CustomFrameName"));
		String strRequestorFrame = StringUtils.crossScriptingFilter(tools.getParamValue("pzFromFrame"));
		if (strFrameName.equals(""))
		{
		if (oStepPage != null && oStepPage.getName() != null && !oStepPage.getName().equals(""))
		strFrameName = oStepPage.getName();
		else
		strFrameName = "pyWorkPage";
		if(strRequestorFrame != null && !strRequestorFrame.equals(""))
		strFrameName = strRequestorFrame;
		}

		// The resolved name is always stored in pyHTMLFrame.
		threadPage.putString("pyHTMLFrame",strFrameName);

		// pxClientFrame is set when absent. When it is present and equal to the resolved name, the
		// same value is written back. When it differs, it is left alone. Example: pxClientFrame
		// "A" and resolved "B" keeps "A".
		String clientframe = threadPage.getString("pxClientFrame");
		if(strFrameName != null && clientframe == null)
		{
		threadPage.putString("pxClientFrame", strFrameName);
		}
		else
		{
		if(strFrameName != null && clientframe != null)
		{
		//If both frame names are the same, replace the current value of pxClientFrame
		if(strFrameName.contentEquals(clientframe))
		{
		threadPage.putString("pxClientFrame", strFrameName);
		}
		}
		}

		try {
		// Records the final keys, including pzInput, right before the stream is fetched.
		tools.putParamValue("streamKeys2", keys.toString());
		stream = tools.getStream(keys,null);
		} catch (ActivityTerminateException e) {
		throw e;
		} catch (Throwable e) 
		{
		tools.openHTMLDoc();
		// The branches are tested in this order: PRRuntimeError, then PRRuntimeException, then
		// PRAppRuntimeException. Each stores getMessage(), and any other throwable stores
		// toString().
		if(e instanceof PRRuntimeError)
		{
//Put the error message into a working page to be later shown on display
		tools.putParamValue("ErrorMessage",e.getMessage());
		}
		else
		{
		if(e instanceof PRRuntimeException)
		{
			   
//A draft harness that cannot be found is retried with the HarnessType as purpose
		if(e.getMessage().indexOf("Failed to find instance")>-1 && 
						tools.getParamAsBoolean('S',"DraftMode") == true && 
							!(tools.getParamValue("HarnessType").equals("")) && !(tools.getParamValue("HarnessType").equals(tools.getParamValue("Purpose"))))
		{
		tools.putParamValue("Purpose",StringUtils.crossScriptingFilter((String) tools.getParamValue("HarnessType")));
		callActivity(oStepPage,"Show-Harness",tools.getParameterPage());
		return false;
		}
//Put the error message into a working page to be later shown on display
		tools.putParamValue("ErrorMessage",e.getMessage());
		}
		else
		{
		if(e instanceof PRAppRuntimeException)
		{
//Put the error message into a working page to be later shown on display
		tools.putParamValue("ErrorMessage",e.getMessage());
		}
		else
		{
		//Put the error message into a working page to be later shown on display
		tools.putParamValue("ErrorMessage",e.toString());
		}
		}
	}

	//Are we in a new assignment create ?
	ClipboardPage assignPage = tools.findPage("newAssignPage");
	if( assignPage != null)
	{
	String formName = assignPage.getString(".pxFormName");
	// The assignment is marked as a problem only when its form name equals the Purpose of the
	// harness that failed.
	if(formName.equals(tools.getParamValue("Purpose")))
	{
	String errMessage = tools.getParamValue("ErrorMessage");
		   
	markProblemAssignment(assignPage,"Harness Fail",errMessage,tools);
	}
	   
	tools.putParamValue("flowName",assignPage.getString(".pxFlowName"));
	tools.putParamValue("FlowStep",assignPage.getString(".pxTaskName"));
	}
	   
	// ReadOnly is taken from pzInput, so the failure page gets "NoInput" or "InputEnabled".
	tools.putParamValue("ReadOnly",keys.getString("pzInput"));
	//Show detailed error information to the developer
	tools.putParamValue("StackTrace",getStackTrace(e));
	// The fallback renders the HarnessFail stream with the other keys unchanged. If this call also
	// throws, the exception is not caught here and reaches the step's outer catch.
	keys.putString("pyStreamName","HarnessFail");
	stream = tools.getStream(keys,null);

	}

	// A non-null stream goes to pxHTMLStream, replacing any earlier value after an alert is
	// logged. A null stream leaves pxHTMLStream untouched and writes a fixed message to
	// pyXMLStream.
	if (stream != null) 
	{
	if (threadPage.containsKey("pxHTMLStream")) 
	{
	oLog.alert("PEGA0031", "Overwritten HTML stream", 0, 0, null,
						null);
	}
	
	threadPage.putString("pxHTMLStream", stream);   
	} 
	else 
	{
	threadPage.putString("pyXMLStream", "No stream to display");

	}

	} finally {
			try {
			infEngine.forwardChain(tools);
			} finally {
			pega.unwind(methodFrame, true);
			}
		}

	}
		catch(com.lanritec.belvarex.pub.runtime.ActivityTerminateException ate) { throw ate;} 
		catch(PRAppRuntimeException arte) { throw arte;}
		catch(RuntimeException re) {
	                              			
				com.lanritec.belvarex.priv.FUAUtil.activityStepStatusUpdateForException(pega,re);
				pega.activityStepExceptionHandler(re, snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum);
		    
				throw re;
			} // end catch RuntimeException re --------------------
			finally{
		
				pz_CurrentStepNum = "9";
				pega.activityStepEpilog(snapshotLocalVariables(),pz_CurrentTraceInfo,pz_CurrentStepNum,"java",pz_AttemptedStep);
			}
		// Reached with true on every path except the draft retry, which returns false from inside
		// the action.
		return pz_StepStat;
	} 
	// END STEP 9_circum0
	//////////////////////////////////////////////////////////////////////////////

	public RuleTraceInfo getTraceInfoForUnqualifiedVersion() {
		// Returns the same static trace info that perform uses for the whole activity.
		return oTraceInfo_0;
	}

/**
 * A two-element array: the rule set name followed by its version, both read from the static trace
 * info.
 */
public static String[] getRuleSetForUnqualifiedVersion(){
		return new String[] {oTraceInfo_0.getRuleSetName(),oTraceInfo_0.getRuleSetVersion()};
	}
	/**
	 * Values used in this class: "" (run the next step), "D" (jump to step 8) and "***" (skip all
	 * remaining steps). perform reads it before each step and steps 1, 6 and 7 set it.
	 */
	public String nextBlock= "";
	boolean pz_Status = true;
	/**
	 * Cleared before each step call and set again in that call's finally; read only by perform's
	 * PRRuntimeException catch.
	 */
	boolean pz_methodStatusUpdated = false;
	private boolean debugIsOn = false;
	private int forEachCounter = 0;
	private int pz_forEachSkipClass = 0;
	/**
	 * Set by cleanForReuse from the context. Every step calls forwardChain on it, so the context
	 * passed to cleanForReuse must not be null before perform runs.
	 */
	private com.lanritec.belvarex.priv.InfEngUtils infEngine = null; 
	ClipboardProperty nextProperty = null;
	String pz_CurrentRuleKey = "";
	String pz_CurrentCircumstance = "";
	/**
	 * Written by perform before each step and read by the step prologs, epilogs and exception
	 * handlers.
	 */
	String pz_CurrentStepNum = "";
	ActivityTraceInfo pz_CurrentTraceInfo = null;
	String pz_thisPageClass = "";
	private static final boolean isAllowedInWeb = true;

			Dictionary pz_Dictionary = null;


			String statusReturnedFromNestedLoop = "";
		
	


	/**
	 * Returns each standard field to its starting value. Because this also nulls infEngine,
	 * cleanForReuse assigns infEngine only after calling it.
	 */
	public void initializeStandardLocalVariables() {
		this.nextBlock= "";
		pz_Status = true;
		pz_methodStatusUpdated = false;
		this.debugIsOn = false;
		this.forEachCounter = 0;
		this.pz_forEachSkipClass = 0;
		this.infEngine = null;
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
			 * Written by step 6 and read by step 7's precondition within one run; reset to false
			 * in initializeUserLocalVariables.
			 */
			public boolean bJSRCompliant = false;
			public String iconPath = "";
		
	
	

	/**
	 * Resets the two user fields; cleanForReuse calls it after the standard reset.
	 */
	public void initializeUserLocalVariables() {
		bJSRCompliant = false;
		iconPath = "";
	} 

	/**
	 * Returns null when local-variable collection is off. Otherwise it returns a map of the two
	 * user fields as strings, with a null iconPath stored as a fixed marker string so it can be
	 * told apart from an empty one.
	 */
	public StringMap snapshotLocalVariables(){ 
	  if(! pega.isLocalVariableCollectionEnabled())
		return null;
	  StringMap smRetVal = new HashStringMap();
	  smRetVal.putString("bJSRCompliant", Boolean.toString(bJSRCompliant));
		smRetVal.putString("iconPath",iconPath==null?"#pz#null-value#":iconPath.toString());
	  return smRetVal;
	}


	/**
	 * tools and pega refer to the same context. The order matters: the context is stored, then
	 * both resets run, and infEngine is assigned last because the standard reset clears it.
	 */
	public void cleanForReuse(PegaAPI aContext) {
		tools = aContext;
		
		
	
	pega = aContext;
		initializeStandardLocalVariables();
		initializeUserLocalVariables();
	
		
		
		
	infEngine = (pega==null) ? null : pega.getInfEngUtils();
	}





    /**
     * Cell 0 caches the call site. The first caller builds it through the bootstrap handle, and
     * keep stores only the first result when threads race. A linking failure is stored too and is
     * thrown again by get() on every later call.
     */
    private static boolean isFlowDebuggerEnabled()
        {
            Linkage linked = Linkage.cells.get(0);
            if (linked == null)
            {
              try {linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "IsFlowDebuggerEnabled", isFlowDebuggerEnabledType(),"pega_rules_settings", "IsFlowDebuggerEnabled--()"), null);
              } catch (LinkageError error) { linked = Linkage.keep(0, null, error) ; }
            }
            // invokeExact needs the target to be exactly ()boolean, which Linkage.site checks when
            // building; pass rethrows any failure without wrapping it.
            try {return (boolean)((CallSite)linked.get()).getTarget().invokeExact();
            } catch (Throwable thrown) { throw Linkage.pass(thrown) ; }
        }

    /**
     * Cell 1 caches a handle to the static linkFunction method, which every other linked function
     * shares as its bootstrap. A reflective lookup failure is turned into a LinkageError by
     * failure before it is stored.
     */
    private static MethodHandle bootstrapHandle()
        {
            Linkage linked = Linkage.cells.get(1);
            if (linked == null)
            {
              try {linked = Linkage.keep(1, MethodHandles.lookup().findStatic(IdyLibraryCallLinkageHandler.class, "linkFunction", linkFunctionType()), null);
              } catch (ReflectiveOperationException error) { linked = Linkage.keep(1, null, Linkage.failure(error)) ; }
              catch (LinkageError error) { linked = Linkage.keep(1, null, error) ; }
            }
            return (MethodHandle)linked.get();
        }

    private static MethodType linkFunctionType()
        {
            // Matches the bootstrap signature (Lookup, String, MethodType, Object[]) returning
            // CallSite; the trailing library name and signature strings reach it through the
            // Object[] parameter.
            Class<?>[] parameterList = new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class};
            return MethodType.methodType(CallSite.class, parameterList);
        }

    private static MethodType isFlowDebuggerEnabledType()
        {
            Class<?>[] parameterList = new Class<?>[] {};
            // No parameters and a primitive boolean result, matching the invokeExact cast in
            // isFlowDebuggerEnabled.
            return MethodType.methodType(boolean.class, parameterList);
        }

    /**
     * Cell 2: same lazy linking pattern. It is used by step 9 to rerun this activity with updated
     * parameters.
     */
    private static void callActivity(ClipboardPage page, String activityName, ParameterPage params)
        {
            Linkage linked = Linkage.cells.get(2);
            if (linked == null)
            {
              // Besides the lookup, name and type, the bootstrap receives the library name and the
              // function's signature string, which identify the target function.
              try {linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "callActivity", callActivityType(),"pega_rules_utilities", "callActivity--(ClipboardPage,String,ParameterPage)"), null);
              } catch (LinkageError error) { linked = Linkage.keep(2, null, error) ; }
            }
            try {((CallSite)linked.get()).getTarget().invokeExact(page, activityName, params);
            } catch (Throwable thrown) { throw Linkage.pass(thrown) ; }
        }

    private static MethodType callActivityType()
        {
            // Must match the argument types passed to invokeExact below, or the call fails with
            // WrongMethodTypeException.
            Class<?>[] parameterList = new Class<?>[] {ClipboardPage.class, String.class, ParameterPage.class};
            return MethodType.methodType(void.class, parameterList);
        }

    /**
     * Cell 3: links the function that step 9 calls to mark an assignment when its harness fails to
     * render.
     */
    private static void markProblemAssignment(ClipboardPage assignPage, String reason, String message, PublicAPI api)
        {
            Linkage linked = Linkage.cells.get(3);
            if (linked == null)
            {
              try {linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "markProblemAssignment", markProblemAssignmentType(),"pega_procom_pegaprocomutilities", "markProblemAssignment--(ClipboardPage,String,String,PublicAPI)"), null);
              } catch (LinkageError error) { linked = Linkage.keep(3, null, error) ; }
            }
            // The four arguments are passed with their declared static types, as invokeExact
            // requires.
            try {((CallSite)linked.get()).getTarget().invokeExact(assignPage, reason, message, api);
            } catch (Throwable thrown) { throw Linkage.pass(thrown) ; }
        }

    private static MethodType markProblemAssignmentType()
        {
            Class<?>[] parameterList = new Class<?>[] {ClipboardPage.class, String.class, String.class, PublicAPI.class};
            return MethodType.methodType(void.class, parameterList);
        }

    /**
     * Cell 4: links the function that turns a throwable into the StackTrace text shown on the
     * failure page.
     */
    private static String getStackTrace(Throwable throwable)
        {
            Linkage linked = Linkage.cells.get(4);
            if (linked == null)
            {
              try {linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "getStackTrace", getStackTraceType(),"pega_rules_utilities", "getStackTrace--(Throwable)"), null);
              } catch (LinkageError error) { linked = Linkage.keep(4, null, error) ; }
            }
            try {return (String)((CallSite)linked.get()).getTarget().invokeExact(throwable);
            } catch (Throwable thrown) { throw Linkage.pass(thrown) ; }
        }

    private static MethodType getStackTraceType()
        {
            Class<?>[] parameterList = new Class<?>[] {Throwable.class};
            return MethodType.methodType(String.class, parameterList);
        }

    /**
     * Static queries that read one scalar property from whatever page they are given; steps 1 and
     * 5 apply them to the pxThread page.
     */
    private static final com.lanritec.platform.clipboard.query.ScalarValueQuery scalarValueQuery_1 = FUAUtil.createQueryBuilder().scalarProperty("pxIsStoreAndForward").buildScalarValueQuery();
    private static final com.lanritec.platform.clipboard.query.ScalarValueQuery scalarValueQuery_6 = FUAUtil.createQueryBuilder().scalarProperty("pxClientExchange").buildScalarValueQuery();
    /**
     * Built once per class and shared by every instance; perform assigns it to pz_CurrentTraceInfo
     * at the start of each run.
     */
    private static final ActivityTraceInfo oTraceInfo_0 = new ActivityTraceInfo("RULE-OBJ-ACTIVITY @BASECLASS SHOW-HARNESS #20190329T193145.186 GMT","@baseclass Show-Harness","Pega-UIEngine","08-03-01",true,false,"","ACTIVITY","20190329T193145.186 GMT","Rule-Obj-Activity");

    /**
     * Holds either a linked value or the LinkageError raised while linking, so a failed link is
     * not retried and every call fails the same way.
     */
    private static final class Linkage
        {
            /**
             * One cell per linked item, at indexes 0 to 4 as used above; a new linked function
             * needs a new index and a larger array.
             */
            static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(5);
            final Object value;
            final LinkageError error;
            Linkage(Object value, LinkageError error)
                {
                    this.value = value;
                    this.error = error;
                }
            /**
             * compareAndSet lets only the first writer fill a cell, and the return value is
             * whatever the cell holds, which may be another thread's result rather than the one
             * passed in.
             */
            static Linkage keep(int cell, Object value, LinkageError error)
                {
                    cells.compareAndSet(cell, null, new Linkage(value,error));
                    return cells.get(cell);
                }
            /**
             * Throws the stored error on every call, so a link failure is reported to each caller.
             */
            Object get()
                {
                    if (error != null)
                    {
                      throw error;
                    }
                    return value;
                }
            /**
             * arguments[2] is the MethodType, since arguments[0] is the lookup and arguments[1]
             * the name. The call site is rejected unless its target has exactly that type. Errors
             * pass through, and any other throwable is wrapped in BootstrapMethodError.
             */
            static Object site(MethodHandle bootstrap, Object... arguments)
                {
                    try {
                      Object made = bootstrap.invokeWithArguments(arguments);
                      if (!(made instanceof CallSite))
                        throw new ClassCastException();
                      if (!((CallSite)made).getTarget().type().equals(arguments[2]))
                        throw new WrongMethodTypeException();
                      return made;
                    }
                    catch (Error error) { throw error;
                    } catch (Throwable thrown) { throw new BootstrapMethodError(thrown) ; }
                }
            static Object constant(MethodHandle bootstrap, Object... arguments)
                {
                    try {
                      if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                        throw new BootstrapMethodError();
                      return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                    }
                    catch (Error error) { throw error;
                    } catch (Throwable thrown) { throw new BootstrapMethodError(thrown) ; }
                }
            /**
             * Returns the cause directly when it is already a LinkageError. Otherwise the
             * reflective exception is mapped to the matching error, with
             * IncompatibleClassChangeError as the default. Example: a NoSuchMethodException
             * becomes a NoSuchMethodError whose cause is that exception, or its cause if it has
             * one.
             */
            static LinkageError failure(ReflectiveOperationException thrown)
                {
                    if (thrown.getCause() instanceof LinkageError)
                      return (LinkageError)thrown.getCause();

                    LinkageError wrapped = new IncompatibleClassChangeError(thrown.getMessage());

                    if (thrown instanceof IllegalAccessException)
                      wrapped = new IllegalAccessError(thrown.getMessage());
                    if (thrown instanceof NoSuchMethodException)
                      wrapped = new NoSuchMethodError(thrown.getMessage());
                    if (thrown instanceof NoSuchFieldException)
                      wrapped = new NoSuchFieldError(thrown.getMessage());

                    wrapped.initCause(thrown.getCause() == null ? thrown : thrown.getCause());

                    return wrapped;
                }
            /**
             * The cast to T is erased, so any throwable, checked ones included, is thrown without
             * being declared. The RuntimeException return type lets callers write "throw
             * Linkage.pass(thrown)" so the compiler sees the method end there.
             */
            @SuppressWarnings("unchecked")
            static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T
                {
                    throw (T)thrown;
                }
        }


}
