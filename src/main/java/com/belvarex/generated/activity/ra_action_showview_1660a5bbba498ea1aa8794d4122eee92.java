/*
 * Displays a list view report by running nine steps from perform(), each only while nextBlock is
 * still empty, so a step that stores the exit marker there (steps 5 and 8 on errors) stops every
 * later step. Steps share state through the parameter page and fields: steps 2 and 3 build
 * enableSecurityCheck, step 4 defaults ViewOwner, step 6 derives pyViewPageName, and step 8 uses
 * them to load or reuse the view page, check privileges and run its Process activity. The private
 * static helpers call library functions through call sites linked once and cached in
 * Linkage.cells. cleanForReuse must run first, as the constructor does, to install the context and
 * inference helper.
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
import com.lanritec.belvarex.pub.PRRuntimeError;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidReferenceException;
import com.lanritec.belvarex.pub.context.PRStackFrame;
import com.lanritec.belvarex.pub.database.AuthorizationException;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.dictionary.Dictionary;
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

@SuppressWarnings({"unchecked", "unused"})
public class ra_action_showview_1660a5bbba498ea1aa8794d4122eee92 extends AbstractActivity implements Activity, FUAReusable, FUASupport, WebAllowable, ITracerMetaData {

	// One logger per class, shared by every instance; the debug lines in perform() are guarded by
	// isDebugEnabled so they are only written when debug logging is on for this category.
	private static final LogHelper oLog = new LogHelper("Rule_Obj_Activity.ShowView.Rule_Obj_ListView.Action");

	/**
	Constructs an instance of this class with the specified context.
	@param aContext the Tools reference to use for activity execution
	*/
	public ra_action_showview_1660a5bbba498ea1aa8794d4122eee92(PegaAPI aContext)
	{
		// The constructor does no work of its own; all setup, including the tools and pega
		// references every step relies on, goes through cleanForReuse so a new instance and a
		// reused one start from the same state.
		cleanForReuse(aContext);
	}

	// Main entry point for this rule class implementation.
	/**
	Performs the processing represented by this activity.
	*/
	public void perform() {
		try {
			// The rule key and circumstance are set before the prolog so tracing and the exception
			// handlers below can report which rule was running even if the prolog itself fails.
			pz_CurrentRuleKey = "RULE-OBJ-ACTIVITY RULE-OBJ-LISTVIEW SHOWVIEW #20200529T200207.326 GMT";
			pz_CurrentCircumstance = "0";
			pz_CurrentTraceInfo = traceInfo;
			// When the prolog returns false none of the steps run, but the finally block at the
			// end still calls activityEpilog, so prolog and epilog always come in pairs.
			if (pega.activityProlog(snapshotLocalVariables(),pz_CurrentTraceInfo)) {
			// The dictionary is taken from the current thread on each run rather than kept from an
			// earlier use of this instance.
			pz_Dictionary = tools.getThread().getDictionary();
			pz_Status = true;
			// If nextBlock is blank
			if (nextBlock.equals("")) {// 1
				// The flag is cleared before each step and set again in the finally below; if an
				// exception escapes while it is false, the handler at the end of perform knows no
				// step has recorded a method status yet and records one itself.
				pz_methodStatusUpdated = false;
				pz_CurrentStepNum = "1";
				if (oLog.isDebugEnabled()) {
					oLog.debug("Running step 1_circum0");
				}
				// Each step runs inside its own stack frame, labelled with the rule key, step and
				// circumstance; the frame is popped in the finally so a failing step does not
				// leave it on the stack.
				PRStackFrame pz_StackFrame1_circum0 = pega.pushStackFrame(null, false, false, PRStackFrame.Type.ACTIVITY_STEP, "RULE-OBJ-ACTIVITY RULE-OBJ-LISTVIEW SHOWVIEW #20200529T200207.326 GMT Step: 1 Circum: 0");
				try {
					// The step's boolean result is stored, but pz_Status is reset to true before
					// the next guard, so a step that returns false because its condition failed
					// does not stop the steps after it; only nextBlock does.
					pz_Status= step1_circum0();
				}
				finally {
					pega.popStackFrame(pz_StackFrame1_circum0, false);
					pz_methodStatusUpdated = true;
				} 

			}
			// Reset before every step so each step starts from a true status whatever the previous
			// one returned.
			pz_Status = true;
			// If nextBlock is blank
			if (nextBlock.equals("")) {// 2
				pz_methodStatusUpdated = false;
				pz_CurrentStepNum = "2";
				if (oLog.isDebugEnabled()) {
					oLog.debug("Running step 2_circum0");
				}
				PRStackFrame pz_StackFrame2_circum0 = pega.pushStackFrame(null, false, false, PRStackFrame.Type.ACTIVITY_STEP, "RULE-OBJ-ACTIVITY RULE-OBJ-LISTVIEW SHOWVIEW #20200529T200207.326 GMT Step: 2 Circum: 0");
				try {
					pz_Status= step2_circum0();
				}
				finally {
					pega.popStackFrame(pz_StackFrame2_circum0, false);
					pz_methodStatusUpdated = true;
				} 

			}
			pz_Status = true;
			// If nextBlock is blank
			if (nextBlock.equals("")) {// 3
				pz_methodStatusUpdated = false;
				pz_CurrentStepNum = "3";
				if (oLog.isDebugEnabled()) {
					oLog.debug("Running step 3_circum0");
				}
				PRStackFrame pz_StackFrame3_circum0 = pega.pushStackFrame(null, false, false, PRStackFrame.Type.ACTIVITY_STEP, "RULE-OBJ-ACTIVITY RULE-OBJ-LISTVIEW SHOWVIEW #20200529T200207.326 GMT Step: 3 Circum: 0");
				try {
					pz_Status= step3_circum0();
				}
				finally {
					pega.popStackFrame(pz_StackFrame3_circum0, false);
					pz_methodStatusUpdated = true;
				} 

			}
			pz_Status = true;
			// If nextBlock is blank
			if (nextBlock.equals("")) {// 4
				pz_methodStatusUpdated = false;
				pz_CurrentStepNum = "4";
				if (oLog.isDebugEnabled()) {
					oLog.debug("Running step 4_circum0");
				}
				PRStackFrame pz_StackFrame4_circum0 = pega.pushStackFrame(null, false, false, PRStackFrame.Type.ACTIVITY_STEP, "RULE-OBJ-ACTIVITY RULE-OBJ-LISTVIEW SHOWVIEW #20200529T200207.326 GMT Step: 4 Circum: 0");
				try {
					pz_Status= step4_circum0();
				}
				finally {
					pega.popStackFrame(pz_StackFrame4_circum0, false);
					pz_methodStatusUpdated = true;
				} 

			}
			pz_Status = true;
			// If nextBlock is blank
			if (nextBlock.equals("")) {// 5
				pz_methodStatusUpdated = false;
				pz_CurrentStepNum = "5";
				if (oLog.isDebugEnabled()) {
					oLog.debug("Running step 5_circum0");
				}
				PRStackFrame pz_StackFrame5_circum0 = pega.pushStackFrame(null, false, false, PRStackFrame.Type.ACTIVITY_STEP, "RULE-OBJ-ACTIVITY RULE-OBJ-LISTVIEW SHOWVIEW #20200529T200207.326 GMT Step: 5 Circum: 0");
				try {
					pz_Status= step5_circum0();
				}
				finally {
					pega.popStackFrame(pz_StackFrame5_circum0, false);
					pz_methodStatusUpdated = true;
				} 

			}
			pz_Status = true;
			// If nextBlock is blank
			if (nextBlock.equals("")) {// 6
				pz_methodStatusUpdated = false;
				pz_CurrentStepNum = "6";
				if (oLog.isDebugEnabled()) {
					oLog.debug("Running step 6_circum0");
				}
				PRStackFrame pz_StackFrame6_circum0 = pega.pushStackFrame(null, false, false, PRStackFrame.Type.ACTIVITY_STEP, "RULE-OBJ-ACTIVITY RULE-OBJ-LISTVIEW SHOWVIEW #20200529T200207.326 GMT Step: 6 Circum: 0");
				try {
					pz_Status= step6_circum0();
				}
				finally {
					pega.popStackFrame(pz_StackFrame6_circum0, false);
					pz_methodStatusUpdated = true;
				} 

			}
			pz_Status = true;
			// If nextBlock is blank
			if (nextBlock.equals("")) {// 7
				pz_methodStatusUpdated = false;
				pz_CurrentStepNum = "7";
				if (oLog.isDebugEnabled()) {
					oLog.debug("Running step 7_circum0");
				}
				PRStackFrame pz_StackFrame7_circum0 = pega.pushStackFrame(null, false, false, PRStackFrame.Type.ACTIVITY_STEP, "RULE-OBJ-ACTIVITY RULE-OBJ-LISTVIEW SHOWVIEW #20200529T200207.326 GMT Step: 7 Circum: 0");
				try {
					pz_Status= step7_circum0();
				}
				finally {
					pega.popStackFrame(pz_StackFrame7_circum0, false);
					pz_methodStatusUpdated = true;
				} 

			}
			pz_Status = true;
			// If nextBlock is blank
			if (nextBlock.equals("")) {// 8
				pz_methodStatusUpdated = false;
				pz_CurrentStepNum = "8";
				if (oLog.isDebugEnabled()) {
					oLog.debug("Running step 8_circum0");
				}
				PRStackFrame pz_StackFrame8_circum0 = pega.pushStackFrame(null, false, false, PRStackFrame.Type.ACTIVITY_STEP, "RULE-OBJ-ACTIVITY RULE-OBJ-LISTVIEW SHOWVIEW #20200529T200207.326 GMT Step: 8 Circum: 0");
				try {
					pz_Status= step8_circum0();
				}
				finally {
					pega.popStackFrame(pz_StackFrame8_circum0, false);
					pz_methodStatusUpdated = true;
				} 

			}
			pz_Status = true;
			// If nextBlock is blank
			if (nextBlock.equals("")) {// 9
				pz_methodStatusUpdated = false;
				pz_CurrentStepNum = "9";
				if (oLog.isDebugEnabled()) {
					oLog.debug("Running step 9_circum0");
				}
				PRStackFrame pz_StackFrame9_circum0 = pega.pushStackFrame(null, false, false, PRStackFrame.Type.ACTIVITY_STEP, "RULE-OBJ-ACTIVITY RULE-OBJ-LISTVIEW SHOWVIEW #20200529T200207.326 GMT Step: 9 Circum: 0");
				try {
					pz_Status= step9_circum0();
				}
				finally {
					pega.popStackFrame(pz_StackFrame9_circum0, false);
					pz_methodStatusUpdated = true;
				} 

			}
          }
		}
		catch (ActivityTerminateException ate) {
			// These two exception types are rethrown untouched, so they bypass the method-status
			// update and the step exception handler in the broader catches below.
			throw ate;
		}
		catch (PRAppRuntimeException arte) {
			throw arte;
		}
		catch (PRRuntimeException prre) {
			// Only records the status when no step has done so; a step's own catch already updates
			// the status, and its finally sets the flag, so this avoids overwriting the step's
			// record.
			if ( ! pz_methodStatusUpdated ) {
				pega.setThreadPropertyValue(".pxMethodStatus", prre.toString());
			}
			pega.activityStepExceptionHandler(prre, snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum);
			throw prre;
		}
		catch (RuntimeException re) {
			// Any other runtime exception always overwrites .pxMethodStatus with its text before
			// the step handler runs and the exception is rethrown.
			pega.setThreadPropertyValue(".pxMethodStatus", re.toString());
			pega.activityStepExceptionHandler(re, snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum);
			throw re;
		}
		// Finally ... let the housekeeping finish
		finally {
		// Runs on every exit path, normal or exceptional, and also when the prolog declined to run
		// the steps.
		pega.activityEpilog(snapshotLocalVariables(), pz_CurrentTraceInfo);
		}
	}

	// Both hooks do nothing; per-use state is reset in cleanForReuse.
	public void fuaInit(){}
	public void fuaDestroy(){}

	// Always reports that the activity may be run from a web request, matching the isAllowedInWeb
	// constant field.
	public boolean isAllowedInWeb() { 
		return true;
	}

	// Shared by every instance; getUsedRules returns this same array object rather than a copy.
	private static final String[] oDependencies = { "Rule-Obj-Activity:SHOWVIEW" };

	// Returns the static array directly, so a caller that changed its contents would change it for
	// all instances.
	public String[] getUsedRules() {
		return oDependencies;
	}

	// A single dependency record for this activity; the values are passed as they stand to the
	// DependentRuleInfo constructor.
	private static final DependentRuleInfo[] oDependentRuleInfos = { new DependentRuleInfo ("SHOWVIEW", "Rule-Obj-Activity", "RULE-OBJ-LISTVIEW", false, "", "Pega-Reporting", "08-05-01", "RULE-OBJ-ACTIVITY RULE-OBJ-LISTVIEW SHOWVIEW #20200529T200207.326 GMT", "!SHOWVIEW", true, false, "ABSOLUTE_ULTIMATE_STEP_PAGE", 884891317) };

	public DependentRuleInfo[] getDependentRuleInfos() { 
		return oDependentRuleInfos;
	}

	// Returns a fixed string; nothing in this class computes or checks it.
	public static String getFUAContentHash() { 
		return "ce87b76bb297ac6ac66580fe542e4f30";
	}

	/**
	Returns the appliesTo class
	*/
	public String getDefinitionAppliesToClass() { 
		// Fixed class name this activity is defined on, the same class used for the view page and
		// the Process activity in step 8.
		return "Rule-Obj-ListView";
	}

	/**
	Returns the aspect
	*/
	public String getAspect() { 
		// Fixed aspect string used alongside getDefinitionAppliesToClass.
		return "Action";
	}

	public boolean step1_circum0( ) {  // 1_circum0

		// Step 1 re-stores three incoming parameters under explicit type codes and forces
		// autoTestEnabled to false, so step 7 or 9 must run for it to become true.
		tools.getStepPage();
		boolean pz_StepStat = true;
		boolean pz_AttemptedStep = false;

		// Every step opens with activityStepProlog and closes with activityStepEpilog in its
		// finally, passing the same trace info and step number so the two calls always pair up.
		pega.activityStepProlog(snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Property-set");
		try {

			{
				// pz_AttemptedStep is set only after the frame is pushed, so the epilog reports
				// the step as attempted only when its body actually began.
				PRStackFrame methodFrame = pega.pushStackFrame("Property-set", null, false, true);
				pz_AttemptedStep = true;
				try {
					// Each value is read and written back under the type code given, leaving the
					// value itself unchanged; a parameter that was absent is written with whatever
					// getParamValue returned for it.
					tools.putParamValue("ViewHeader", 'S', tools.getParamValue("ViewHeader"));
					tools.putParamValue("removeDataPage", 'S', tools.getParamValue("removeDataPage"));
					tools.putParamValue("useAlternateDb", 'T', tools.getParamValue("useAlternateDb"));
					// Cleared unconditionally so a value left over from a caller does not carry
					// into this run; steps 7 and 9 set it to "true" when their condition holds.
					tools.putParamValue("autoTestEnabled", 'T', false);
				}
				finally {
					try {
					// Forward chaining runs after the body even when the body throws, and unwind
					// sits in an inner finally so the method frame is removed even if forward
					// chaining fails.
					infEngine.forwardChain(tools);
					}
					finally {
						pega.unwind(methodFrame, true);
					}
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
			// The step records its own failure status before the shared handler runs, which is why
			// perform's handler checks pz_methodStatusUpdated before writing one.
			FUAUtil.activityStepStatusUpdateForException(pega, re);
			pega.activityStepExceptionHandler(re, snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum);
			throw re;
		}
		finally {
			// The step number is re-set in the finally because the step body can run other
			// activities that may change pz_CurrentStepNum before the epilog reads it.
			pz_CurrentStepNum="1";
			pega.activityStepEpilog(snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Property-set", pz_AttemptedStep);
		}

		return pz_StepStat;
	}

	public boolean step2_circum0( ) {  // 2_circum0

		// The step page is kept here because the Property-Set below reads pyEnableSecurityCheck
		// from it.
		ClipboardPage myStepPage = tools.getStepPage();
		boolean pz_StepStat = true;
		boolean pz_AttemptedStep = false;
		boolean pz_CheckMessage =  true;

		pega.activityStepProlog(snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Property-Set");
		try {

			{
				// Check the When(s); skip the step if they are not satisfied

				boolean pz_LogicalWhen=false;
				PRStackFrame pz_preStackFrame = pega.pushStackFrame("Preconditions", null, false, true);
				try {
					// The condition text is passed to both prolog and epilog purely for tracing;
					// the real test is the resolved PropertyExists call below.
					pega.activityStepWhenExpressionProlog(pz_CurrentTraceInfo, "@(Pega-RULES:Default).PropertyExists(pyEnableSecurityCheck) != false");
					try {
						// The library function is resolved by its signature string and called with
						// the property name; its Object result is cast to boolean, so a
						// non-boolean result throws and is reported as an indeterminate condition.
						boolean whenResult = (boolean)
						pega.resolveMethodCall("PropertyExists--(String)", "PropertyExists", "Pega-RULES", "Default", new Object [] {"pyEnableSecurityCheck" });
						pega.activityStepWhenExpressionEpilog(pz_CurrentTraceInfo, "@(Pega-RULES:Default).PropertyExists(pyEnableSecurityCheck) != false", whenResult);
						// A false result marks the step as skipped; the else branch further down
						// then returns false without touching enableSecurityCheck.
						if (whenResult) 
							pz_LogicalWhen = true;
						else
							pega.activityStepSkipped("Skip Step / exit remaining iterations");
					}
					catch ( RuntimeException anyException ) {
						oLog.error("Exception caught while evaluating when", anyException);
						// Any failure while evaluating the condition is wrapped with the
						// expression text and the original message, so the caller sees which
						// condition could not be decided.
						throw new IndeterminateConditionalException("@(Pega-RULES:Default).PropertyExists(pyEnableSecurityCheck) != false" +" "+anyException.getMessage(), anyException);
					}
				}
				finally {
					// Runs whether the condition succeeded, failed or threw, and receives the
					// preconditions frame pushed above.
					FUAUtil.activityPreTranIndeterminateConditionalCheck(pega, pz_CheckMessage, pz_preStackFrame);
				}
				if (pz_LogicalWhen) {// 2
					PRStackFrame methodFrame = pega.pushStackFrame("Property-Set", null, false, true);
					pz_AttemptedStep = true;
					try {
						// A null step page is turned into an InvalidReferenceException, which the
						// RuntimeException catch below reports through the step handler.
						if ( myStepPage == null )
							throw new InvalidReferenceException("<code block>", "FUAInstance-NullMyStepPage");
						// The prebuilt static query reads pyEnableSecurityCheck from the step page
						// as a boolean; this assignment replaces the field's value, and step 3 can
						// only add to it afterwards.
						enableSecurityCheck = enableSecurityCheckQuery.resolveToBoolean(tools, myStepPage,'S');
					}
					finally {
						try {
						infEngine.forwardChain(tools);
						}
						finally {
							pega.unwind(methodFrame, true);
						}
					}
				}
				else {
					// Returning here skips the Property-Set, but the outer finally still runs the
					// step epilog with pz_AttemptedStep false.
					return false;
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
			// Fixed to this step's number before the epilog so the trace reports step 2 even if
			// the body changed the current step.
			pz_CurrentStepNum="2";
			pega.activityStepEpilog(snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Property-Set", pz_AttemptedStep);
		}

		return pz_StepStat;
	}

	public boolean step3_circum0( ) {  // 3_circum0

		tools.getStepPage();
		boolean pz_StepStat = true;
		boolean pz_AttemptedStep = false;
		boolean pz_CheckMessage =  true;

		pega.activityStepProlog(snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Property-Set");
		try {

			{
				// Check the When(s); skip the step if they are not satisfied

				boolean pz_LogicalWhen=false;
				PRStackFrame pz_preStackFrame = pega.pushStackFrame("Preconditions", null, false, true);
				try {
					pega.activityStepWhenExpressionProlog(pz_CurrentTraceInfo, "param.enableSecurityCheck != \"\"");
					try {
						// The test is true for any non-empty text in the enableSecurityCheck
						// parameter, whatever that text says; an empty or absent value skips the
						// step.
						boolean whenResult = !tools.getParamValue("enableSecurityCheck").
						equals("")
						;
						pega.activityStepWhenExpressionEpilog(pz_CurrentTraceInfo, "param.enableSecurityCheck != \"\"", whenResult);
						if (whenResult) 
							pz_LogicalWhen = true;
						else
							pega.activityStepSkipped("Skip Step / exit remaining iterations");
					}
					catch ( RuntimeException anyException ) {
						oLog.error("Exception caught while evaluating when", anyException);
						throw new IndeterminateConditionalException("param.enableSecurityCheck != \"\"" +" "+anyException.getMessage(), anyException);
					}
				}
				finally {
					FUAUtil.activityPreTranIndeterminateConditionalCheck(pega, pz_CheckMessage, pz_preStackFrame);
				}
				if (pz_LogicalWhen) {// 2
					PRStackFrame methodFrame = pega.pushStackFrame("Property-Set", null, false, true);
					pz_AttemptedStep = true;
					try {
					// Combined with OR, so once step 2 has set the field to true this step can
					// never clear it, and because of short-circuiting the parameter is not read at
					// all in that case; with the field false and the parameter true, the field
					// becomes true.
					enableSecurityCheck = enableSecurityCheck || tools.getParamAsBoolean('T', "enableSecurityCheck");
					}
					finally {
						try {
						infEngine.forwardChain(tools);
						}
						finally {
							pega.unwind(methodFrame, true);
						}
					}
				}
				else {
					// A skipped condition returns false, which perform stores and then discards
					// when it resets pz_Status.
					return false;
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
			pz_CurrentStepNum="3";
			pega.activityStepEpilog(snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Property-Set", pz_AttemptedStep);
		}

		return pz_StepStat;
	}

	public boolean step4_circum0( ) {  // 4_circum0

		tools.getStepPage();
		boolean pz_StepStat = true;
		boolean pz_AttemptedStep = false;
		boolean pz_CheckMessage =  true;

		pega.activityStepProlog(snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Property-Set");
		try {

			{
				// Check the When(s); skip the step if they are not satisfied

				boolean pz_LogicalWhen=false;
				PRStackFrame pz_preStackFrame = pega.pushStackFrame("Preconditions", null, false, true);
				try {
					pega.activityStepWhenExpressionProlog(pz_CurrentTraceInfo, "param.ViewOwner==\"\"");
					try {
						// Only an empty ViewOwner triggers the default; any caller-supplied owner
						// is kept as it is.
						boolean whenResult = tools.getParamValue("ViewOwner").
						equals("")
						;
						pega.activityStepWhenExpressionEpilog(pz_CurrentTraceInfo, "param.ViewOwner==\"\"", whenResult);
						if (whenResult) 
							pz_LogicalWhen = true;
						else
							pega.activityStepSkipped("Skip Step / exit remaining iterations");
					}
					catch ( RuntimeException anyException ) {
						oLog.error("Exception caught while evaluating when", anyException);
						throw new IndeterminateConditionalException("param.ViewOwner==\"\"" +" "+anyException.getMessage(), anyException);
					}
				}
				finally {
					FUAUtil.activityPreTranIndeterminateConditionalCheck(pega, pz_CheckMessage, pz_preStackFrame);
				}
				if (pz_LogicalWhen) {// 2
					PRStackFrame methodFrame = pega.pushStackFrame("Property-Set", null, false, true);
					pz_AttemptedStep = true;
					try {
					// With ViewOwner empty it becomes "ALL"; step 8 uses this value for its second
					// record lookup and in its error messages, e.g. a class "X" and purpose "P"
					// produce the suffix "X.P.ALL".
					tools.putParamValue("ViewOwner",'T',"ALL");
					}
					finally {
						try {
						infEngine.forwardChain(tools);
						}
						finally {
							pega.unwind(methodFrame, true);
						}
					}
				}
				else {
					return false;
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
			pz_CurrentStepNum="4";
			pega.activityStepEpilog(snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Property-Set", pz_AttemptedStep);
		}

		return pz_StepStat;
	}

	public boolean step5_circum0( ) {  // 5_circum0

		tools.getStepPage();
		boolean pz_StepStat = true;
		boolean pz_AttemptedStep = false;

		pega.activityStepProlog(snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Java");
		try {

			{
				PRStackFrame methodFrame = pega.pushStackFrame("Java", null, false, true);
				pz_AttemptedStep = true;
				try {
    String strError = "";
    // Step 5 checks that ViewClass names a concrete class before anything is rendered; a failure
    // shows a message and ends the activity through nextBlock.
    String strViewClass = tools.getParamValue("ViewClass");
    try
    {
      // If the class lookup or the concreteness test throws, for example because no definition is
      // found, the catch below turns the exception's text into the error message.
      ClassDefinition aClassDef =
              tools.getDatabase().getClassDef(strViewClass);

      if (!aClassDef.isConcrete())
        strError = "Class " + strViewClass + " is not a concrete class.";
    }
    catch (Exception e)
    {
      // Catching every Exception means a lookup failure never escapes this step; it becomes an
      // error message instead.
      strError = e.toString();
    }
    // An empty message means the class checked out and the step changes nothing.
    if (strError.length() > 0)
    {
      StringMap keys = new HashStringMap();
      keys.putString("pxObjClass","Rule-Obj-HTML");
      keys.putString("pyStreamName","ShowMessage");


      ClipboardPage threadPage = tools.getThread().getThreadPage();

      // The frame name on the thread page is cleared before the message stream is rendered and
      // stored.
      threadPage.putString("pyHTMLFrame","");

      // In this step the error text is used both as the header and as pyListViewMessage; step 8's
      // error paths use a fixed header and put the text in Message instead.
      tools.putParamValue("MessageHeader",strError);
      tools.putParamValue("MessageType","fail");
      tools.putParamValue("pyListViewMessage",strError);
      
	  // The message is rendered from the ShowMessage HTML rule selected by the keys above; a null
	  // stream leaves pxHTMLStream untouched.
	  String stream = tools.getStream(keys, null);
      if (stream != null)
        threadPage.putString("pxHTMLStream", stream);

      // Any non-empty nextBlock fails every later guard in perform, so steps 6 to 9 do not run;
      // this step still returns true.
      nextBlock = "****Exit Activity****";
    }

				}
				finally {
					try {
					// Forward chaining runs after the Java body, so any parameter or page changes
					// made above are visible to it.
					infEngine.forwardChain(tools);
					}
					finally {
						pega.unwind(methodFrame, true);
					}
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
			pz_CurrentStepNum="5";
			pega.activityStepEpilog(snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Java", pz_AttemptedStep);
		}

		return pz_StepStat;
	}

	public boolean step6_circum0( ) {  // 6_circum0

		tools.getStepPage();
		boolean pz_StepStat = true;
		boolean pz_AttemptedStep = false;

		pega.activityStepProlog(snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Property-Set");
		try {

			{
				PRStackFrame methodFrame = pega.pushStackFrame("Property-Set", null, false, true);
				pz_AttemptedStep = true;
				try {
					// The view page name is fixed text followed by ViewPurpose; for a purpose of
					// "Summary" the page is named "LISTVIEW_Summary", and an empty purpose gives
					// "LISTVIEW_".
					tools.putParamValue("pyViewPageName",'T',"LISTVIEW_"+tools.getParamValue("ViewPurpose"));
				}
				finally {
					try {
					infEngine.forwardChain(tools);
					}
					finally {
						pega.unwind(methodFrame, true);
					}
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
			pz_CurrentStepNum="6";
			pega.activityStepEpilog(snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Property-Set", pz_AttemptedStep);
		}

		return pz_StepStat;
	}

	public boolean step7_circum0( ) {  // 7_circum0

		tools.getStepPage();
		boolean pz_StepStat = true;
		boolean pz_AttemptedStep = false;
		boolean pz_CheckMessage =  true;

		pega.activityStepProlog(snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "java");
		try {

			{
				// Check the When(s); skip the step if they are not satisfied

				boolean pz_LogicalWhen=false;
				PRStackFrame pz_preStackFrame = pega.pushStackFrame("Preconditions", null, false, true);
				try {
					// The condition is a named when rule evaluated on the list view class; unlike
					// steps 2 to 4, no condition text is traced and no catch wraps its failures.
					boolean autoTestWhen = pega.invokeWhen("AutoTestEnabledForFlows","Rule-Obj-ListView", "Rule-Obj-ListView");
					if (autoTestWhen) 
						pz_LogicalWhen = true;
					else
						pega.activityStepSkipped("Skip Step / exit remaining iterations");
				}
				finally {
					FUAUtil.activityPreTranIndeterminateConditionalCheck(pega, pz_CheckMessage, pz_preStackFrame);
				}
				if (pz_LogicalWhen) {// 2
					PRStackFrame methodFrame = pega.pushStackFrame("java", null, false, true);
					pz_AttemptedStep = true;
					try {
						// Turns on the flag that step 1 cleared; it is stored without the type
						// code used in step 1.
						tools.putParamValue("autoTestEnabled", "true");
					}
					finally {
						try {
						infEngine.forwardChain(tools);
						}
						finally {
							pega.unwind(methodFrame, true);
						}
					}
				}
				else {
					return false;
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
			pz_CurrentStepNum="7";
			pega.activityStepEpilog(snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "java", pz_AttemptedStep);
		}

		return pz_StepStat;
	}

	public boolean step8_circum0( ) {  // 8_circum0

		tools.getStepPage();
		boolean pz_StepStat = true;
		boolean pz_AttemptedStep = false;

		pega.activityStepProlog(snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "java");
		try {

			{
				PRStackFrame methodFrame = pega.pushStackFrame("java", null, false, true);
				pz_AttemptedStep = true;
				try {
    // Step 8 loads or reuses the view page named in step 6, decides whether it must be rebuilt
    // from the database, checks access, sets paging, then runs the Process activity on it.
    String strViewPageName = tools.getParamValue("pyViewPageName");
    // A null result here means no page of that name exists yet, which forces a refresh below.
    ClipboardPage pg_ViewPage = tools.findPage(strViewPageName, true);
    ClipboardProperty cpTmpViewParameters = null;
    String strViewClass = tools.getParamValue("ViewClass");
    String strViewPurpose = tools.getParamValue("ViewPurpose");
    String strOwner = tools.getParamValue("ViewOwner");
    // Trimmed so a value of only spaces counts as no limit and never overwrites pyMax.
    String strMaxRecords = tools.getParamValue("ViewMaxRecords").trim();
    String strPageIndex = tools.getParamValue("PageIndex");
    String strError = "";


    // Determine whether we need to refresh the ViewPage from the database or not
    boolean bRefresh = false;
    String strRefreshParameter = "";

    // Refresh is decided in this order: an explicit Refresh action, a missing page, a changed
    // record limit, a changed view class, and finally any changed runtime parameter value; only
    // the first gives "Refresh", the rest give "Run".
    if (tools.getParamValue("pyAction").equalsIgnoreCase("Refresh"))
    {
      bRefresh = true;
      strRefreshParameter = "Refresh";
    }
    else
    {
      // If the page was not loaded, then we need to refresh.
      if (pg_ViewPage == null)
      {
        // With no page on the clipboard there is nothing to reuse, so the view is loaded as a
        // normal run.
        bRefresh = true;
        strRefreshParameter = "Run";
      }
      else
      {
        // If the ViewMaxRecords parameter does not match the pyMax, then refresh

        if (strMaxRecords.length() > 0 &&
                !pg_ViewPage.getString(".pyContentSource.pyMax").equals(strMaxRecords))
        {
          // For example ViewMaxRecords "50" against a stored pyMax of "100" forces a run; an empty
          // ViewMaxRecords never does.
          bRefresh = true;
          strRefreshParameter = "Run";
        }
        else
          // If the class of the content source and the specified list view class are different refresh.
          if ( strViewClass.equals(pg_ViewPage.getPage(".pyContentSource").getString
              ("pyDataSource") ) )
          {
            // See if the current runtime parameters are the same as
            // the new parameters passed in to the activity.
            // If any value is different from one in the Primary Page then we need to refresh.
            ClipboardProperty cpRunTimeParams = pg_ViewPage.getProperty(".pyRunTimeParams");
            // Each stored runtime parameter holds a field name and the value used for the last
            // run; they are compared in stored order and the loop stops at the first difference.
            Iterator itr_params = cpRunTimeParams.iterator();
            while ( itr_params.hasNext() )
            {
              ClipboardProperty cpParam = (ClipboardProperty) itr_params.next();
              ClipboardPage pgParams = cpParam.getPageValue();
              String strParamName = pgParams.getString(".pyConditionFieldName");
              String strParamValue = pgParams.getString(".pyConditionValue1");

              // Entries with a blank field name are ignored, so they can never force a refresh.
              if (strParamName.trim().length() > 0)
              {
                String strCurrentValue = tools.getParamValue(strParamName);
                // For example a stored Region of "East" and a current parameter Region of "West"
                // forces a run; an absent parameter that reads as empty also differs from a stored
                // non-empty value.
                if (!strCurrentValue.equals(strParamValue) )
                {
                  bRefresh = true;
                  strRefreshParameter = "Run";
                  // A reference to the old page's parameter list is kept so the values edited on
                  // that page can be copied onto the freshly loaded view further down.
                  cpTmpViewParameters = pg_ViewPage.getProperty(".pyContentSource.pyParameters");
                  break;
                }
              }
            }
          }
          else
          {
            // The stored data source class differs from the requested ViewClass, so the existing
            // page belongs to another class and is rebuilt.
            bRefresh = true;
            strRefreshParameter = "Run";
          }
      }
    }

    // On refresh, pyAction becomes "Refresh" or "Run" unless it is exactly "Prepare", which is
    // kept; note this test is case-sensitive while the Refresh test above is not.
    if (bRefresh)
    {

      // If the pyAction is anything other than "Prepare" then set it to the
      // refresh action so that we can refresh the page from the database.
        if ( !tools.getParamValue("pyAction").equals("Prepare") )
            tools.putParamValue("pyAction",strRefreshParameter);
 
      // Create the View Page
      pg_ViewPage = tools.createPage("Rule-Obj-ListView", strViewPageName);
      // The page's class, purpose and owner are the keys the database open below uses to find the
      // record.
      pg_ViewPage.putString(".pyClassName", strViewClass);
      pg_ViewPage.putString(".pyStreamName", strViewPurpose);
      // The first lookup uses the current user's identifier as owner, so a view saved under that
      // user is found before the one for ViewOwner.
      pg_ViewPage.putString(".pyOwner", tools.getThread().getRequestorPage().getString(".pyUserIdentifier"));
      boolean bViewOpen = false;
      try
      {
        // If the user has access to a view stored under their own identifier
        // Then use that
        ClipboardPage pg_temp = tools.getDatabase().open(pg_ViewPage, true);
        if (pg_temp != null)
        {
          pg_ViewPage.replace(pg_temp);
          bViewOpen = true;
        }
      }
      catch (Exception e)
      {
      }

      // If not found open the Rule so to get a handle on the page.
      if (!bViewOpen)
      {
        // A fresh page is created under the same name so the second lookup starts without values
        // left by the first attempt.
        pg_ViewPage = tools.createPage("Rule-Obj-ListView",strViewPageName);
        pg_ViewPage.putString(".pyClassName", strViewClass);
        pg_ViewPage.putString(".pyStreamName", strViewPurpose);
        // This lookup uses ViewOwner, which step 4 set to "ALL" when the caller gave none.
        pg_ViewPage.putString(".pyOwner", strOwner);
        try
        {
          ClipboardPage pg_temp =
                  tools.getDatabase().open(pg_ViewPage, true);
          if (pg_temp != null)
          {
            // The opened record's content replaces the page, and the rename restores the page name
            // expected by later steps and callers.
            pg_ViewPage.replace(pg_temp);
            pg_ViewPage.rename(strViewPageName);
            bViewOpen = true;
            String strSummaryUrl = tools.getParamValue("summaryUrl");
            // A non-empty summaryUrl means a drill-down request; an embedded list view found here
            // is refused, and bViewOpen is set back to false so the error path below runs.
            if (!strSummaryUrl.equalsIgnoreCase("") &&
                    pg_temp.getString("pyEmbeddedListView").
                    equalsIgnoreCase("true") )
            {
                strError = "Can\u2019t drilldown into this ListView, " +
                        strViewPurpose + ", as it is embedded.";
                bViewOpen = false;
            }
          }
        }
        catch (AuthorizationException e)
        {
          // AuthorizationException is caught before the general Exception so an access refusal
          // gets its own message.
          strError = "You are not authorized to open Rule-Obj-ListView record: " +
                  " " + strViewClass +
                  "." + strViewPurpose + "." + strOwner;
        }
        catch (Exception e)
        {
          // Any other failure gets a generic message naming class, purpose and owner, for example
          // "Can't open Rule-Obj-ListView record: X.P.ALL".
          strError = "Can't open Rule-Obj-ListView record: " +
                  strViewClass +
                  "." + strViewPurpose + "." + strOwner;
        }      
      }
      
      // Reached when neither lookup produced a usable record, including the embedded drill-down
      // refusal.
      if (!bViewOpen)
      {
        // The earlier paths may already have set a more specific message, which is kept; otherwise
        // the generic one is used.
        if (strError.equals(""))
        {
          strError = "Can't open Rule-Obj-ListView record: " +
                  strViewClass  +
                  "." + strViewPurpose + "." + strOwner;
        }

        StringMap keys = new HashStringMap();
        keys.putString("pxObjClass","Rule-Obj-HTML");
        keys.putString("pyStreamName","ShowMessage");


        ClipboardPage threadPage = tools.getThread().getThreadPage();

        threadPage.putString("pyHTMLFrame","");

        // Unlike step 5, the header is fixed text and the error goes in Message, with
        // pyListViewMessage set as well just below.
        tools.putParamValue("MessageHeader","Rule-Obj-ListView Error");
        tools.putParamValue("MessageType","Fail");
        tools.putParamValue("Message",strError);
        
		String stream = tools.getStream(keys, null);
        if (stream != null)
          threadPage.putString("pxHTMLStream", stream);

        // The half-built page is removed so a later run does not find it and skip the refresh.
        pg_ViewPage.removeFromClipboard();
        nextBlock = "****Exit Activity****";
        tools.putParamValue("pyListViewMessage",strError);
        // Returning true ends the step as a success; it is the exit marker in nextBlock that
        // prevents step 9 from running.
        return true;
      }

      // Fill the Aliases before preparing.
      if (pg_ViewPage.getIfPresent(".pyHasAliasFields") == null)
      {
            // Aliases are resolved only when pyHasAliasFields is not present on the page, through
            // the library call linked in resolveAliases.
            resolveAliases(pg_ViewPage,strViewClass, tools);
      }

      // Modify the run time parameter list
      // To include the correct ViewClass

      ClipboardProperty cpRunTimeParams = pg_ViewPage.getProperty(".pyRunTimeParams");
      // The stored runtime parameters are removed before the list is fetched again, so old entries
      // cannot survive next to the new ones added below.
      cpRunTimeParams.removeFromClipboard();
      cpRunTimeParams = pg_ViewPage.getProperty(".pyRunTimeParams");
      // The first new runtime parameter records the view class, which the ViewClass comparison in
      // the refresh test above reads on the next call.
      ClipboardPage pgTempParam = tools.createPage("Embed-WhenConditions", "");
      pgTempParam.putString(".pyConditionFieldName", "ViewClass");
      pgTempParam.putString(".pyConditionValue1", strViewClass);
      cpRunTimeParams.add(pgTempParam);

      // At this point we have a handle on the View.
      ClipboardProperty cpViewParameters = pg_ViewPage.getProperty(".pyContentSource.pyParameters");
      // This iterator is created before the copy-back so that both lists are walked from their
      // first entries in step.
      Iterator itr_viewParams = cpViewParameters.iterator();

      // Copy back parameters if needed.
      if (cpTmpViewParameters != null)
      {
        // Entries are paired by position and the loop stops at the shorter list; with three
        // entries on the loaded page and two saved, only the first two are touched.
        Iterator itr_TmpviewParams = cpTmpViewParameters.iterator();
        while (itr_viewParams.hasNext() && itr_TmpviewParams.hasNext())
        {
          ClipboardProperty cpOld = (ClipboardProperty) itr_viewParams.next();
          ClipboardPage pgOld = cpOld.getPageValue();
          ClipboardProperty cpNew = (ClipboardProperty) itr_TmpviewParams.next();
          ClipboardPage pgNew = cpNew.getPageValue();
          // The test is case-insensitive on the loaded entry's value; for a plain value the whole
          // entry is replaced by the matching saved one, while param. entries keep their reference
          // and only take the saved operator.
          if (!pgOld.getString("pyConditionValue1").
                  toLowerCase().startsWith("param."))
            pgOld.replace(pgNew);
            else{
              // For param. references only the operator is copied back.
              String strNewCondOprValue = pgNew.getString(".pyConditionOperation");
              pgOld.putString(".pyConditionOperation", strNewCondOprValue);
            }
        }
      }

      // Loop through the view parameters and add a run time parameter
      // with the value from the parameter page for each param. reference.
      itr_viewParams = cpViewParameters.iterator();

      // The iterator is recreated because the copy-back loop may have consumed it; each param.
      // reference then gets a runtime parameter entry filled from the current parameter page.
      ParameterPage paramPage = tools.getParameterPage();
      while (itr_viewParams.hasNext())
      {
        ClipboardProperty cp = (ClipboardProperty) itr_viewParams.next();
        ClipboardPage pg = cp.getPageValue();
        // The value is trimmed before the prefix test, so "  Param.Region" is still treated as a
        // parameter reference.
        String strValue = pg.getString(".pyConditionValue1").trim();
        if (strValue.toLowerCase().startsWith("param."))
        {
          // The prefix is six characters, so "param.Region" gives the name "Region"; a value of
          // just "param." leaves an empty name and is skipped.
          String strParamName = strValue.substring("param.".length());
          if (strParamName.trim().length() > 0)
          {
            pgTempParam = tools.createPage("Embed-WhenConditions", "");
            pgTempParam.putString(".pyConditionFieldName",
                    strParamName);
            // A parameter absent from the page is recorded with an empty value rather than
            // skipped, so the entry count matches the param. references.
            if (paramPage.containsKey(strParamName))
              pgTempParam.putString(".pyConditionValue1",
                        paramPage.getString(strParamName));
            else
              pgTempParam.putString(".pyConditionValue1", "");
            // These entries are the ones compared against current parameters in the refresh test
            // on the next call.
            cpRunTimeParams.add(pgTempParam);
          }
        }
      }
    }
    // Stop when the list view defines no explicit privilege and the implicit privilege check fails
    if ( !isExplicitPrivilegeDefined(pg_ViewPage.getProperty(".pyPrivilegeList")) && !checkImplicitPrivilege(pg_ViewPage))
    {
      // The message key and the view's instance key are joined by a tab character before being
      // passed to getRuleMessage.
      String messageParams = "pyRuleExecutionNoAccess" + "\t" +
              pg_ViewPage.getString("pzInsKey");
      // The view page is never null at this point: a missing page forces the refresh branch, which
      // either fills a page or has already returned.
      strError = tools.getRuleMessage(messageParams);


      StringMap keys = new HashStringMap();
      keys.putString("pxObjClass", "Rule-Obj-HTML");
      keys.putString("pyStreamName", "ShowMessage");


      ClipboardPage threadPage = tools.getThread().getThreadPage();

      threadPage.putString("pyHTMLFrame", "");

      tools.putParamValue("MessageHeader", "Rule-Obj-ListView Error");
      tools.putParamValue("MessageType", "Fail");
      tools.putParamValue("Message", strError);

      String stream = tools.getStream(keys, null);
      if (stream != null)
      {
        threadPage.putString("pxHTMLStream", stream);
      }

      // As with the open failure, the page is removed and nextBlock set, and the step returns true
      // without running the report.
      pg_ViewPage.removeFromClipboard();
      nextBlock = "****Exit Activity****";
      return true;

    }

    // The view's instance key is published as a parameter so later processing can identify which
    // record was used.
    tools.putParamValue("ViewInsKey",pg_ViewPage.getString("pzInsKey"));

    // Reset the max records if it is set in the parameter
    if (strMaxRecords.length() > 0)
    {
      // Only a non-empty limit is written, so an empty ViewMaxRecords leaves the record's own
      // pyMax in place.
      pg_ViewPage.putString(".pyContentSource.pyMax", strMaxRecords);
    }

    String strPagingEnabled = pg_ViewPage.getString(".pyPagingEnabled");
    // The null check guards against a page with no pyPagingEnabled value; only the exact text
    // "true" enables paging.
    if (strPagingEnabled != null && strPagingEnabled.equals("true"))
    {
      ParameterPage paramPg = tools.getParameterPage();

      // The page index defaults to 1 and stays 1 when parsing fails, because the assignment below
      // never happens.
      int nPageIndex = 1;
      try
      {
          if( strPageIndex.length() > 0 )
          {
              // For example "3" gives 3, while "abc" throws NumberFormatException, which is
              // ignored, leaving 1.
              nPageIndex = Integer.parseInt(strPageIndex);
          }
          // Zero and negative values are clamped, so "0" and "-2" both give 1.
          if( nPageIndex <= 0 ) nPageIndex = 1;
      }
      catch(NumberFormatException e)
      {
      }
      // The normalised index is written back as text, so Process always sees a positive number
      // when paging is on.
      paramPg.putString("PageIndex",nPageIndex+"");
    }
    // Pass the security check flag on to the list view
    pg_ViewPage.getProperty(".pyEnableSecurityCheck").setValue(enableSecurityCheck);

    // These keys select the Process activity defined on Rule-Obj-ListView, which is run on the
    // view page with the current parameters.
    HashStringMap activityKeys = new HashStringMap();
    activityKeys.putString("pxObjClass", "Rule-Obj-Activity");
    activityKeys.putString("pyClassName", "Rule-Obj-ListView");
    activityKeys.putString("pyActivityName", "Process");
    // Show any rule error raised while running the report
    try
    {
      // The security flag built in steps 2 and 3 was copied onto the view page just above, so
      // Process sees it.
      tools.doActivity(activityKeys, pg_ViewPage, tools.getParameterPage());
    }
    catch ( PRRuntimeError pre )
    {
      // Only PRRuntimeError is caught here; the message includes the class, purpose, owner and the
      // error's own text after a line break.
      strError = "Error executing report for " + strViewClass + "." +
              strViewPurpose + "." + strOwner +
              ":\n" + pre.getMessage();
      StringMap keys = new HashStringMap();
      keys.putString("pxObjClass","Rule-Obj-HTML");
      keys.putString("pyStreamName","ShowMessage");


      ClipboardPage threadPage = tools.getThread().getThreadPage();

      threadPage.putString("pyHTMLFrame","");

      tools.putParamValue("MessageHeader","Rule-Obj-ListView Error");
      tools.putParamValue("MessageType","Fail");
      tools.putParamValue("Message",strError);
      
	  String stream = tools.getStream(keys, null);
      if (stream != null)
        threadPage.putString("pxHTMLStream", stream);

      // The failed page is removed so the next call rebuilds it instead of reusing it.
      pg_ViewPage.removeFromClipboard();
      tools.putParamValue("pyListViewMessage",strError);
      // Setting the marker here stops step 9; the step still runs to its end and returns true.
      nextBlock = "****Exit Activity****";
    }

				}
				finally {
					try {
					infEngine.forwardChain(tools);
					}
					finally {
						pega.unwind(methodFrame, true);
					}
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
			pz_CurrentStepNum="8";
			pega.activityStepEpilog(snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "java", pz_AttemptedStep);
		}

		return pz_StepStat;
	}

	public boolean step9_circum0( ) {  // 9_circum0

		tools.getStepPage();
		boolean pz_StepStat = true;
		boolean pz_AttemptedStep = false;
		boolean pz_CheckMessage =  true;

		pega.activityStepProlog(snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "java");
		try {

			{
				// Check the When(s); skip the step if they are not satisfied

				boolean pz_LogicalWhen=false;
				PRStackFrame pz_preStackFrame = pega.pushStackFrame("Preconditions", null, false, true);
				try {
					// Same when rule as step 7, evaluated again here, so the flag and the stored
					// parameters follow the condition at the time this step runs.
					boolean autoTestWhen = pega.invokeWhen("AutoTestEnabledForFlows","Rule-Obj-ListView", "Rule-Obj-ListView");
					if (autoTestWhen) 
						pz_LogicalWhen = true;
					else
						pega.activityStepSkipped("Skip Step / exit remaining iterations");
				}
				finally {
					FUAUtil.activityPreTranIndeterminateConditionalCheck(pega, pz_CheckMessage, pz_preStackFrame);
				}
				if (pz_LogicalWhen) {// 2
					PRStackFrame methodFrame = pega.pushStackFrame("java", null, false, true);
					pz_AttemptedStep = true;
					try {
						// The store page is created on first use and then reused, so it collects
						// one entry per run of this step.
						ClipboardPage store = tools.findPage("pyListViewParamStore");
						if ( store == null )
						{
							// The store is created with the class name and page name given here;
							// later runs find it by that page name.
							store = tools.createPage("Code-AutoTest-Input", "pyListViewParamStore");
						}
						ClipboardProperty list = store.getProperty(".pyListViewPages");
						int size = list.size();
						// A new page receives a copy of every current parameter value, recording
						// the inputs of this run.
						ClipboardPage pg = tools.createPage("", "");
						pg.copyParameterValues(tools.getParameterPage());
						// The list index is one-based: with two entries already stored the new
						// page goes to .pyListViewPages(3).
						store.putPage(".pyListViewPages(" + (size + 1) + ")", pg);
						// Sets the flag again after the snapshot, so the copied parameters hold
						// its value from before this line.
						tools.putParamValue("autoTestEnabled", "true");
					}
					finally {
						try {
						infEngine.forwardChain(tools);
						}
						finally {
							pega.unwind(methodFrame, true);
						}
					}
				}
				else {
					return false;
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
			pz_CurrentStepNum="9";
			pega.activityStepEpilog(snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "java", pz_AttemptedStep);
		}

		return pz_StepStat;
	}

	/**
	This method returns the corresponding trace info instance
	*/
	public RuleTraceInfo getTraceInfoForUnqualifiedVersion() {
		// Returns the static trace info shared by all instances of this class.
		return traceInfo;
	}

	public static String[] getRuleSetForUnqualifiedVersion() {
		// Builds a new two-element array each call: the rule set name followed by its version,
		// both taken from traceInfo.
		return new String[] { traceInfo.getRuleSetName(), traceInfo.getRuleSetVersion() };
	}

	// An empty string lets perform continue; any other value, here the exit marker set by steps 5
	// and 8, makes every remaining step guard fail.
	public String nextBlock = "";
	// Holds the last step's result only until perform resets it to true before the next step.
	boolean pz_Status = true;
	// Tells perform's PRRuntimeException handler whether a step has already recorded a method
	// status.
	boolean pz_methodStatusUpdated = false;
	private boolean debugIsOn = false;
	private int forEachCounter = 0;
	private int pz_forEachSkipClass = 0;
	// Obtained from the context in cleanForReuse and used by every step to forward chain after its
	// body.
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

	// Puts every standard field back to its initial value, including infEngine, which
	// cleanForReuse then fetches again.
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

	// Starts false on each use; steps 2 and 3 can only turn it on, and step 8 copies it onto the
	// view page.
	public boolean enableSecurityCheck = false;
	public String start = "";

	// Resets the fields declared for this activity so a reused instance does not keep values from
	// its previous run.
	public void initializeUserLocalVariables() {
		enableSecurityCheck = false;
		start = "";
	}

	public StringMap snapshotLocalVariables() {
		// A null result means no snapshot is wanted; prolog, epilog and handler calls receive
		// whatever this returns.
		if ( ! pega.isLocalVariableCollectionEnabled() ) return null;
		StringMap smRetVal = new HashStringMap();
		smRetVal.putString("enableSecurityCheck", Boolean.toString(enableSecurityCheck));
		// A null start is recorded as a marker string so it can be told apart from an empty one.
		smRetVal.putString("start", (start == null ? "#pz#null-value#" : start.toString()));
		return smRetVal;
	}

	public void cleanForReuse(PegaAPI aContext) {
		// Both references point to the same context object; the steps use tools for clipboard work
		// and pega for tracing and frames.
		tools = aContext;
		pega = aContext;
		// The variables are reset after the context is installed but before infEngine is fetched,
		// because the reset sets infEngine to null.
		initializeStandardLocalVariables();
		initializeUserLocalVariables();
		// A null context leaves infEngine null, so steps would fail when they try to forward
		// chain.
		infEngine = pega == null ? null : pega.getInfEngUtils();
	}

	// Calls the pega_wb_listview library function ResolveAliasesDefinition, linked on first use
	private static void resolveAliases(ClipboardPage myPage, String pyClass, PublicAPI tools)
	{
		// Cell 0 holds this function's call site; a null cell means linking has not happened yet.
		Linkage linked = Linkage.cells.get(0);
		if (linked == null) {
			try {
				// The call site is built by the bootstrap handle from linkFunctionHandle with the
				// lookup, function name, exact method type, library name and signature string;
				// keep stores the first result, so concurrent callers end up sharing one call
				// site.
				linked = Linkage.keep(0, Linkage.site(linkFunctionHandle(), MethodHandles.lookup(), "ResolveAliasesDefinition",
						MethodType.methodType(void.class, ClipboardPage.class, String.class, PublicAPI.class),
						"pega_wb_listview", "ResolveAliasesDefinition--(ClipboardPage,String,PublicAPI)"), null);
			}
			catch (LinkageError error) {
				// A linking failure is stored in the cell, so every later call rethrows the same
				// error instead of trying to link again.
				linked = Linkage.keep(0, null, error);
			}
		}
		// invokeExact needs the argument and return types to match the stored method type exactly,
		// which site has already checked; any throwable is rethrown unwrapped through pass.
		try {
			((CallSite) linked.get()).getTarget().invokeExact(myPage, pyClass, tools);
		}
		catch (Throwable thrown) {
			// pass always throws, so this throw statement is never reached; it only lets the
			// compiler see that the method ends here.
			throw Linkage.pass(thrown);
		}
	}

	// Bootstrap method that links the library function calls
	private static MethodHandle linkFunctionHandle()
	{
		// Cell 1 caches the bootstrap handle that the other three helpers use to build their call
		// sites.
		Linkage linked = Linkage.cells.get(1);
		if (linked == null) {
			try {
				// The bootstrap is a static method that takes a lookup, name, method type and an
				// Object array and returns a CallSite.
				linked = Linkage.keep(1, MethodHandles.lookup().findStatic(IdyLibraryCallLinkageHandler.class, "linkFunction",
						MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class)), null);
			}
			catch (ReflectiveOperationException error) {
				// Reflection failures are converted into the matching LinkageError by failure, so
				// they can be stored and rethrown like the other cached errors.
				linked = Linkage.keep(1, null, Linkage.failure(error));
			}
			catch (LinkageError error) {
				linked = Linkage.keep(1, null, error);
			}
		}
		// Throws the stored error when linking failed; otherwise returns the cached handle.
		return (MethodHandle) linked.get();
	}

	// Calls the pega_rules_utilities library function pzIsExplicitPrivilegeDefined, linked on first use
	private static boolean isExplicitPrivilegeDefined(ClipboardProperty privilegeList)
	{
		// Cell 2 holds the call site for the explicit privilege check, linked the same way as in
		// resolveAliases.
		Linkage linked = Linkage.cells.get(2);
		if (linked == null) {
			try {
				linked = Linkage.keep(2, Linkage.site(linkFunctionHandle(), MethodHandles.lookup(), "pzIsExplicitPrivilegeDefined",
						MethodType.methodType(boolean.class, ClipboardProperty.class),
						"pega_rules_utilities", "pzIsExplicitPrivilegeDefined--(ClipboardProperty)"), null);
			}
			catch (LinkageError error) {
				linked = Linkage.keep(2, null, error);
			}
		}
		try {
			// The target returns a primitive boolean, and the cast lets invokeExact match that
			// return type exactly.
			return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(privilegeList);
		}
		catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	// Calls the pega_rules_utilities library function pxCheckImplicitPrivilege, linked on first use
	private static boolean checkImplicitPrivilege(ClipboardPage taPage)
	{
		// Cell 3 holds the call site for the implicit privilege check.
		Linkage linked = Linkage.cells.get(3);
		if (linked == null) {
			try {
				linked = Linkage.keep(3, Linkage.site(linkFunctionHandle(), MethodHandles.lookup(), "pxCheckImplicitPrivilege",
						MethodType.methodType(boolean.class, ClipboardPage.class),
						"pega_rules_utilities", "pxCheckImplicitPrivilege--(ClipboardPage)"), null);
			}
			catch (LinkageError error) {
				linked = Linkage.keep(3, null, error);
			}
		}
		try {
			// Same exact-type call as above, taking the view page and returning whether the
			// implicit privilege check passes.
			return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(taPage);
		}
		catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static final ScalarValueQuery enableSecurityCheckQuery;
	static {
			// Built once when the class loads and shared by all instances; step 2 uses it to read
			// pyEnableSecurityCheck from the step page.
			enableSecurityCheckQuery = FUAUtil.createQueryBuilder().scalarProperty("pyEnableSecurityCheck").buildScalarValueQuery();
	}

	// Created once per class and returned by getTraceInfoForUnqualifiedVersion; perform copies it
	// into pz_CurrentTraceInfo on each run.
	private static final ActivityTraceInfo traceInfo =
		new ActivityTraceInfo("RULE-OBJ-ACTIVITY RULE-OBJ-LISTVIEW SHOWVIEW #20200529T200207.326 GMT",
		"Rule-Obj-ListView ShowView",
		"Pega-Reporting",
		"08-05-01",
		true,
		true,
		"",
		"ACTIVITY",
		"20200529T200207.326 GMT",
		"Rule-Obj-Activity");

	// Holds each linked call site (or its linkage error) once it has been resolved
	private static final class Linkage {
		/**
		 * Four cells: 0 for alias resolution, 1 for the bootstrap handle, 2 and 3 for the
		 * privilege checks; each is written at most once through compareAndSet.
		 */
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(4);
		final Object value;
		final LinkageError error;

		Linkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static Linkage keep(int cell, Object value, LinkageError error) {
			// Only the first caller's value is stored; a later caller gets that stored entry back
			// and drops its own.
			cells.compareAndSet(cell, null, new Linkage(value, error));
			return cells.get(cell);
		}

		Object get() {
			// A stored error is thrown each time the entry is read, so one failed link fails every
			// later call the same way.
			if (error != null) {
				throw error;
			}
			return value;
		}

		/**
		 * Runs the bootstrap with the given arguments and checks the result before it is cached.
		 */
		static Object site(MethodHandle bootstrap, Object... arguments) {
			try {
				// The third argument is the requested MethodType, which the check below compares
				// against the target's type.
				Object made = bootstrap.invokeWithArguments(arguments);
				if (!(made instanceof CallSite)) {
					throw new ClassCastException();
				}
				// A call site whose target type differs would make invokeExact fail later, so the
				// mismatch is raised here and ends up stored as a linking error.
				if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
					throw new WrongMethodTypeException();
				}
				return made;
			}
			catch (Error error) {
				// Errors pass through unchanged, so a LinkageError is cached as is, while any
				// other Error reaches the caller without being cached.
				throw error;
			}
			catch (Throwable thrown) {
				// Wrapping in BootstrapMethodError turns checked exceptions and the two mismatch
				// exceptions above into a LinkageError that the callers store.
				throw new BootstrapMethodError(thrown);
			}
		}

		static LinkageError failure(ReflectiveOperationException thrown) {
			// A LinkageError already held as the cause is returned directly rather than wrapped
			// again.
			if (thrown.getCause() instanceof LinkageError) {
				return (LinkageError) thrown.getCause();
			}
			// Defaults to IncompatibleClassChangeError; the checks below replace it for the three
			// known reflection exception types, which never overlap.
			LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
			if (thrown instanceof IllegalAccessException) {
				error = new IllegalAccessError(thrown.getMessage());
			}
			if (thrown instanceof NoSuchMethodException) {
				error = new NoSuchMethodError(thrown.getMessage());
			}
			if (thrown instanceof NoSuchFieldException) {
				error = new NoSuchFieldError(thrown.getMessage());
			}
			// The new error's cause is the original exception's cause, or the exception itself
			// when it has none.
			error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
			return error;
		}

		// Rethrows any throwable without wrapping it
		static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
			// The unchecked cast is erased, so any throwable, checked or not, propagates without
			// wrapping; the RuntimeException return type lets callers write throw pass(...).
			throw (T) thrown;
		}
	}

}
