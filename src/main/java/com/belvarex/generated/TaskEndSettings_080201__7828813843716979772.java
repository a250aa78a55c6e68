/*
 * Emits Java source text, through the assembler's addCode, for the steps that run when a flow task
 * ends: clear the current-step markers on currentFlow, record the last step and its status, stamp
 * the update time, add the task to the flow path and log a trace event. Which statements are
 * emitted depends on the shape page: a null page emits only the common lines, while a non-null
 * page also drives the label, cost, split-for-each and display-link choices. Each private helper
 * calls a library function through a CallSite that is linked on first use and cached in its own
 * slot of CallLinkage.cells. A failed link is cached as well and rethrown on every later call.
 * invoke adapts the generic Function entry point to the static generator.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.CodeGenerator;
import com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;

public class TaskEndSettings_080201__7828813843716979772 extends pega_processengine_flowfua implements com.lanritec.belvarex.pub.runtime.Function {

	private static final com.lanritec.belvarex.priv.LogHelper oLog = new com.lanritec.belvarex.priv.LogHelper(pega_processengine_flowfua.class);

	@Override
	public java.lang.Object invoke(java.lang.Object[] methodArgs) throws Exception {

		// methodArgs must hold at least two elements, a FirstUseAssembler and then a ClipboardPage
		// that may be null; anything else fails with a cast or index exception before any code is
		// emitted. The generator has no result, so null is always returned.
		TaskEndSettings08_02_01((com.lanritec.belvarex.pub.generator.FirstUseAssembler) methodArgs[0], (com.lanritec.belvarex.pub.clipboard.ClipboardPage) methodArgs[1]);

		return null;
	}


	public static final void TaskEndSettings08_02_01( 
		final com.lanritec.belvarex.pub.generator.FirstUseAssembler fua, 
		final com.lanritec.belvarex.pub.clipboard.ClipboardPage pyShapeInfo) {

		fua.addCode("\t\tif (currentFlow != null)\n");
		fua.addCode("\t\t{\n");
		fua.addCode("\t\t\t// Set step ending properties now that things have completed gracefully\n");
		fua.addCode("\t\t\tcurrentFlow.putString(\".pyCurrentFlowStep\", \"\");\n");
		fua.addCode("\t\t\tcurrentFlow.putString(\".pyCurrentFlowStepLabel\", \"\");\n");
		fua.addCode("\t\t\tcurrentFlow.putString(\".pyLastFlowStep\", taskName);\n");
		fua.addCode("\t\t\tcurrentFlow.putString(\".pxLastActivityStatus\", tools.findPage(\"pxThread\").getString(\".pxTaskStatus\"));\n");
		fua.addCode("\t\t\tworkUpdateDateTime = pega_rules_datetime.getCurrentTimeStamp();\n");
		fua.addCode("\t\t\tworkPage.putString(\".pxUpdateDateTime\", workUpdateDateTime);\n");
		fua.addCode("\t\t\t\n");
		if (pyShapeInfo != null) {
			{
				// The name passes through unquote, quote escaping and quote so that it can be
				// pasted into the emitted putString call as a Java string literal. The escaping
				// step targets a double quote with a backslash-quote replacement, so quotes inside
				// the name do not end the literal early.
				String strTaskLabel = pyShapeInfo.getString(".pyMOName"); //$NON-NLS-1$

				strTaskLabel = unquoteText(strTaskLabel);
				strTaskLabel = replaceAllText(strTaskLabel, "\"", "\\\""); //$NON-NLS-1$ //$NON-NLS-2$
				strTaskLabel = quoteText(strTaskLabel);

				fua.addCode("\t\t\tcurrentFlow.putString(\".pyLastFlowStepLabel\", " + strTaskLabel + ");\n"); //$NON-NLS-1$ //$NON-NLS-2$
			}

			// The PublicAPI argument is passed as null; only shapes that are or inherit from the
			// assignment class get cost code.
			if (checkInheritsAssignment(null, pyShapeInfo, "Data-MO-Activity-Assignment")) {
				// Add cost
				{
					ClipboardProperty cpCost = pyShapeInfo.getIfPresent(".pyEffortCost");
					// Both a missing property and an empty value skip cost emission entirely, so
					// no AddTaskCost call and no blank line are emitted.
					if (cpCost != null && 0 < cpCost.getStringValue().length()) {
						fua.addCode("\t\t\t// Add cost information\n"); //$NON-NLS-1$
						// The cost expression is translated into Java with the string code
						// generator. The text that getTertiary returns becomes the first argument
						// of the emitted AddTaskCost call.
						final CodeGenerator codeCost = fua.getJavaForExpression(cpCost.toString(), cpCost, fua.getStringCodeGenerator(), true);
						fua.addCode("\t\t\t" + "AddTaskCost(" + codeCost.getTertiary() + ", taskName);\n"); //$NON-NLS-1$ //$NON-NLS-2$

						fua.addCode("\t\t\t\n"); //$NON-NLS-1$
					}
				}
			}

			fua.addCode("\t\t\tString strTaskLabel = currentFlow.getString(\".pyLastFlowStepLabel\");\n"); //$NON-NLS-1$

			// For split-for-each shapes, the emitted code replaces the label with a non-empty
			// header label. It then clears the header label whether or not it was used, so the
			// value does not carry over to the next task.
			if (checkInheritsSplitForEach(null, pyShapeInfo, "Data-MO-Activity-SubProcess-SplitForEach")) {
				// Handle SFE: use the header label when one is set, then clear it.

				fua.addCode("\t\t\tif (!currentSFEHeaderLabel.equals(\"\"))\n");  //$NON-NLS-1$
				fua.addCode("\t\t\t\tstrTaskLabel = currentSFEHeaderLabel;\n"); //$NON-NLS-1$
				fua.addCode("\t\t\tcurrentSFEHeaderLabel = \"\";\n"); //$NON-NLS-1$
			}

			// The task type is quoted because it is emitted as a literal argument of
			// AddTaskToFlowPath.
			String taskType = lookupTaskType(pyShapeInfo);
			taskType = quoteTaskType(taskType);

			{
				final String strDisplayLink = pyShapeInfo.getString(".pyDisplayLink"); //$NON-NLS-1$
				// pyDisplayLink picks one of three calls: empty gives the three-argument form;
				// true gives the six-argument form with a quoted disable condition and a literal
				// process-on-jump flag; any other value gives the six-argument form with linking
				// off. For example, a true display link whose process-on-jump property is true
				// emits a call that ends with ", true);".
				if (strDisplayLink.equals("")) //$NON-NLS-1$
				{
					// No display link setting, just report a simple task.
					fua.addCode("\t\t\tAddTaskToFlowPath(taskName, " + taskType + ", strTaskLabel);\n"); //$NON-NLS-1$
				} else if (pyShapeInfo.getProperty(".pyDisplayLink").toBoolean()) //$NON-NLS-1$
				{
					// Show the task on the path, with appropriate settings
					fua.addCode("\t\t\tAddTaskToFlowPath(taskName, " + taskType + ", strTaskLabel, true, " + quoteDisableLinkWhen(pyShapeInfo.getString("pyDisableLinkWhen")) + ", " + Boolean.toString(pyShapeInfo.getProperty("pyFAProcessOnJump").toBoolean()) + ");\n"); //$NON-NLS-1$
				} else {
					// Linking disabled.
					fua.addCode("\t\t\tAddTaskToFlowPath(taskName, " + taskType + ", strTaskLabel, false, \"\", false);\n"); //$NON-NLS-1$
				}
			}
			// This closes the currentFlow check. TaskHistory runs afterwards, so the history code
			// it emits is not guarded by that check.
			fua.addCode("\t\t}\n"); //$NON-NLS-1$

			fua.addCode("\t\t\n"); //$NON-NLS-1$

			TaskHistory(fua, pyShapeInfo);
		} else {
			fua.addCode("\t\t}\n"); //$NON-NLS-1$
		}

		fua.addCode("\t\t\n"); //$NON-NLS-1$

		// The trace call is emitted in every case, after the currentFlow block. The emitted text
		// names mRuleSet, the strTrace variables, mFlowHandle and taskName, so they must be in
		// scope wherever this code is placed.
		fua.addCode("\t\t// Trace task ending event\n");
		fua.addCode("\t\tLogTraceEvent(mRuleSet, \n");
		fua.addCode("\t\t\t\tstrTraceMessage,\n");
		fua.addCode("\t\t\t\tstrTraceStep, \n");
		fua.addCode("\t\t\t\tstrTraceEvent, \n");
		fua.addCode("\t\t\t\tstrTraceStatus,\n");
		fua.addCode("\t\t\t\tmFlowHandle, \n");
		fua.addCode("\t\t\t\ttaskName);\n");
		fua.addCode("\t\t\n"); //$NON-NLS-1$
	}


	// *****************************************************
	// -- Rule information
	// -- Rule class:         Rule-Utility-Function
	// -- RuleName:           TaskEndSettings
	// -- RuleVersion:        08-02-01
	// -- RuleSet:            Pega-ProcessEngine
	// *****************************************************

	private static final String[] pzMetadataString = {
		"TaskEndSettings",
		"RULE-UTILITY-FUNCTION FLOWFUA TASKENDSETTINGS #20181025T195011.866 GMT",
		"08-02-01",
		"20181025T195011.866 GMT",
		"Pega-ProcessEngine",
		"Final"};

	@Override
	public final String[] pzGetMetaData() {
		// Returns the shared static array itself, so callers must not write into it.
		return pzMetadataString;
	}

	public static String[] getRuleSetForUnqualifiedVersion() {
		// Builds a new two-element array from metadata indices 4 and 2, in that order.
		return new String[]{pzMetadataString[4], pzMetadataString[2]};
	}

	/**
	 * Holds one outcome per call slot: either a linked value or the LinkageError raised while
	 * linking it. Slot 1 holds the bootstrap handle; slots 0 and 2 to 8 hold the call sites of the
	 * helper methods. Each helper's index must match the slot it reads.
	 */
	private static final class CallLinkage {

		/**
		 * Length 9 covers the highest slot used, 8.
		 */
		static final java.util.concurrent.atomic.AtomicReferenceArray<CallLinkage>

			cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(9);

		final Object value;

		final LinkageError error;

		CallLinkage(
			final Object value,

			final LinkageError error) {

			this.value = value;

			this.error = error;
		}

		static CallLinkage keep(
			final int cell,

			final Object value,

			final LinkageError error) {

			// compareAndSet only replaces null, so when threads race, the first outcome stored
			// wins. The stored cell is returned rather than the new one, so every caller uses that
			// same outcome. A stored error is never retried.
			cells.compareAndSet(

				cell,

				null,

				new CallLinkage(value, error));

			return cells.get(cell);
		}

		Object get() {

			// A cached failure is rethrown on every use, so a slot that failed to link keeps
			// failing the same way.
			if (error != null) {
				throw error;
			}

			return value;
		}

		static Object site(
			final MethodHandle bootstrap,

			final Object... arguments) {

			try {

				// The bootstrap handle receives the lookup, function name, method type and the
				// trailing strings in order. The result must be a CallSite whose target type
				// equals arguments[2], because the helpers call it with invokeExact, which rejects
				// any other type.
				Object site =

					bootstrap

						.invokeWithArguments(

						arguments);

				if (!(site instanceof CallSite)) {

					throw new ClassCastException(

						(String) null);
				}

				// arguments[2] holds the expected method type of the call site
				if (!((CallSite) site)

					.getTarget()

					.type()

					.equals(

						arguments[2])) {

					throw new WrongMethodTypeException(

						(String) null);
				}

				return site;

			} catch (

			Error error) {

				// Errors pass through unchanged. Any other throwable is wrapped in
				// BootstrapMethodError, which is itself a LinkageError, so the helpers' catch
				// blocks store it in their slot.
				throw error;

			} catch (

			Throwable bootstrapError) {

				throw new BootstrapMethodError(bootstrapError);
			}
		}

		static Object constant(
			final MethodHandle bootstrap,

			final Object... arguments) {

			Object constant;

			try {

				if (bootstrap.type().parameterCount() < 2

					|| bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)

						throw new BootstrapMethodError(
							(String) null);

				constant =

					MethodHandles

						.identity(

						(Class<?>)
							arguments[2])

						.invoke(

							bootstrap

								.invokeWithArguments(

								arguments));

			} catch (

			Error rethrow) {

				throw rethrow;

			} catch (

			Throwable rethrown) {

				throw new BootstrapMethodError(rethrown);
			}

			return constant;
		}

		/**
		 * If the cause is already a LinkageError, it is returned as is. Otherwise the error type
		 * follows the exception class, with IncompatibleClassChangeError as the default. For
		 * example, a NoSuchMethodException with no cause becomes a NoSuchMethodError whose cause
		 * is that exception.
		 */
		static LinkageError failure(
			final ReflectiveOperationException rethrown) {

			if (rethrown.getCause() instanceof LinkageError) {
				return (LinkageError) rethrown.getCause();
			}

			LinkageError error = new IncompatibleClassChangeError(rethrown.getMessage());

			if (rethrown instanceof IllegalAccessException) {
				error = new IllegalAccessError(rethrown.getMessage());
			}

			if (rethrown instanceof NoSuchMethodException) {
				error = new NoSuchMethodError(rethrown.getMessage());
			}

			if (rethrown instanceof NoSuchFieldException) {
				error = new NoSuchFieldError(rethrown.getMessage());
			}

			error

				.initCause(

					rethrown.getCause() == null ? rethrown : rethrown.getCause());

			return error;
		}

		// Rethrows any throwable without wrapping it
		static <K extends Throwable> RuntimeException pass(
			final Throwable throwable) throws K {

			// The unchecked cast has no effect at run time, so the original throwable propagates
			// unwrapped. The method never returns; its RuntimeException return type only lets
			// callers write throw in front of the call.
			throw (K) throwable;
		}
	}

	private static String unquoteText(
		final java.lang.String p1) {

		// Fast path: a filled slot skips linking. On the first call, the site is linked through
		// the shared bootstrap handle, with a LinkageError from either the bootstrap lookup or the
		// linking stored in this slot.
		CallLinkage linkage = CallLinkage.cells.get(0);

		if (linkage == null) {

			try {

				linkage

					= CallLinkage.keep(

						0,

						CallLinkage.site(

							linkFunctionHandle(),

							MethodHandles.lookup(),

							"unquote",

							MethodType.methodType(

								String.class,

								String.class),

							"pega_rules_default",

							"unquote--(String)"),

						null);

			} catch (

			LinkageError error) {

				linkage

					= CallLinkage.keep(

						0,

						null,

						error);
			}
		}

		try {

			// invokeExact matches on the call's static types, so the String cast and argument
			// types here must equal the linked method type exactly, or the call fails with
			// WrongMethodTypeException.
			return (java.lang.String)

				((CallSite) linkage.get())

					.getTarget()

					.invokeExact(

						p1);

		} catch (

		Throwable throwable) {

			throw CallLinkage.pass(throwable);
		}
	}

	/**
	 * Looks up the static linkFunction bootstrap method once and keeps it in slot 1. Reflective
	 * failures are converted to LinkageErrors by failure, and any LinkageError is stored. A helper
	 * that gets such an error while linking stores it in its own slot.
	 */
	private static MethodHandle linkFunctionHandle() {

		CallLinkage linkage = CallLinkage.cells.get(1);

		if (linkage == null) {

			try {

				linkage

					= CallLinkage.keep(

						1,

						MethodHandles

							.lookup()

							.findStatic(

								IdyLibraryCallLinkageHandler.class,

								"linkFunction",

								MethodType.methodType(

									CallSite.class,

									MethodHandles.Lookup.class,

									String.class,

									MethodType.class,

									Object[].class)),

						null);

			} catch (

			ReflectiveOperationException rethrown) {

				linkage

					= CallLinkage.keep(

						1,

						null,

						CallLinkage.failure(rethrown));

			} catch (

			LinkageError error) {

				linkage

					= CallLinkage.keep(

						1,

						null,

						error);
			}
		}

		return (MethodHandle)

			linkage.get();
	}


	private static java.lang.String replaceAllText(
		final java.lang.String p1,

		final java.lang.String p2,

		final java.lang.String p3) {

		// Same lazy-link pattern as unquoteText, using slot 2 and a three-String method type.
		CallLinkage linkage = CallLinkage.cells.get(2);

		if (linkage == null) {

			try {

				linkage

					= CallLinkage.keep(

						2,

						CallLinkage.site(

							linkFunctionHandle(),

							MethodHandles.lookup(),

							"replaceAll",

							MethodType.methodType(

								String.class,

								String.class,

								String.class,

								String.class),

							"pega_rules_string",

							"replaceAll--(String,String,String)"),

						null);

			} catch (

			LinkageError error) {

				linkage

					= CallLinkage.keep(

						2,

						null,

						error);
			}
		}

		try {

			return (java.lang.String)

				((CallSite) linkage.get())

					.getTarget()

					.invokeExact(

						p1,

						p2,

						p3);

		} catch (

		Throwable throwable) {

			throw CallLinkage.pass(throwable);
		}
	}

	private static java.lang.String quoteText(
		final java.lang.String p1) {

		// Links the one-String quote function in slot 3.
		CallLinkage linkage = CallLinkage.cells.get(3);

		if (linkage == null) {

			try {

				linkage

					= CallLinkage.keep(

						3,

						CallLinkage.site(

							linkFunctionHandle(),

							MethodHandles.lookup(),

							"quote",

							MethodType.methodType(

								String.class,

								String.class),

							"pega_rules_default",

							"quote--(String)"),

						null);

			} catch (

			LinkageError error) {

				linkage

					= CallLinkage.keep(

						3,

						null,

						error);
			}
		}

		try {

			return (java.lang.String)

				((CallSite) linkage.get())

					.getTarget()

					.invokeExact(

						p1);

		} catch (

		Throwable throwable) {

			throw CallLinkage.pass(throwable);
		}
	}

	private static boolean checkInheritsAssignment(
		final com.lanritec.belvarex.pub.runtime.PublicAPI p1,

		final com.lanritec.belvarex.pub.clipboard.ClipboardPage p2,

		final java.lang.String p3) {

		// Slot 4 links isOrInheritsFrom, which returns a primitive boolean, so the result cast
		// must stay (boolean).
		CallLinkage linkage = CallLinkage.cells.get(4);

		if (linkage == null) {

			try {

				linkage

					= CallLinkage.keep(

						4,

						CallLinkage.site(

							linkFunctionHandle(),

							MethodHandles.lookup(),

							"isOrInheritsFrom",

							MethodType.methodType(

								boolean.class,

								com.lanritec.belvarex.pub.runtime.PublicAPI.class,

								com.lanritec.belvarex.pub.clipboard.ClipboardPage.class,

								String.class),

							"pega_rules_utilities",

							"isOrInheritsFrom--(PublicAPI,ClipboardPage,String)"),

						null);

			} catch (

			LinkageError error) {

				linkage

					= CallLinkage.keep(

						4,

						null,

						error);
			}
		}

		try {

			return (boolean)

				((CallSite) linkage.get())

					.getTarget()

					.invokeExact(

						p1,

						p2,

						p3);

		} catch (

		Throwable throwable) {

			throw CallLinkage.pass(throwable);
		}
	}

	private static boolean checkInheritsSplitForEach(
		final com.lanritec.belvarex.pub.runtime.PublicAPI p1,

		final com.lanritec.belvarex.pub.clipboard.ClipboardPage p2,

		final java.lang.String p3) {

		// Calls the same function as checkInheritsAssignment but links and caches its own site in
		// slot 5, so each slot can fail or succeed separately.
		CallLinkage linkage = CallLinkage.cells.get(5);

		if (linkage == null) {

			try {

				linkage

					= CallLinkage.keep(

						5,

						CallLinkage.site(

							linkFunctionHandle(),

							MethodHandles.lookup(),

							"isOrInheritsFrom",

							MethodType.methodType(

								boolean.class,

								com.lanritec.belvarex.pub.runtime.PublicAPI.class,

								com.lanritec.belvarex.pub.clipboard.ClipboardPage.class,

								String.class),

							"pega_rules_utilities",

							"isOrInheritsFrom--(PublicAPI,ClipboardPage,String)"),

						null);

			} catch (

			LinkageError error) {

				linkage

					= CallLinkage.keep(

						5,

						null,

						error);
			}
		}

		try {

			return (boolean)

				((CallSite) linkage.get())

					.getTarget()

					.invokeExact(

						p1,

						p2,

						p3);

		} catch (

		Throwable throwable) {

			throw CallLinkage.pass(throwable);
		}
	}

	private static java.lang.String lookupTaskType(
		final com.lanritec.belvarex.pub.clipboard.ClipboardPage p1) {

		// Slot 6 links getTaskType, which takes the shape page and returns the task type text.
		CallLinkage linkage = CallLinkage.cells.get(6);

		if (linkage == null) {

			try {

				linkage

					= CallLinkage.keep(

						6,

						CallLinkage.site(

							linkFunctionHandle(),

							MethodHandles.lookup(),

							"getTaskType",

							MethodType.methodType(

								String.class,

								com.lanritec.belvarex.pub.clipboard.ClipboardPage.class),

							"pega_procom_flowfua",

							"getTaskType--(ClipboardPage)"),

						null);

			} catch (

			LinkageError error) {

				linkage

					= CallLinkage.keep(

						6,

						null,

						error);
			}
		}

		try {

			return (java.lang.String)

				((CallSite) linkage.get())

					.getTarget()

					.invokeExact(

						p1);

		} catch (

		Throwable throwable) {

			throw CallLinkage.pass(throwable);
		}
	}

	private static java.lang.String quoteTaskType(
		final java.lang.String p1) {

		// Links quote a second time, in slot 7, separately from quoteText.
		CallLinkage linkage = CallLinkage.cells.get(7);

		if (linkage == null) {

			try {

				linkage

					= CallLinkage.keep(

						7,

						CallLinkage.site(

							linkFunctionHandle(),

							MethodHandles.lookup(),

							"quote",

							MethodType.methodType(

								String.class,

								String.class),

							"pega_rules_default",

							"quote--(String)"),

						null);

			} catch (

			LinkageError error) {

				linkage

					= CallLinkage.keep(

						7,

						null,

						error);
			}
		}

		try {

			return (java.lang.String)

				((CallSite) linkage.get())

					.getTarget()

					.invokeExact(

						p1);

		} catch (

		Throwable throwable) {

			throw CallLinkage.pass(throwable);
		}
	}

	private static java.lang.String quoteDisableLinkWhen(
		final java.lang.String p1) {

		// A third separate link to quote, in slot 8, the last slot of cells. Adding a helper would
		// need a larger cells array.
		CallLinkage linkage = CallLinkage.cells.get(8);

		if (linkage == null) {

			try {

				linkage

					= CallLinkage.keep(

						8,

						CallLinkage.site(

							linkFunctionHandle(),

							MethodHandles.lookup(),

							"quote",

							MethodType.methodType(

								String.class,

								String.class),

							"pega_rules_default",

							"quote--(String)"),

						null);

			} catch (

			LinkageError error) {

				linkage

					= CallLinkage.keep(

						8,

						null,

						error);
			}
		}

		try {

			return (java.lang.String)

				((CallSite) linkage.get())

					.getTarget()

					.invokeExact(

						p1);

		} catch (

		Throwable throwable) {

			throw CallLinkage.pass(throwable);
		}
	}
}
