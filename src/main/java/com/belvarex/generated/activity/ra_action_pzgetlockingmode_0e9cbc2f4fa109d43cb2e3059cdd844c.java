/*
 * Works out which locking mode applies to the case on the primary page and writes it, with a
 * parent-lock flag and a manual-release flag, onto the case's update-info page. perform() runs
 * step 1 and then step 2, each inside its own pushed stack frame and each only while nextBlock is
 * still empty. Step 1 stops early when the current mode is already Optimistic or Default.
 * Otherwise it finds the top-level case class, asks that case type for its locking mode, and keeps
 * the answers in the lockingMode and lockParent fields for step 2 to copy. Instances are reused,
 * so cleanForReuse must reset the fields before each perform.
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
import com.lanritec.belvarex.pub.clipboard.InvalidReferenceException;
import com.lanritec.belvarex.pub.context.PRStackFrame;
import com.lanritec.belvarex.pub.dictionary.Dictionary;
import com.lanritec.belvarex.pub.runtime.AbstractActivity;
import com.lanritec.belvarex.pub.runtime.Activity;
import com.lanritec.belvarex.pub.runtime.ActivityTerminateException;
import com.lanritec.belvarex.pub.runtime.FUAReusable;
import com.lanritec.belvarex.pub.runtime.FUASupport;
import com.lanritec.belvarex.pub.runtime.IndeterminateConditionalException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.WebAllowable;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.platform.clipboard.query.PropertyQuery;
import com.lanritec.platform.clipboard.query.ScalarValueQuery;
import com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * One instance keeps the state of a single run in its fields, shared between perform and both
 * steps; the fields are only reset by cleanForReuse.
 */
public class ra_action_pzgetlockingmode_0e9cbc2f4fa109d43cb2e3059cdd844c extends AbstractActivity implements Activity, FUAReusable, FUASupport, WebAllowable, ITracerMetaData {
	/**
	 * Used only for debug traces of step starts and for errors raised while evaluating the step 1
	 * precondition.
	 */
	private static final LogHelper oLog = new LogHelper("Rule_Obj_Activity.pzGetLockingMode.Work_.Action");
	/**
	 * Delegates to cleanForReuse so that a new instance and a reused instance start from the same
	 * field values.
	 */
	public ra_action_pzgetlockingmode_0e9cbc2f4fa109d43cb2e3059cdd844c(PegaAPI paramPegaAPI) {
		cleanForReuse(paramPegaAPI);
	}

