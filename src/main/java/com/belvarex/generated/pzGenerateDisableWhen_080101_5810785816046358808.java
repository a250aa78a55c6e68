/*
 * Turns a mode page's disabled settings into the condition text for a cell: a disabled mode with a
 * condition returns that condition with double quotes made single, a disabled mode without one
 * returns "true", and an enabled mode returns null. When the mode also runs on the client and has
 * a condition, that condition first goes with the generation page to pzGenerateClientWhenDiv
 * through a call site linked on first use. invokeClientWhenDiv and bootstrapHandle each fill one
 * slot of CallSiteLinkage's shared two-slot array, caching either the linked object or the error.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class pzGenerateDisableWhen_080101_5810785816046358808 extends pega_uiengine_harness implements Function
{

	private static final LogHelper oLog = new LogHelper(pega_uiengine_harness.class);

	public Object invoke(Object[] aArgs) throws Exception {

		// Arguments are cast by position as cell page, mode page and generation page, so a
		// different type throws ClassCastException.
		String pzReturnValue = pzGenerateDisableWhen08_01_01((ClipboardPage)aArgs[0],(ClipboardPage)aArgs[1],(ClipboardPage)aArgs[2]);
		return(pzReturnValue);
	}


	public static final String pzGenerateDisableWhen08_01_01(ClipboardPage cellPage,ClipboardPage modePage,ClipboardPage pyGenJava)
	{
		PRThread thrHandle = ThreadContainer.get();

		thrHandle.getPublicAPI();

		boolean pyDisabled = modePage.getProperty("pyDisabled").toBoolean();
		String pyDisabledWhen = modePage.getStringIfPresent("pyDisabledWhen");
		boolean bRunOnClient = modePage.getProperty("pyRunOnClient").toBoolean();

		// Quotes are swapped only for disabled modes; for example x == "a" becomes x == 'a' before
		// it reaches the client call or the return value.
		if(pyDisabled && pyDisabledWhen != null)
			pyDisabledWhen = pyDisabledWhen.replace("\"","'") ;

		// An empty condition skips the client call but still yields "true" below.
		if(bRunOnClient && pyDisabled && pyDisabledWhen != null && !pyDisabledWhen.equals(""))
		{
			invokeClientWhenDiv("", pyDisabledWhen, false,false,"",pyGenJava);
		}

		// Examples: disabled with "Flag" returns "Flag", disabled with an empty or absent
		// condition returns "true", and not disabled returns null whatever the condition holds.
		if(pyDisabled){
			if(pyDisabledWhen != null && !"".equals(pyDisabledWhen)){
				return pyDisabledWhen;
			}else{
				return "true";
			}
		}
		else{
			return null;
		}
	}

	// Rule metadata: name, rule key, ruleset version, timestamp, ruleset, availability
	private static final String []pzMetadataString = 
		new String[]
		{
		"pzGenerateDisableWhen",
		"RULE-UTILITY-FUNCTION HARNESS PZGENERATEDISABLEWHEN #20180713T133339.725 GMT",
		"08-01-01",
		"20180713T133339.725 GMT",
		"Pega-UIEngine",
		"Final"
	};

	public final String [] pzGetMetaData()
	{
		return pzMetadataString;
	}

	// Returns the ruleset name and its version
	public static String[] getRuleSetForUnqualifiedVersion()
	{
		return new String[]{ pzMetadataString[4], pzMetadataString[2] };
	}

	// Calls pzGenerateClientWhenDiv through a lazily linked dynamic call site
	private static void invokeClientWhenDiv(String when, String condition, boolean flag1, boolean flag2, String extra, ClipboardPage genJava) {
		// Slot 0 caches the linked call site, or the error from linking it, so linking is tried
		// only until one entry is stored and later calls reuse or rethrow it.
		CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
		if(linked == null) {
			try {
				// site rejects a bootstrap result whose target type differs from
				// clientWhenDivType.
				linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "pzGenerateClientWhenDiv", clientWhenDivType(), "pega_uiengine_harness", "pzGenerateClientWhenDiv--(Stringa5ab4d96d2b7dea84e3ba478fb204b04"), (LinkageError)null);
			} catch (LinkageError error) {
				linked = CallSiteLinkage.keep(0, (Object)null, error);
			}
		}

		// invokeExact needs the argument types to match the site type exactly: String, String,
		// boolean, boolean, String, ClipboardPage, returning void.
		try {
			((CallSite)linked.get()).getTarget().invokeExact(when, condition, flag1, flag2, extra, genJava);
		} catch (Throwable thrown) {
			// Rethrows the original throwable, checked or not, without wrapping it.
			throw CallSiteLinkage.pass(thrown);
		}
	}

	private static MethodHandle bootstrapHandle() {
		// Slot 1 caches the handle to the static linkFunction, and a failed reflective lookup is
		// turned into a LinkageError and cached the same way.
		CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
		if(linked == null) {
			try {
				linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(IdyLibraryCallLinkageHandler.class, "linkFunction", linkFunctionType()), (LinkageError)null);
			} catch (ReflectiveOperationException error) {
				linked = CallSiteLinkage.keep(1, (Object)null, CallSiteLinkage.failure(error));
			} catch (LinkageError error) {
				linked = CallSiteLinkage.keep(1, (Object)null, error);
			}
		}

		return (MethodHandle)linked.get();
	}

	private static MethodType linkFunctionType() {
		Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class};
		return MethodType.methodType(CallSite.class, parameters);
	}

	private static MethodType clientWhenDivType() {
		Class[] parameters = new Class[]{String.class, String.class, Boolean.TYPE, Boolean.TYPE, String.class, ClipboardPage.class};
		return MethodType.methodType(Void.TYPE, parameters);
	}

	private static final class CallSiteLinkage {

		static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(2);
		final Object value;
		final LinkageError error;


		CallSiteLinkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
			// compareAndSet keeps the first stored entry, so threads racing on one slot all return
			// the winner's entry rather than their own.
			cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
			return cells.get(cell);
		}

		Object get() {
			if(this.error != null) {
				throw this.error;
			} else {
				return this.value;
			}
		}

		/**
		 * arguments[2] must be the expected MethodType; a result that is not a CallSite or has
		 * another target type fails, and such failures reach the caller as BootstrapMethodError
		 * while Errors pass through unchanged.
		 */
		static Object site(MethodHandle bootstrap, Object ... arguments) {
			Object made;
			try {
				made = bootstrap.invokeWithArguments(arguments);
				if(!(made instanceof CallSite)) {
					throw new ClassCastException();
				}

				if(!((CallSite)made).getTarget().type().equals(arguments[2])) {
					throw new WrongMethodTypeException();
				}
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}

			return made;
		}

		static Object constant(MethodHandle bootstrap, Object ... arguments) {
			try {
				if(bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				} else {
					return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
				}
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		/**
		 * A LinkageError cause is returned as is; otherwise the error type follows the exception
		 * type, defaulting to IncompatibleClassChangeError, with the original cause, or the
		 * exception itself if there is none, as its cause.
		 */
		static LinkageError failure(ReflectiveOperationException thrown) {
			if(thrown.getCause() instanceof LinkageError) {
				return (LinkageError)thrown.getCause();
			} else {
				Object error = new IncompatibleClassChangeError(thrown.getMessage());
				if(thrown instanceof IllegalAccessException) {
					error = new IllegalAccessError(thrown.getMessage());
				}

				if(thrown instanceof NoSuchMethodException) {
					error = new NoSuchMethodError(thrown.getMessage());
				}

				if(thrown instanceof NoSuchFieldException) {
					error = new NoSuchFieldError(thrown.getMessage());
				}

				((LinkageError)error).initCause(thrown.getCause() == null?thrown:thrown.getCause());
				return (LinkageError)error;
			}
		}

		/**
		 * Never returns; the RuntimeException return type lets callers write throw pass(t), and
		 * the unchecked cast lets a checked throwable escape with no throws clause.
		 */
		static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
			throw (T)thrown;
		}
	}
}
