/*
 * Starts a named flow held on a work page: invoke unpacks a three-element argument array and calls
 * the static starter, which gets the thread's PublicAPI, checks that the flow entry, its flow type
 * and its interest page exist, then runs the flow rule through the API and writes an outcome code
 * to pyStatus on the parameter page. Each failure path adds a message to the work page, sets a
 * status and returns without throwing, except activity-terminate and connector exceptions, which
 * propagate. Status codes, interest-page lookup and stack-trace text come from library functions
 * bound lazily through invokedynamic linkage, each cached in its own cell of a shared atomic
 * array.
 */
package com.belvarex.generated;

import com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class StartFlow_080401__6867397908777742199 extends com.belvarex.generated.pega_procom_flow implements com.lanritec.belvarex.pub.runtime.Function {
	public StartFlow_080401__6867397908777742199() {
	}

	/**
	 * Expects the flow name in in[0], the work page in in[1] and the parameter page in in[2]; a
	 * shorter array throws ArrayIndexOutOfBoundsException and wrong types throw
	 * ClassCastException. Results go only to the parameter page, so null is always returned.
	 */
	public Object invoke(Object[] in)
			throws Exception {
		StartFlow08_04_01((java.lang.String)in[0],(com.lanritec.belvarex.pub.clipboard.ClipboardPage)in[1],(com.lanritec.belvarex.pub.runtime.ParameterPage)in[2]);
		return null;
	}

	/**
	 * Used to start a flow with name, paramPage and work Page.
	 */
	public static final void StartFlow08_04_01 (java.lang.String strFlowName, com.lanritec.belvarex.pub.clipboard.ClipboardPage workPage, com.lanritec.belvarex.pub.runtime.ParameterPage paramPage)
	{
		com.lanritec.belvarex.pub.runtime.PublicAPI tools = null;
		// With no thread context there is no API, and the final else branch logs and sets a status
		// instead of throwing.
		com.lanritec.belvarex.pub.context.PRThread thisThread = com.lanritec.belvarex.pub.context.ThreadContainer.get();
		if (thisThread != null)
		{
			tools = thisThread.getPublicAPI();
		}
		if (tools != null)
		{
			//
			// Make sure the name parameter has been passed in and find the flow
			// page within the work object by that name.
			//
			if (!strFlowName.equals(""))
			{
				//
				// Checking if the flow was actually contained by the passed work
				// object.
				//
				com.lanritec.belvarex.pub.clipboard.ClipboardProperty currentFlowRef = workPage.getIfPresent(new StringBuilder().append(".pxFlow(").append(strFlowName).append(")").toString());
				// getIfPresent yields null rather than creating the entry, so for a name such as
				// Approve, a work page without .pxFlow(Approve) ends the start here.
				if (currentFlowRef == null)
				{
					workPage.addMessage(new StringBuilder().append("Flow_NotPresent\t").append(strFlowName).toString());
					paramPage.putString("pyStatus", statusFailFlowNotPresentInWorkObject());
					return;
				}
				//
				// Make sure it contains a flow type
				//
				com.lanritec.belvarex.pub.clipboard.ClipboardPage currentFlow = currentFlowRef.getPageValue();
				String flowType = currentFlow.getString(".pyFlowType");
				// The flow type is one of the rule lookup keys built below and is also compared in
				// Run Rule mode, so an empty value stops the start.
				if (flowType.length() == 0)
				{
					workPage.addMessage(new StringBuilder().append("Flow_FlowTypeNotPresent\t").append(strFlowName).toString());
					paramPage.putString("pyStatus", statusFailFlowTypeNotPresent());
					return;
				}
				//
				// Make sure it has a property designating the page upon which
				// the flow operates by default, and that the page which it
				// is set to be is present.
				//
				com.lanritec.belvarex.pub.clipboard.ClipboardPage interestPage = getInterestPage(tools, workPage, currentFlow);
				// When the lookup returns null, the message names the handle if
				// .pyFlowInterestPageHandle is non-empty and otherwise the page name; both are
				// added with the pyMessageLabel argument.
				if (interestPage == null)
				{
					String intPageName = currentFlow.getString(".pyFlowInterestPage");
					String intPageHandle = currentFlow.getString(".pyFlowInterestPageHandle");
					if (intPageHandle.length() == 0)
					{
						workPage.addMessage(new StringBuilder().append("ProblemFlow_InterestPageNotFound\t").append(intPageName).toString(), "pyMessageLabel");
					}
					else
					{
						workPage.addMessage(new StringBuilder().append("ProblemFlow_InterestPageHandleNotFound\t").append(intPageHandle).toString(), "pyMessageLabel");
					}
					paramPage.putString("pyStatus", statusFailFlowInterestPageNotFound());
					return;
				}
				//
				// The flow rule is looked up in the class of the interest page
				//
				String flowClass = interestPage.getClassName();
				//
				// Pass the flow name and the name of the work page on the parameter page,
				// then build the keys used to look up the flow rule.
				//
				paramPage.putString("flowName", strFlowName);
				// These entries go on the same parameter page that is handed to doActivity, so the
				// started flow can read them.
				paramPage.putString("ReferencePageName", workPage.getName());
				// Keys that find a Rule-Obj-Flow rule by the interest page's class and the flow
				// type; used only when Run Rule mode does not apply.
				com.lanritec.belvarex.pub.util.StringMap params = new com.lanritec.belvarex.pub.util.HashStringMap();
				params.putString("pxObjClass", "Rule-Obj-Flow");
				params.putString("pyClassName", flowClass);
				params.putString("pyFlowType", flowType);
				//
				// Start the flow running. In Run Rule mode, when the rule being run
				// is a flow of the same type, run that rule instead.
				//
				try
				{
					boolean bInRunRuleMode = false;
					com.lanritec.belvarex.pub.clipboard.ClipboardProperty pxInRunRule = workPage.getIfPresent("pxInRunRule");
					// A missing pxInRunRule property counts as false.
					if (pxInRunRule != null && pxInRunRule.toBoolean())
					{
						com.lanritec.belvarex.pub.clipboard.ClipboardPage RunRulePage = tools.findPage("RuleToRun");
						if (RunRulePage != null)
						{
							String runRuleClass = RunRulePage.getString(".pxObjClass");
							// Both the rule class and the flow type must match; otherwise the
							// normal keyed lookup runs even in Run Rule mode.
							if ( runRuleClass.equals("Rule-Obj-Flow") && RunRulePage.getString(".pyFlowType").equals(flowType) )
							{
								bInRunRuleMode = true;
								tools.doActivity(RunRulePage, interestPage, paramPage);
							}
						}
					}
					// Exactly one of the two doActivity calls runs per start.
					if (bInRunRuleMode == false)
						tools.doActivity(params, interestPage, paramPage);
					//
					// If the error messages collection is not clear, the flow
					// failed.
					//
					if (workPage.hasMessages())
					{
						// Any message left on the work page after the run gives the plain failure
						// status instead of success.
						paramPage.putString("pyStatus", statusFail());
					}
					else
					{
						paramPage.putString("pyStatus", statusSuccess());
					}
				}
				//
				// If a terminate exception occurs, just rethrow it.
				//
				catch (com.lanritec.belvarex.pub.runtime.ActivityTerminateException ate)
				{
					// Caught ahead of the Throwable handler so termination is not turned into a
					// failure status.
					throw ate;
				}
				//
				// If the rule was not found, that is denoted separately.
				//
				catch (com.lanritec.belvarex.pub.generator.RuleNotFoundException rnfe)
				{
					// The same exception message goes both to the work page and to pyErrorMessage.
					workPage.addMessage(rnfe.getMessage());
					paramPage.putString("pyErrorMessage", rnfe.getMessage());
					paramPage.putString("pyStackTrace", getStackTraceForRuleNotFound(rnfe));
					paramPage.putString("pyStatus", statusFailFlowNotFound());
				}
				//
				// If the flow attempted to run threw an exception, catch it,
				// generate a useful error message, and set process_engine_status
				// appropriately.
				//
				catch (Throwable t)
				{
					// Starts from the generic exception status; only the security case below
					// replaces it.
					String process_engine_status = statusFailExceptionThrown();
					if (t instanceof com.lanritec.belvarex.pub.PRRuntimeError)
					{
						paramPage.putString("pyErrorMessage", t.getMessage());
					}
					else if (t instanceof com.lanritec.belvarex.pub.PRException)
					{
						paramPage.putString("pyErrorMessage", t.getMessage());
					}
					if (t instanceof com.lanritec.belvarex.pub.services.ConnectorException)
					{
						// A connector failure leaves as a new ConnectorException before any
						// message, stack trace or status is written.
						throw new com.lanritec.belvarex.pub.services.ConnectorException();
					}
					if (t instanceof com.lanritec.belvarex.pub.PRRuntimeException)
					{
						paramPage.putString("pyErrorMessage", t.getMessage());
					}
					else if (t instanceof com.lanritec.belvarex.pub.PRAppRuntimeException)
					{
						paramPage.putString("pyErrorMessage", t.getMessage());
						// A PRAppRuntimeException from one specific rule set with reason -1 is
						// reported with the flow-security status instead.
						if (((com.lanritec.belvarex.pub.PRAppRuntimeException)t).getRuleSetName().equals("Pega-ProcessEngine") && ((com.lanritec.belvarex.pub.PRAppRuntimeException)t).getReason() == -1 )
						{
							process_engine_status = pxStatusFailFlowSecurity();
						}
					}
					else
					{
						paramPage.putString("pyErrorMessage", t.toString());
					}
					// Whatever pyErrorMessage holds after the checks above is copied to the work
					// page.
					workPage.addMessage(paramPage.getString("pyErrorMessage"));
					paramPage.putString("pyStackTrace", getStackTraceForThrown(t));
					paramPage.putString("pyStatus", process_engine_status);
				}
			}
			else
			{
				// With an empty flow name no lookup or run is attempted.
				workPage.addMessage("Flow_MissingFlowName");
				paramPage.putString("pyStatus", statusFailFlowParamNotFound());
			}
		}
		else
		{
			// Only the log entry and the status record this case; the work page gets no message.
			oLog.fatal(" Could not obtain the tools reference");
			paramPage.putString("pyStatus", statusFailNoTools());
		}
	}

	/**
	 * Logs under the parent class rather than this one.
	 */
	private static final com.lanritec.belvarex.priv.LogHelper oLog = new com.lanritec.belvarex.priv.LogHelper(com.belvarex.generated.pega_procom_flow.class);
	/**
	 * Elements 2 and 4 are read by getRuleSetForUnqualifiedVersion; pzGetMetaData hands out this
	 * same array instance.
	 */
	private static final String[] pzMetadataString = {"StartFlow", "RULE-UTILITY-FUNCTION FLOW STARTFLOW--(STRING,CLIPBOARDPAGE,PARAMETERPAGE) #20191011T165837.911 GMT", "08-04-01", "20191011T165837.911 GMT", "Pega-ProCom", "Final"};
	public final String[] pzGetMetaData() {
		return pzMetadataString;
	}

	/**
	 * Builds a new array holding metadata element 4 followed by element 2.
	 */
	public static String[] getRuleSetForUnqualifiedVersion() {
		return new String[]{pzMetadataString[4], pzMetadataString[2]};
	}

	//
	// Library functions are bound lazily through the platform's invokedynamic
	// linkage handler. Each call site is cached in its own cell; a failed link
	// is remembered and rethrown on every later call.
	//
	private static CallSite linkedSite(int cell, String functionName, MethodType type, String library, String signature) {
		// The first call for a cell links and stores either the call site or the LinkageError;
		// later calls reuse it. Cell 1 holds the bootstrap handle, so call sites use cells 0 and 2
		// to 13.
		Linkage linked = Linkage.cells.get(cell);
		if (linked == null) {
			try {
				// If the bootstrap handle itself failed, its stored LinkageError is thrown here
				// and caught below, so the failure is also kept for this cell.
				linked = Linkage.keep(cell, Linkage.site(linkFunctionHandle(), MethodHandles.lookup(), functionName, type, library, signature), null);
			} catch (LinkageError error) {
				// Keeping the error means the link is never retried; get() rethrows the same error
				// on every later call.
				linked = Linkage.keep(cell, null, error);
			}
		}
		return (CallSite) linked.get();
	}

	private static MethodHandle linkFunctionHandle() {
		Linkage linked = Linkage.cells.get(1);
		if (linked == null) {
			try {
				// Looks up IdyLibraryCallLinkageHandler.linkFunction with the bootstrap shape
				// (Lookup, String, MethodType, Object[]) returning CallSite.
				linked = Linkage.keep(1, MethodHandles.lookup().findStatic(IdyLibraryCallLinkageHandler.class, "linkFunction", linkFunctionType()), null);
			} catch (ReflectiveOperationException error) {
				// Reflective failures are converted so the cell holds a LinkageError like every
				// other failed cell.
				linked = Linkage.keep(1, null, Linkage.failure(error));
			} catch (LinkageError error) {
				linked = Linkage.keep(1, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType linkFunctionType() {
		Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class};
		return MethodType.methodType(CallSite.class, parameters);
	}

	private static MethodType stringResultType() {
		Class<?>[] parameters = {};
		return MethodType.methodType(String.class, parameters);
	}

	private static MethodType interestPageType() {
		Class<?>[] parameters = {com.lanritec.belvarex.pub.runtime.PublicAPI.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class};
		return MethodType.methodType(com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, parameters);
	}

	private static MethodType stackTraceType() {
		Class<?>[] parameters = {Throwable.class};
		return MethodType.methodType(String.class, parameters);
	}

	private static String statusFailFlowNotPresentInWorkObject() {
		try {
			// Links on first use, then invokes the site's current target; invokeExact needs the
			// exact String cast so the call type matches stringResultType().
			return (String) linkedSite(0, "statusFailFlowNotPresentInWorkObject", stringResultType(), "pega_procom_processenginestatus", "statusFailFlowNotPresentInWorkObject--()").getTarget().invokeExact();
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	// Reports the same status as a flow missing from the work object.
	private static String statusFailFlowTypeNotPresent() {
		try {
			return (String) linkedSite(2, "statusFailFlowNotPresentInWorkObject", stringResultType(), "pega_procom_processenginestatus", "statusFailFlowNotPresentInWorkObject--()").getTarget().invokeExact();
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static com.lanritec.belvarex.pub.clipboard.ClipboardPage getInterestPage(com.lanritec.belvarex.pub.runtime.PublicAPI tools, com.lanritec.belvarex.pub.clipboard.ClipboardPage workPage, com.lanritec.belvarex.pub.clipboard.ClipboardPage flowPage) {
		try {
			// Arguments and cast must match interestPageType() exactly for invokeExact; the three
			// pages pass through in the same order.
			return (com.lanritec.belvarex.pub.clipboard.ClipboardPage) linkedSite(3, "GetInterestPage", interestPageType(), "pega_procom_flow", "GetInterestPage--(Activity,Page,Page)").getTarget().invokeExact(tools, workPage, flowPage);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static String statusFailFlowInterestPageNotFound() {
		try {
			return (String) linkedSite(4, "statusFailFlowInterestPageNotFound", stringResultType(), "pega_procom_processenginestatus", "statusFailFlowInterestPageNotFound--()").getTarget().invokeExact();
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static String statusFail() {
		try {
			return (String) linkedSite(5, "statusFail", stringResultType(), "pega_procom_processenginestatus", "statusFail--()").getTarget().invokeExact();
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static String statusSuccess() {
		try {
			return (String) linkedSite(6, "statusSuccess", stringResultType(), "pega_procom_processenginestatus", "statusSuccess--()").getTarget().invokeExact();
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static String getStackTraceForRuleNotFound(java.lang.Throwable thrownError) {
		try {
			// Same library function as getStackTraceForThrown but linked in its own cell, so each
			// keeps its own cached site or error.
			return (String) linkedSite(7, "getStackTrace", stackTraceType(), "pega_rules_utilities", "getStackTrace--(Throwable)").getTarget().invokeExact(thrownError);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static String statusFailFlowNotFound() {
		try {
			return (String) linkedSite(8, "statusFailFlowNotFound", stringResultType(), "pega_procom_processenginestatus", "statusFailFlowNotFound--()").getTarget().invokeExact();
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static String statusFailExceptionThrown() {
		try {
			return (String) linkedSite(9, "statusFailExceptionThrown", stringResultType(), "pega_procom_processenginestatus", "statusFailExceptionThrown--()").getTarget().invokeExact();
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static String pxStatusFailFlowSecurity() {
		try {
			return (String) linkedSite(10, "pxStatusFailFlowSecurity", stringResultType(), "pega_procom_processenginestatus", "pxStatusFailFlowSecurity--()").getTarget().invokeExact();
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static String getStackTraceForThrown(java.lang.Throwable thrownError) {
		try {
			return (String) linkedSite(11, "getStackTrace", stackTraceType(), "pega_rules_utilities", "getStackTrace--(Throwable)").getTarget().invokeExact(thrownError);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static String statusFailFlowParamNotFound() {
		try {
			return (String) linkedSite(12, "statusFailFlowParamNotFound", stringResultType(), "pega_procom_processenginestatus", "statusFailFlowParamNotFound--()").getTarget().invokeExact();
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static String statusFailNoTools() {
		try {
			// Links statusFail in a separate cell from statusFail(), so it returns the same code
			// as the generic failure.
			return (String) linkedSite(13, "statusFail", stringResultType(), "pega_procom_processenginestatus", "statusFail--()").getTarget().invokeExact();
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static final class Linkage {
		/**
		 * Fourteen cells: index 1 holds the bootstrap handle and each other index one call site;
		 * an empty cell means linking has not been attempted yet.
		 */
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(14);
		final Object value;
		final LinkageError error;

		/**
		 * Callers set either value or error, never both; get() checks error first.
		 */
		Linkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static Linkage keep(int cell, Object value, LinkageError error) {
			// Under a race only the first stored Linkage survives, and re-reading the cell returns
			// that winner, so all threads see one result.
			cells.compareAndSet(cell, null, new Linkage(value, error));
			return cells.get(cell);
		}

		Object get() {
			if (error != null) {
				throw error;
			}
			return value;
		}

		static Object site(MethodHandle bootstrap, Object... arguments) {
			try {
				// Arguments are the lookup, name, MethodType, library and signature; the result
				// must be a CallSite whose target type equals the MethodType at arguments[2].
				Object made = bootstrap.invokeWithArguments(arguments);
				if (!(made instanceof CallSite)) {
					throw new ClassCastException();
				}
				if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
					throw new WrongMethodTypeException();
				}
				return made;
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		static Object constant(MethodHandle bootstrap, Object... arguments) {
			try {
				if (bootstrap.type().parameterCount() < 2
						|| bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		static LinkageError failure(ReflectiveOperationException thrown) {
			// A LinkageError cause is returned as is; otherwise the most specific error type is
			// picked with IncompatibleClassChangeError as fallback, so NoSuchMethodException
			// becomes NoSuchMethodError with the same message.
			if (thrown.getCause() instanceof LinkageError) {
				return (LinkageError) thrown.getCause();
			}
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
			// The cause is the exception's own cause when present, otherwise the exception itself.
			error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
			return error;
		}

		// Rethrows any throwable unchanged without declaring it.
		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
			// The unchecked cast lets a checked exception escape without a throws clause; the
			// RuntimeException return type only lets callers write throw pass(...).
			throw (T) thrown;
		}
	}

}