	/**
	 * Runs the two steps in order; a step runs only while nextBlock is "", so any step that sets
	 * nextBlock skips all the steps after it.
	 */
	public void perform() {
		try {
			// These values are read by the exception handlers and the epilog below, so they are
			// set before anything else can throw.
			pz_CurrentRuleKey = "RULE-OBJ-ACTIVITY WORK- PZGETLOCKINGMODE #20190813T075821.224 GMT";
			pz_CurrentCircumstance = "0";
			pz_CurrentTraceInfo = traceInfo;

			// When the prolog returns false, no step runs, but the finally block still calls
			// activityEpilog.
			if (pega.activityProlog(snapshotLocalVariables(), pz_CurrentTraceInfo)) {

				ClipboardPage thisStepPage = null;
				pz_Dictionary = tools.getThread().getDictionary();

				pz_Status = true;
				if (nextBlock.equals("")) {
					pz_methodStatusUpdated = false; // Set back to false at the start of each step.
					pz_CurrentStepNum = "1";
					if (oLog.isDebugEnabled())
						oLog.debug("Running step 1_circum0");

					// The frame is popped in finally, so the stack stays balanced even when the
					// step throws.
					PRStackFrame pz_StackFrame1_circum0 = pega.pushStackFrame(null, false, false, PRStackFrame.Type.ACTIVITY_STEP, "RULE-OBJ-ACTIVITY WORK- PZGETLOCKINGMODE #20190813T075821.224 GMT Step: 1 Circum: 0");
					try {
						pz_Status = step1_circum0();
					} finally {
						pega.popStackFrame(pz_StackFrame1_circum0, false);
						pz_methodStatusUpdated = true; //No exception propagated upward into this activity this step can set it to true.
					}
				}

				// pz_Status is reset even when step 1 returned false; only nextBlock decides
				// whether step 2 runs.
				pz_Status = true;
				if (nextBlock.equals("")) {
					pz_methodStatusUpdated = false; // Set back to false at the start of each step.
					pz_CurrentStepNum = "2";
					if (oLog.isDebugEnabled())
						oLog.debug("Running step 2_circum0");

					tools.getStepPage();
					// Step 2's page is the primary page's .pyCaseUpdateInfo page, or null when
					// there is no primary page.
					if (tools.getPrimaryPage() == null) {
						thisStepPage = null;
					} else {
						thisStepPage = tools.getPrimaryPage().getPage(".pyCaseUpdateInfo");
					}

					// Unlike step 1's frame, this one carries thisStepPage, so step 2 writes its
					// properties to that page.
					PRStackFrame pz_StackFrame2_circum0 = pega.pushStackFrame(null, thisStepPage, false, false, PRStackFrame.Type.ACTIVITY_STEP, "RULE-OBJ-ACTIVITY WORK- PZGETLOCKINGMODE #20190813T075821.224 GMT Step: 2 Circum: 0");
					try {
						pz_Status = step2_circum0();
					} finally {
						pega.popStackFrame(pz_StackFrame2_circum0, false);
						pz_methodStatusUpdated = true; //No exception propagated upward into this activity this step can set it to true.
					}
				}
			}
		} catch (ActivityTerminateException ate) {
			throw ate;
		} catch (PRAppRuntimeException arte) {
			throw arte;
		} catch (PRRuntimeException prre) {
			// pxMethodStatus is written only if the failing step had not finished; the flag is set
			// to true once a step's frame is popped.
			if (!pz_methodStatusUpdated)
				pega.setThreadPropertyValue(".pxMethodStatus", prre.toString());
			pega.activityStepExceptionHandler(prre, snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum);
			throw prre;
		} catch (RuntimeException re) {
			// Any other runtime exception always overwrites pxMethodStatus before it is handled
			// and rethrown.
			pega.setThreadPropertyValue(".pxMethodStatus", re.toString());
			pega.activityStepExceptionHandler(re, snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum);
			throw re;
		} finally {
			// The epilog runs on every path: after normal completion, after an early exit and
			// after every rethrow.
			pega.activityEpilog(snapshotLocalVariables(), pz_CurrentTraceInfo);
		}

	}

	/**
	 * No per-instance resources are set up or released, so both pooling hooks are empty.
	 */
	public void fuaInit () {
	}

	public void fuaDestroy () {
	}

	public boolean isAllowedInWeb () {
		return true;
	}

	/**
	 * Rule names this activity depends on; the same static array is returned on every call.
	 */
	private static final String[] oDependencies = { "Rule-Obj-Activity:PZGETLOCKINGMODE" };

	public String[] getUsedRules() {
		return oDependencies;
	}

	private static final DependentRuleInfo[] oDependentRuleInfos = { new DependentRuleInfo("PZGETLOCKINGMODE", "Rule-Obj-Activity", "WORK-", false, "", "Pega-ProCom", "08-04-01", "RULE-OBJ-ACTIVITY WORK- PZGETLOCKINGMODE #20190813T075821.224 GMT", "!PZGETLOCKINGMODE", true, false, "ABSOLUTE_ULTIMATE_STEP_PAGE", 644619104) };

	public DependentRuleInfo[] getDependentRuleInfos() {
		return oDependentRuleInfos;
	}

	/**
	 * Returns a fixed content hash string for the class.
	 */
	public static String getFUAContentHash() {
		return "148b2cdd26df0ebe4529b8be11c252dd";
	}

	public String getDefinitionAppliesToClass() {
		return "Work-";
	}

	public String getAspect() {
		return "Action";
	}

