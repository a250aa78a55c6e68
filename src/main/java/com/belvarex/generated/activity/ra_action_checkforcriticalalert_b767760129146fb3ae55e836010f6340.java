/*
 * Runs a two-step activity against the clipboard page named alertPage. Step 1 evaluates a decision
 * rule through a lazily bound method-handle call site and stores its string answer in Result. Step
 * 2 calls another activity only when that answer equals "true", ignoring case. perform drives both
 * steps through the shared nextBlock field: step 1 sets it to "***" on any other answer, and that
 * makes the step-2 guard fail. Each step pushes and pops a stack frame, runs forward chaining and
 * reports to tracing hooks with a snapshot of local variables. Instances are reusable, because
 * cleanForReuse rebinds the API and resets every per-run field.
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
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.runtime.WebAllowable;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandles;

@SuppressWarnings("unused")
public class ra_action_checkforcriticalalert_b767760129146fb3ae55e836010f6340 extends AbstractActivity implements Activity, FUAReusable, FUASupport, WebAllowable, ITracerMetaData
{
	private static final LogHelper oLog = new LogHelper("Rule_Obj_Activity.checkForCriticalAlert.PegaAES_Data_Alert.Action");

	public ra_action_checkforcriticalalert_b767760129146fb3ae55e836010f6340(PegaAPI pApi)
	{
		// Both a new instance and a recycled one start from the same state, because each is set up
		// through cleanForReuse.
		cleanForReuse(pApi);
	}


	// **************************
	// * Activity : checkForCriticalAlert *
	// **************************
	public void perform() {
	try	{
		pz_CurrentRuleKey = "RULE-OBJ-ACTIVITY PEGAAES-DATA-ALERT CHECKFORCRITICALALERT #20210617T022450.228 GMT";
		pz_CurrentCircumstance = "0";
		pz_CurrentTraceInfo = oTraceInfo_0;
		// When the prolog returns false, the whole body is skipped and only the epilog in the
		// outer finally runs.
		if (pega.activityProlog(snapshotLocalVariables(), pz_CurrentTraceInfo)) {

		ClipboardPage pyPrimaryPage = null;

		pz_Dictionary = tools.getThread().getDictionary();

		pz_Status = true;

		// Code for step: 1
		if ( nextBlock.equals("") || nextBlock.equals("check")) {
			// Step 1 runs on a fresh start, when nextBlock is empty, or when resumed at the
			// "check" label. Clearing nextBlock here means step 2 sees an empty value unless step
			// 1 sets it again.
			nextBlock = "";
			pz_methodStatusUpdated = false;
			pz_CurrentStepNum = "1";
			if ( oLog.isDebugEnabled() ){
				oLog.debug("Running step 1_circum0");
			}
			tools.getStepPage();


			String step1PageName = "alertPage";

			pyPrimaryPage = tools.findPage(step1PageName,true);




			PRStackFrame currentFrame = pega.pushStackFrame(null, pyPrimaryPage, false, false, PRStackFrame.Type.ACTIVITY_STEP, "RULE-OBJ-ACTIVITY PEGAAES-DATA-ALERT CHECKFORCRITICALALERT #20210617T022450.228 GMT Step: 1 Circum: 0");
			try {
				pz_Status = step1_circum0();
			} finally {
				pega.popStackFrame(currentFrame, false);
				// This is set in a finally block, so a step that throws still counts as having
				// updated its status, and the PRRuntimeException handler below then leaves
				// .pxMethodStatus alone.
				pz_methodStatusUpdated = true;
			}
		}
		// Code for step: 2
		pz_Status = true;
		// pz_Status was just reset to true, so step 1's false result does not stop step 2;
		// nextBlock does. Example: if Result is "TRUE", nextBlock stays "" and step 2 runs; if
		// Result is "false", nextBlock becomes "***" and step 2 is skipped.
		if ( nextBlock.equals("") ) {
			pz_methodStatusUpdated = false;
			pz_CurrentStepNum = "2";
			if ( oLog.isDebugEnabled() ){
				oLog.debug("Running step 2_circum0");
			}
			tools.getStepPage();


			String step2PageName = "alertPage";

			pyPrimaryPage = tools.findPage(step2PageName,true);




			PRStackFrame currentFrame = pega.pushStackFrame(null, pyPrimaryPage, false, false, PRStackFrame.Type.ACTIVITY_STEP, "RULE-OBJ-ACTIVITY PEGAAES-DATA-ALERT CHECKFORCRITICALALERT #20210617T022450.228 GMT Step: 2 Circum: 0");
			try {
				pz_Status = step2_circum0();
			} finally {
				pega.popStackFrame(currentFrame, false);
				pz_methodStatusUpdated = true;
			}
		}
		}
	} catch ( ActivityTerminateException atExc ) {
		// Terminations and application exceptions are caught first, so they propagate unchanged
		// without the status write or the step exception handler.
		throw atExc;
	} catch ( PRAppRuntimeException arExc ) {
		throw arExc;
	} catch ( PRRuntimeException prExc ) {
		// The exception text is recorded only when the failure happened outside a step's finally
		// block, for example in the prolog or in findPage.
		if (! pz_methodStatusUpdated) {
			pega.setThreadPropertyValue(".pxMethodStatus", prExc.toString());
		}
		pega.activityStepExceptionHandler(prExc, snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum);
		throw prExc;
	} catch ( RuntimeException  re ) {
		// Other runtime exceptions always overwrite .pxMethodStatus, whatever the flag says.
		pega.setThreadPropertyValue(".pxMethodStatus", re.toString());
		pega.activityStepExceptionHandler(re, snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum);
		throw re;
	} finally {
		// The epilog runs on every exit path, including a skipped body and every rethrow above.
		pega.activityEpilog(snapshotLocalVariables(), pz_CurrentTraceInfo);
		}
  	} // perform method
  
		public void fuaInit() {
		}
		public void fuaDestroy() {
		}
		public boolean isAllowedInWeb() { return isAllowedInWeb; }

		private static final String[] oDependencies = {
		    "Rule-Obj-Activity:CHECKFORCRITICALALERT"
		};
		public String[] getUsedRules() { return oDependencies; }
		private static final DependentRuleInfo[] oDependentRuleInfos = {
				new DependentRuleInfo("CHECKFORCRITICALALERT", "Rule-Obj-Activity", "PEGAAES-DATA-ALERT", false, "", "PegaAES", "09-01-01", "RULE-OBJ-ACTIVITY PEGAAES-DATA-ALERT CHECKFORCRITICALALERT #20210617T022450.228 GMT", "!CHECKFORCRITICALALERT", 
					   true, false, "ABSOLUTE_ULTIMATE_STEP_PAGE", 507468633
)
};
		public DependentRuleInfo[] getDependentRuleInfos() { return oDependentRuleInfos; }

		public static String getFUAContentHash() { return "96dce8a20742fb1feab117840f4a27fd"; }
		public String getDefinitionAppliesToClass() { return "PegaAES-Data-Alert"; }
		public String getAspect() { return "Action"; }

// All steps 

		public boolean step1_circum0()
		{
			// This local shadows the field; perform assigns this method's return value to the
			// field.
			boolean pz_Status = true;
			tools.getStepPage();
			// This stays true unless the transition fails. The pre-transition check at the end
			// receives it.
			boolean pega_fua_check_message = true;
			boolean pega_fua_step_defined = false;

			pega.activityStepProlog(snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Property-Map-DecisionTree");
			try
			{
				try
				{
					PRStackFrame currentFrame = pega.pushStackFrame("Property-Map-DecisionTree", null, false, true);
					pega_fua_step_defined = true;
					try
					{
						ClipboardPage pega_tmp_clipboard_page_obj_0 = tools.getStepPage();
						// With no usable step page, or one whose class name is empty, the rule is
						// evaluated against a new, empty page of class PegaAES-Data-Alert.
						if (pega_tmp_clipboard_page_obj_0 == null || pega_tmp_clipboard_page_obj_0.getClassName().length() == 0)
						{
							pega_tmp_clipboard_page_obj_0 = tools.getThread().createPage("PegaAES-Data-Alert", "");
						}
						// The answer goes into the Result field, which the transition condition
						// reads and snapshotLocalVariables reports.
						Result = callObtainValue(tools, pega_tmp_clipboard_page_obj_0, "IsACriticalAlert", "", true);

					}
					finally
					{
						try
						{
							// Forward chaining runs even if the rule call throws. unwind sits in
							// an inner finally so the frame is removed even if chaining itself
							// throws.
							infEngine.forwardChain(tools);
						}
						finally
						{
							pega.unwind(currentFrame, true);
						}
					}
				}
				catch (ActivityTerminateException atExc)
				{
					throw atExc;
				}
				catch (PRAppRuntimeException arTerm)
				{
					throw arTerm;
				}
				catch (RuntimeException re)
				{
					// Before propagating, any other runtime exception updates the step status and
					// passes through the step handler. The transition checks below are then never
					// reached.
					FUAUtil.activityStepStatusUpdateForException(pega, re);
					pega.activityStepExceptionHandler(re, snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum);
					throw re;
				}

				// TRANSITION CONDITIONS

				PRStackFrame transitionFrame = pega.pushStackFrame(null, false, true, PRStackFrame.Type.TRANSITIONS);
				try
				{
					// The expression text given to the prolog and epilog is only a trace label;
					// the test itself is the resolveMethodCall below.
					pega.activityStepWhenExpressionProlog(pz_CurrentTraceInfo, "@equalsIgnoreCase(local.Result, \"true\")");
					try
					{
						boolean pega_fua_when_result = true;
						pega_fua_when_result = (Boolean)pega.resolveMethodCall("equalsIgnoreCase--(String,String)", "equalsIgnoreCase", null, null, new Object[] { Result,"true" } );
						pega.activityStepWhenExpressionEpilog(pz_CurrentTraceInfo, "@equalsIgnoreCase(local.Result, \"true\")", pega_fua_when_result);
						if (pega_fua_when_result)
						{
						}
						else
						{
							// "***" matches neither guard in perform, so step 2 is skipped. The
							// return still passes through both finally blocks, running the
							// pre-transition check and the step epilog.
							nextBlock = "***";
							tools.getStepStatus().set(-1, "checkForCriticalAlert - Transition", null);
							pega_fua_check_message = false;
							return false;

						}
					}
					catch (RuntimeException anyException)
					{
						oLog.error("Exception caught while evaluating when", anyException);
						// Any runtime exception during evaluation, including one from the tracing
						// epilog, is rethrown as an indeterminate condition whose message starts
						// with the expression.
						throw new IndeterminateConditionalException("@equalsIgnoreCase(local.Result, \"true\") " + anyException.getMessage(), anyException);
					}
				}
				finally
				{
					FUAUtil.activityPreTranIndeterminateConditionalCheck(pega, pega_fua_check_message, transitionFrame);
				}

			}
			finally
			{
				// pega_fua_step_defined is false only if pushStackFrame threw, which tells the
				// epilog that no step frame exists.
				pega.activityStepEpilog(snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Property-Map-DecisionTree", pega_fua_step_defined);
			}
			return pz_Status;

		}
		public boolean step2_circum0()
		{
			boolean pz_Status = true;
			// The step page is read before this step's frame is pushed, so later lookups cannot
			// change which page the called activity receives.
			ClipboardPage myStepPage = tools.getStepPage();
			boolean pega_fua_step_defined = false;

			pega.activityStepProlog(snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "call createCriticalEventForAlerts");
			try
			{
				PRStackFrame currentFrame = pega.pushStackFrame("call createCriticalEventForAlerts", null, false, true);
				pega_fua_step_defined = true;
				try
				{
					ClipboardPage pCallerPage = myStepPage;

					// With no step page, the page named alertPage is used as the caller page.
					if (pCallerPage == null)
					{
						pCallerPage = tools.findPage("alertPage", true);
						if ( pCallerPage == null )
						{
							pCallerPage = tools.findPage("alertPage", false);
							pCallerPage.putString("pxObjClass","PegaAES-Data-Alert");
						}
					}
					ParameterPage paramPage = new ParameterPage();
					// The called activity receives two parameters: alertPage with mode '*', and
					// pyTempPlaceHolder with mode 'T'.
					paramPage.putParamValue("alertPage", '*', "alertPage");
					paramPage.putParamValue("pyTempPlaceHolder", 'T', "TempPlaceHolder");
					pega.invokeActivity(pCallerPage, paramPage, "createCriticalEventForAlerts", "PegaAES-Data-Alert", "") ;

				}
				finally
				{
					try
					{
						infEngine.forwardChain(tools);
					}
					finally
					{
						pega.unwind(currentFrame, true);
					}
				}
			}
			catch (ActivityTerminateException atExc)
			{
				// Unlike step 1, this step has no transition conditions, so it returns true unless
				// an exception propagates.
				throw atExc;
			}
			catch (PRAppRuntimeException arTerm)
			{
				throw arTerm;
			}
			catch (RuntimeException re)
			{
				FUAUtil.activityStepStatusUpdateForException(pega, re);
				pega.activityStepExceptionHandler(re, snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum);
				throw re;
			}
			finally
			{
				pega.activityStepEpilog(snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "call createCriticalEventForAlerts", pega_fua_step_defined);
			}
			return pz_Status;

		}

	public RuleTraceInfo getTraceInfoForUnqualifiedVersion() {return oTraceInfo_0;}

	/**
	 * Returns a two-element array holding the rule set name and its version, both read from the
	 * static trace info.
	 */
	public static String[] getRuleSetForUnqualifiedVersion() { return new String[] {oTraceInfo_0.getRuleSetName(), oTraceInfo_0.getRuleSetVersion()}; }

	/**
	 * perform reads and writes this field to decide which steps run. It is public, so outside code
	 * can set it to resume at the "check" label.
	 */
	public String nextBlock = "";
	boolean pz_Status = true;
	boolean pz_methodStatusUpdated = false;
	// Declarations for ForEach statements:
	private boolean debugIsOn = false;
	private int forEachCounter = 0;
	private int pz_forEachSkipClass = 0;

	// Inference engine parameter
	private InfEngUtils infEngine = null;

	ClipboardProperty nextProperty = null;
	// Trace info
	String pz_CurrentRuleKey = "";
	String pz_CurrentCircumstance = "";
	String pz_CurrentStepNum = "";
	ActivityTraceInfo pz_CurrentTraceInfo = null;
	String pz_thisPageClass = "";
	Dictionary pz_Dictionary = null;

	// Web allow
	private static final boolean isAllowedInWeb = true;

	// Control item
	String statusReturnedFromNestedLoop = "";
	
	public void initializeStandardLocalVariables() {
		// Every per-run field is reset here, so a reused instance carries no step number, trace
		// info or flow label from its previous run.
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

	public String Result = "";
	public void initializeUserLocalVariables() {
		Result = "";
	}
	public StringMap snapshotLocalVariables() {
		// Returns null when collection is disabled, and callers hand that straight to the tracing
		// hooks.
		if (!pega.isLocalVariableCollectionEnabled())
		{
			return null;
		}

		StringMap smRetVal = new HashStringMap();
		// A null Result is recorded as the "#pz#null-value#" marker, so it stays distinct from an
		// empty string.
		smRetVal.putString("Result", (null == Result ? "#pz#null-value#" : Result.toString()));
		return smRetVal;
	}

	public void cleanForReuse(PegaAPI pApi) {
		tools=pApi; pega = pApi;
		initializeStandardLocalVariables();
		initializeUserLocalVariables();
		// This has to come after the reset, which sets infEngine to null. Reversing the order
		// would leave the engine unset and break forward chaining in both steps.
		infEngine = (null == pega) ? null : pega.getInfEngUtils();
	}





	/**
	 * Cell 0 caches the linked call site. The first call builds it through the bootstrap handle
	 * from linkHandle, passing the name, the exact method type and two extra string arguments.
	 * Later calls reuse the site, or rethrow a cached linkage failure.
	 */
	private static String callObtainValue (PublicAPI pub,ClipboardPage pg,String prcon,String propname,boolean useprop) {
		Linkage lk = Linkage.cells.get(0); if (lk == null) {
		      try {
		        lk = Linkage.keep (0, Linkage.site (linkHandle (),MethodHandles.lookup (),"ObtainValue",obtainValueType (),"pega_rules_decisiontree","ObtainValue--(Activity,Page,String,String,boolean)"),null);
		} catch (java.lang.LinkageError err) {
		        // A linkage failure is stored too, so every later call fails the same way without
		        // trying to link again.
		        lk = Linkage.keep (0,null,err);
		}}
		try {
		  // invokeExact needs the static argument and return types to match obtainValueType
		  // exactly. Changing a parameter type or dropping the String cast would fail at call
		  // time.
		  return (String)
		    ((CallSite)lk.get ()).getTarget ().invokeExact (pub,pg,prcon,propname,useprop);
		      } catch (java.lang.Throwable ex0) {
		        // pass rethrows the original throwable unwrapped; the throw keyword only satisfies
		        // the compiler.
		        throw Linkage.pass (ex0);
		      }}
	private static java.lang.invoke.MethodHandle linkHandle () {
		// Cell 1 caches the bootstrap method handle, looked up once as a static method with the
		// signature from linkFunctionType.
		Linkage lk = Linkage.cells.get(1); if (lk == null) {
		      try {
		        lk = Linkage.keep (1,java.lang.invoke.MethodHandles.lookup ().findStatic (
		            com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler.class,"linkFunction",linkFunctionType ()),null);
		      } catch (java.lang.ReflectiveOperationException ex0) {
		        // Reflective lookup failures become LinkageErrors through failure, so cells only
		        // ever store LinkageError.
		        lk = Linkage.keep (1,null,Linkage.failure (ex0));
		      } catch (java.lang.LinkageError err) {
		        lk = Linkage.keep (1,null,err);
		}}
		return (java.lang.invoke.MethodHandle)lk.get ();
	}
	private static java.lang.invoke.MethodType linkFunctionType () {
		// This is the bootstrap signature: lookup, name, method type and extra arguments,
		// returning a CallSite.
		return java.lang.invoke.MethodType.methodType (java.lang.invoke.CallSite.class,new java.lang.Class[] {
		          java.lang.invoke.MethodHandles.Lookup.class,
		          java.lang.String.class,
		          java.lang.invoke.MethodType.class,
		          java.lang.Object[].class});
	}
	private static java.lang.invoke.MethodType obtainValueType () {
		// It must match the parameter and return types of callObtainValue exactly, because
		// invokeExact and the type check in site both compare against it.
		return java.lang.invoke.MethodType.methodType (java.lang.String.class,new java.lang.Class[] {
		          com.lanritec.belvarex.pub.runtime.PublicAPI.class,
		          com.lanritec.belvarex.pub.clipboard.ClipboardPage.class,
		          java.lang.String.class,
		          java.lang.String.class,
		          boolean.class});
	}

	private static final ActivityTraceInfo oTraceInfo_0 = new ActivityTraceInfo("RULE-OBJ-ACTIVITY PEGAAES-DATA-ALERT CHECKFORCRITICALALERT #20210617T022450.228 GMT", "PegaAES-Data-Alert checkForCriticalAlert", "PegaAES", "09-01-01", false, false, "", "ACTIVITY", "20210617T022450.228 GMT", "Rule-Obj-Activity");

	/**
	 * Holds a linked value or a linkage error. cells has two slots: 0 for the call site, 1 for the
	 * bootstrap handle.
	 */
	private final static class Linkage {
  		final Object value; final java.lang.LinkageError error;
  		Linkage (Object ob,java.lang.LinkageError err) {value = ob;error = err;}
  		final static java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells =
    		new java.util.concurrent.atomic.AtomicReferenceArray<Linkage> (2);

  		static Linkage keep (int index,Object ob,java.lang.LinkageError err) {
    		// compareAndSet keeps the first store. A thread that loses a race reads the winner's
    		// entry, so all threads share one call site or one cached error.
    		cells.compareAndSet (index,null,new Linkage (ob,err)); return cells.get (index);
  		}

		/**
		 * A stored error is rethrown on each call, so a failed link is never retried.
		 */
		Object get () {if (error != null) {throw error;} return value;}

  		static Object site (java.lang.invoke.MethodHandle bh,Object... args) {
    		try {Object ob = bh.invokeWithArguments (args);
        		if (!(ob instanceof java.lang.invoke.CallSite)) {throw new ClassCastException();}
        		// args[2] is the expected method type. A site whose target type differs is
        		// rejected with WrongMethodTypeException, which the catch below wraps.
        		if (!(((java.lang.invoke.CallSite)ob).getTarget ().type ().equals (args[2]))) {
          			throw new java.lang.invoke.WrongMethodTypeException ();
        		} return ob;
    		} catch (java.lang.Error err) {throw err;} catch (java.lang.Throwable ex) {
      	throw new java.lang.BootstrapMethodError (ex);}
		}

  		static Object constant (java.lang.invoke.MethodHandle bh,Object... args) {
    		// The bootstrap handle must take at least two parameters with a Lookup first. Its
    		// result is passed through an identity handle for the class in args[2], which casts it
    		// to that type.
    		try {if (bh.type ().parameterCount () < 2 || bh.type ().parameterType (0) != java.lang.invoke.MethodHandles.Lookup.class) {
        		throw new java.lang.BootstrapMethodError ();
        	} return java.lang.invoke.MethodHandles.identity ((Class<?>)args[2]).invoke (bh.invokeWithArguments (args));
    		} catch (java.lang.Error err) {throw err;} catch (java.lang.Throwable ex) {
      	throw new java.lang.BootstrapMethodError (ex);}
  		}

  		static java.lang.LinkageError failure (java.lang.ReflectiveOperationException ex) {
    		// A LinkageError cause is returned as is. Otherwise the error type follows the
    		// exception type. Example: a NoSuchMethodException with no cause becomes a
    		// NoSuchMethodError with the same message, and that exception is its cause.
    		if (ex.getCause () instanceof java.lang.LinkageError) {
      			return (java.lang.LinkageError)ex.getCause ();
    		} java.lang.LinkageError err = new java.lang.IncompatibleClassChangeError (ex.getMessage ());
    		if (ex instanceof java.lang.IllegalAccessException) {
      			err = new java.lang.IllegalAccessError (ex.getMessage ());
    		} if (ex instanceof java.lang.NoSuchMethodException) {
    	err = new java.lang.NoSuchMethodError (ex.getMessage ());}
    		if (ex instanceof java.lang.NoSuchFieldException) {
      			err = new java.lang.NoSuchFieldError (ex.getMessage ());
    		} err.initCause (ex.getCause () == null ? ex : ex.getCause ());
    	return err;
  		}

  		@SuppressWarnings ("unchecked")
  		static <T extends java.lang.Throwable>
    		java.lang.RuntimeException pass (java.lang.Throwable input) throws T {throw (T)input;}
	}}