	/**
	 * Java step: it checks a precondition first, then computes lockingMode and lockParent from the
	 * case type rules.
	 */
	public boolean step1_circum0() {

		ClipboardPage myStepPage = tools.getStepPage();
		boolean pz_StepStat = true;
		// Cleared only when the precondition exits the activity, and passed to the
		// indeterminate-condition check in the finally below.
		boolean pz_CheckMessage = true;
		boolean pz_AttemptedStep = false;

		pega.activityStepProlog(snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Java");
		try {

			PRStackFrame pz_preStackFrame = pega.pushStackFrame("Preconditions", null, false, true);
			try {
				{
					// Exit the activity when the locking mode is already Optimistic or Default
					pega.activityStepWhenExpressionProlog(pz_CurrentTraceInfo, "@(Pega-RULES:String).equalsIgnoreCase(.pyCaseUpdateInfo.pyLockingMode, Optimistic) || @(Pega-RULES:String).equalsIgnoreCase(.pyCaseUpdateInfo.pyLockingMode, Default)");
					try {
						// A null step page raises InvalidReferenceException, which the catch below
						// wraps as an IndeterminateConditionalException.
						if(myStepPage == null) throw new InvalidReferenceException("@(Pega-RULES:String).equalsIgnoreCase(.pyCaseUpdateInfo.pyLockingMode, Optimistic) || @(Pega-RULES:String).equalsIgnoreCase(.pyCaseUpdateInfo.pyLockingMode, Default)",  "FUAInstance-NullMyStepPage");


						// The query is resolved once for each comparison, and || skips the second
						// call once the first is true; a mode of "optimistic" or "DEFAULT" matches
						// because case is ignored.
						boolean pega$$$Err$$$ = ((Boolean) pega.resolveMethodCall("equalsIgnoreCase--(String,String)", "equalsIgnoreCase" ,"Pega-RULES" ,"String" , new Object[]{lockingModeScalarQuery.resolveToString(tools, myStepPage, 'T'), "Optimistic"})) || ((Boolean) pega.resolveMethodCall("equalsIgnoreCase--(String,String)", "equalsIgnoreCase" ,"Pega-RULES" ,"String" , new Object[]{lockingModeScalarQuery.resolveToString(tools, myStepPage, 'T'), "Default"}));


						pega.activityStepWhenExpressionEpilog(pz_CurrentTraceInfo, "@(Pega-RULES:String).equalsIgnoreCase(.pyCaseUpdateInfo.pyLockingMode, Optimistic) || @(Pega-RULES:String).equalsIgnoreCase(.pyCaseUpdateInfo.pyLockingMode, Default)", pega$$$Err$$$);
						// On a match the step sets nextBlock to "***", which skips step 2 in
						// perform, records status -1, and returns false without running the Java
						// body.
						if(pega$$$Err$$$) {

							nextBlock = "***";
							pega.activityStepSkipped("Exit Activity");
							tools.getStepStatus().set(-1, "pzGetLockingMode - Precondition", null);
							pz_CheckMessage = false;
							return false;
						}
					} catch(RuntimeException anyException) {
						// An evaluation failure makes the when expression indeterminate
						oLog.error("Exception caught while evaluating when", anyException);
						// The message is the expression text followed by the cause's message, and
						// the original exception is kept as the cause.
						throw new IndeterminateConditionalException( new StringBuilder().append( "@(Pega-RULES:String).equalsIgnoreCase(.pyCaseUpdateInfo.pyLockingMode, Optimistic) || @(Pega-RULES:String).equalsIgnoreCase(.pyCaseUpdateInfo.pyLockingMode, Default) " ).append( anyException.getMessage() ).toString(), anyException);

					}
				}
			} finally {
				// Runs whether the precondition passed, exited, or threw.
				FUAUtil.activityPreTranIndeterminateConditionalCheck(pega, pz_CheckMessage, pz_preStackFrame);
			}

			PRStackFrame methodFrame = pega.pushStackFrame("Java", null, false, true);


			// Tells the step epilog that the body was entered, as opposed to the precondition exit
			// above.
			pz_AttemptedStep = true;
			try {

				ClipboardPage primaryPage = tools.getPrimaryPage();
				tools.findPage(tools.getParamValue("coverPage"));
				// Find the class of the top-level case
				boolean isTopLevel = primaryPage.getString("pxCoverInsKey").equals("");
				String topCaseCls = "";
				if (!isTopLevel)
				{
				String insKey = tools.getPrimaryPage().getString("pzInsKey");
				String workCls = tools.getPrimaryPage().getString("pxObjClass");
				// The linked call gets the work class and the instance key; if the result has no
				// pxObjClass, the step falls back to the primary page's own class.
				StringMap tmpMap = callPxGetTopLevelCoverKeyAndClass(workCls,insKey);
				topCaseCls = (String)tmpMap.getString("pxObjClass");
				if (topCaseCls == null || topCaseCls.length() == 0)
				topCaseCls = primaryPage.getString("pxObjClass");
				}
				else
				topCaseCls = primaryPage.getString("pxObjClass");


				// Read the locking mode configured on the top-level case type
				StringMap tmpMap = new HashStringMap();
				// The map identifies the default case type rule for topCaseCls; the
				// pyCaseTypePurpose parameter selects what doAction computes, and the answer comes
				// back on the same parameter page.
				tmpMap.putString("pxObjClass","Rule-Obj-CaseType");
				tmpMap.putString("pyPurpose","pyDefault");
				tmpMap.putString("pyClassName",topCaseCls);
				ParameterPage pp = new ParameterPage();
				pp.putString("pyCaseTypePurpose","GETLOCKINGMODE");
				try
				{
				// Any failure in doAction or in reading the result is swallowed, so lockingMode
				// keeps whatever value it already had, which is "" after cleanForReuse.
				tools.doAction(tmpMap, primaryPage,pp);
				lockingMode	 = (String) pp.getString("LockingMode");
				// A result of Default, in any case, also sets nextBlock, so step 2 is skipped and
				// nothing is written to the page.
				if (lockingMode.equalsIgnoreCase("Default"))
				nextBlock = "***";
				}
				catch(Exception ex)
				{
				// No action required, lockingMode will have default blank value
				}

				// For child cases, check whether the parent must be locked on update
				if (!isTopLevel)
				{
				// The parent-lock question goes to the child case's own class, not to the
				// top-level class used above; its answer is read from LockOptimisticParent.
				tmpMap = new HashStringMap();
				tmpMap.putString("pxObjClass","Rule-Obj-CaseType");
				tmpMap.putString("pyPurpose","pyDefault");
				tmpMap.putString("pyClassName",tools.getPrimaryPage().getString("pxObjClass"));
				pp = new ParameterPage();
				pp.putString("pyCaseTypePurpose","ISOPTIMISTICPARENTLOCKREQUIRED");
				try
				{
				tools.doAction(tmpMap, primaryPage,pp);
				lockParent = (String) pp.getString("LockOptimisticParent");

				}
				catch( Exception e )
				{
				// No action required, lockParent will have default blank value
				}
				}

			} finally {
				try{
					
							// Forward chaining runs after the body even when the body threw, and
							// the inner finally makes sure the frame is unwound even if chaining
							// throws.
							infEngine.forwardChain(tools);
							
				}
				finally {				
				pega.unwind(methodFrame, true);
				}
				}

		} catch (ActivityTerminateException ate) {
			throw ate;
		} catch (PRAppRuntimeException arte) {
			throw arte;
		} catch (RuntimeException re) {
			// Before being rethrown, a runtime failure updates the step status and goes to the
			// step exception handler.
			FUAUtil.activityStepStatusUpdateForException(pega, re);
			pega.activityStepExceptionHandler(re, snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum);
			throw re;
		} finally {
			// The step number is set back to "1" before the epilog, so the epilog always reports
			// this step.
			pz_CurrentStepNum = "1";
			pega.activityStepEpilog(snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Java", pz_AttemptedStep);
		}
		// Returns true; the only false result comes from the precondition exit above.
		return pz_StepStat;
	}

	/**
	 * Property-Set step: it copies the values from step 1 onto the step page, the update-info page
	 * that perform pushed.
	 */
	public boolean step2_circum0() {


		ClipboardPage myStepPage = tools.getStepPage();
		boolean pz_StepStat = true;
		boolean pz_AttemptedStep = false;

		pega.activityStepProlog(snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Property-Set");
		try {
			PRStackFrame methodFrame = pega.pushStackFrame("Property-Set", null, false, true);


			pz_AttemptedStep = true;
			try {

				{
					// Without a step page there is nowhere to write, so the step fails with
					// InvalidReferenceException.
					if (myStepPage == null) {
						throw new InvalidReferenceException("<code block>", "FUAInstance-NullMyStepPage");
					}
					// Both values come from step 1's fields, and either one may still be "" if its
					// doAction call failed.
					pega.setViaPropRef(".pyLockingMode", pRef_7, myStepPage, lockingMode, "sTN", false, true);
					pega.setViaPropRef(".pyLockParent", pRef_8, myStepPage, lockParent, "sTN", false, true);
					// The flag is true only when the parameter is non-empty and not "false" in any
					// case: "" gives false, "FALSE" gives false, and "true" or "yes" give true.
					pega.setViaPropRef(".pyReleaseLockManually", pRef_9, myStepPage, !((Boolean) pega.resolveMethodCall("equals--(String,String)", "equals" ,"Pega-RULES" ,"String" , new Object[]{tools.getParamValue("releaseLockManually"), ""})) && !((Boolean) pega.resolveMethodCall("equalsIgnoreCase--(String,String)", "equalsIgnoreCase" ,"Pega-RULES" ,"String" , new Object[]{tools.getParamValue("releaseLockManually"), "false"})), "sSN", false, true);
				}

			} finally {
				// As in step 1, forward chaining always runs and the frame is always unwound.
				try{
					
							infEngine.forwardChain(tools);
							
				}
				finally {				
				pega.unwind(methodFrame, true);
				}
				}

		} catch (ActivityTerminateException ate) {
			throw ate;
		} catch (PRAppRuntimeException arte) {
			throw arte;
		} catch (RuntimeException re) {
			FUAUtil.activityStepStatusUpdateForException(pega, re);
			pega.activityStepExceptionHandler(re, snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum);
			throw re;
		} finally {
			// The step number is set back to "2" so the epilog reports this step.
			pz_CurrentStepNum = "2";
			pega.activityStepEpilog(snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Property-Set", pz_AttemptedStep);
		}
		return pz_StepStat;
	}

	/**
	 * Both methods return data from the shared static traceInfo.
	 */
	public RuleTraceInfo getTraceInfoForUnqualifiedVersion() {return traceInfo;}
	public static String[] getRuleSetForUnqualifiedVersion() {return new String[] { traceInfo.getRuleSetName(), traceInfo.getRuleSetVersion() };}

	/**
	 * "" lets the next step run; the steps set it to "***" to skip the steps that remain.
	 */
	public String nextBlock = "";

	boolean pz_Status = true;
	boolean pz_methodStatusUpdated = false;
	private boolean debugIsOn = false;
	private int forEachCounter = 0;
	private int pz_forEachSkipClass = 0;
	private InfEngUtils infEngine = null;
	ClipboardProperty nextProperty = null;
	String pz_CurrentRuleKey = "";
	String pz_CurrentCircumstance = "";
	String pz_CurrentStepNum = "";
	ActivityTraceInfo pz_CurrentTraceInfo = null;
	String pz_thisPageClass = "";
	Dictionary pz_Dictionary = null;
	private final static boolean isAllowedInWeb = true;
	String statusReturnedFromNestedLoop = "";

	/**
	 * Resets the control and bookkeeping fields to the values they had at construction;
	 * cleanForReuse calls it.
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
	 * These carry step 1's results to step 2; initializeUserLocalVariables clears them to "".
	 */
	public String lockingMode = "";
	public String lockParent = "";

	public void initializeUserLocalVariables() {
		lockingMode = "";
		lockParent = "";
	}

	/**
	 * Returns null when local variable collection is off; otherwise a null field is recorded as a
	 * marker string, so the map never holds null values.
	 */
	public StringMap snapshotLocalVariables() {
		if(!pega.isLocalVariableCollectionEnabled()){
			return null;
		}

		StringMap smRetVal = new HashStringMap();
		smRetVal.putString("lockingMode", lockingMode == null ? "#pz#null-value#" : lockingMode.toString());
		smRetVal.putString("lockParent", lockParent == null ? "#pz#null-value#" : lockParent.toString());
		return smRetVal;
	}

	// Local variable initialization and Clean for Reuse
	public void cleanForReuse(PegaAPI paramPegaAPI) {
		// tools and pega hold the same object, so calls made through either one reach the same
		// API.
		tools = paramPegaAPI;
		pega = paramPegaAPI;
		initializeStandardLocalVariables();
		initializeUserLocalVariables();

		// infEngine stays null when no API is given; both steps call forwardChain on it.
		infEngine = pega == null ? null : pega.getInfEngUtils();
	}

	/**
	 * Links the call lazily: slot 0 holds either the call site or the LinkageError from the first
	 * attempt, and a cached error is rethrown on every later call without trying again.
	 */
	private static StringMap callPxGetTopLevelCoverKeyAndClass(String param0, String param1) {
		LinkageCell cell = LinkageCell.cells.get(0);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(0, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "pxGetTopLevelCoverKeyAndClass", coverLookupType(), "pega_processengine_workutilities", "pxGetTopLevelCoverKeyAndClass--(String,String)"), null);
			} catch (LinkageError linkageError) {
				cell = LinkageCell.keep(0, null, linkageError);
			}
		}
		try {
			// invokeExact needs the exact (String,String)StringMap type, which site() checks
			// against coverLookupType when it links; any throwable is rethrown unchanged through
			// pass.
			return (StringMap)(((CallSite)cell.get()).getTarget().invokeExact(param0, param1));
		} catch (Throwable throwable) {
			throw LinkageCell.pass(throwable);
		}
	}
	/**
	 * Holds either a value or a linkage error and never changes once made; slot 0 of cells holds
	 * the call site and slot 1 holds the bootstrap handle.
	 */
	private static final class LinkageCell {
		final static AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(2);
		final Object value;
		final LinkageError error;
		LinkageCell(Object object, LinkageError linkageError) {
			value = object;
			error = linkageError;
		}
		Object get() {
			if (error != null)
				throw error;
			return value;
		}
		/**
		 * compareAndSet stores a cell only into an empty slot, so when threads race, each caller
		 * gets back the cell that was stored first.
		 */
		static LinkageCell keep(int pos, Object object, LinkageError linkageError) {
			cells.compareAndSet(pos, null, new LinkageCell(object, linkageError));
			return cells.get(pos);
		}
		/**
		 * args are the lookup, the name, the expected type and any extra values; args[2] is the
		 * type the call site's target must have. Errors pass through unchanged, and any other
		 * throwable becomes a BootstrapMethodError.
		 */
		static Object site(MethodHandle handle, Object... args) {
			Object callSite;
			try {
				callSite = handle.invokeWithArguments(args);
				if (!(callSite instanceof CallSite))
					throw new ClassCastException();
				if (!((CallSite)callSite).getTarget().type().equals(args[2]))
					throw new WrongMethodTypeException();
				return callSite;
			} catch (Error e){
				throw e;
			} catch (Throwable throwable){
				throw new BootstrapMethodError(throwable);
			}
		}
		/**
		 * The handle must take at least two parameters and take a Lookup first; its result is
		 * converted to the class in args[2] through an identity handle.
		 */
		static Object constant(MethodHandle handle, Object... args){
			try {
				if (handle.type().parameterCount() < 2 || handle.type().parameterType(0) != MethodHandles.Lookup.class)
					throw new BootstrapMethodError();
				return MethodHandles.identity((Class<?>) args[2]).invoke(handle.invokeWithArguments(args));
			} catch (Error e){
				throw e;
			} catch (Throwable throwable){
				throw new BootstrapMethodError(throwable);
			}
		}
		/**
		 * A LinkageError cause is returned as it is; otherwise the exception type is mapped to a
		 * matching error, IncompatibleClassChangeError by default, with the original cause or the
		 * exception itself attached.
		 */
		static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
			if (reflectiveOperationException.getCause() instanceof LinkageError)
				return (LinkageError)reflectiveOperationException.getCause();
			LinkageError err = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
			if (reflectiveOperationException instanceof IllegalAccessException)
				err = new IllegalAccessError(reflectiveOperationException.getMessage());
			if (reflectiveOperationException instanceof NoSuchMethodException)
				err = new NoSuchMethodError(reflectiveOperationException.getMessage());
			if (reflectiveOperationException instanceof NoSuchFieldException)
				err = new NoSuchFieldError(reflectiveOperationException.getMessage());
			err.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
			return err;
		}
		/**
		 * Rethrows t unchanged, checked or not, because the cast to T is erased; it never returns,
		 * and the return type lets callers write throw.
		 */
		@SuppressWarnings ("unchecked") static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
			throw (T)t;
		}
	}
	/**
	 * Looks up the static linkFunction bootstrap once; reflective failures are turned into a
	 * LinkageError and cached in slot 1 the same way.
	 */
	private static MethodHandle bootstrapHandle() {
		LinkageCell cell = LinkageCell.cells.get(1);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(1, MethodHandles.lookup().findStatic(IdyLibraryCallLinkageHandler.class, "linkFunction", linkageBootstrapType()), null);
			} catch (ReflectiveOperationException reflectiveOperationException) {
				cell = LinkageCell.keep(1, null, LinkageCell.failure(reflectiveOperationException));
			} catch (LinkageError linkageError) {
				cell = LinkageCell.keep(1, null, linkageError);
			}
		}
		return (MethodHandle)cell.get();
	}
	/**
	 * Bootstrap shape (Lookup, String, MethodType, Object[]) returning CallSite.
	 */
	private static MethodType linkageBootstrapType() {
		Class<?>[] classes = new Class<?>[4];
		classes[0] = MethodHandles.Lookup.class;
		classes[1] = String.class;
		classes[2] = MethodType.class;
		classes[3] = Object[].class;
		return MethodType.methodType(CallSite.class, classes);
	}
	/**
	 * The call site type (String,String)StringMap that callPxGetTopLevelCoverKeyAndClass invokes
	 * exactly.
	 */
	private static MethodType coverLookupType() {
		Class<?>[] classes = new Class<?>[2];
		classes[0] = String.class;
		classes[1] = String.class;
		return MethodType.methodType(StringMap.class, classes);
	}

	/**
	 * Each array names one property in its third slot; step 2 passes pRef_7, pRef_8 and pRef_9 to
	 * setViaPropRef.
	 */
	public static final String[] pRef_8 = new String[]{"","","pyLockParent","" };
	public static final String[] pRef_7 = new String[]{"","","pyLockingMode","" };
	public static final String[] pRef_9 = new String[]{"","","pyReleaseLockManually","" };
	public static final String[] pRef_4 = new String[]{"","","pyCaseUpdateInfo","","pyLockingMode","" };
	private static final PropertyQuery caseUpdateInfoPropertyQuery = FUAUtil.createQueryBuilder().page("pyCaseUpdateInfo").buildPropertyQuery();
	/**
	 * Built once and resolved against the step page by step 1's precondition to read
	 * pyCaseUpdateInfo.pyLockingMode.
	 */
	private static final ScalarValueQuery lockingModeScalarQuery = FUAUtil.createQueryBuilder().page("pyCaseUpdateInfo").scalarProperty("pyLockingMode").buildScalarValueQuery();

	/**
	 * Shared static trace data that perform uses and that the unqualified-version methods return.
	 */
	private static final ActivityTraceInfo traceInfo = new ActivityTraceInfo("RULE-OBJ-ACTIVITY WORK- PZGETLOCKINGMODE #20190813T075821.224 GMT", "Work- pzGetLockingMode", "Pega-ProCom", "08-04-01", false, false, "", "ACTIVITY", "20190813T075821.224 GMT", "Rule-Obj-Activity");
}
