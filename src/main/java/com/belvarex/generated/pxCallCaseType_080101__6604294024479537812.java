/*
 * Returns one named value from a case-type call by creating a new parameter page, passing it with
 * the primary page and purpose to a target linked at run time, then reading that parameter back
 * from the page. The target comes from a bootstrap handle found on
 * IdyLibraryCallLinkageHandler.linkFunction. Both are cached in a two-slot atomic array: slot 0
 * holds the call site and slot 1 holds the bootstrap handle. A failed link is cached too, so later
 * calls rethrow the same LinkageError instead of trying again.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class pxCallCaseType_080101__6604294024479537812 extends pega_rules_utilities implements com.lanritec.belvarex.pub.runtime.Function {


	private static final LogHelper oLog = new LogHelper(com.belvarex.generated.pega_rules_utilities.class);




	/**
	 * Unpacks the arguments by position (page, purpose, return parameter name) with casts, so a
	 * short array or wrong types fail with the usual array or cast exceptions.
	 */
	public Object invoke(Object[] aArgs) throws Exception {
		String pzReturnValue = pxCallCaseType08_01_01((com.lanritec.belvarex.pub.clipboard.ClipboardPage) aArgs[0],(java.lang.String) aArgs[1],(java.lang.String) aArgs[2]);
		return pzReturnValue ;
	}



	public final static String pxCallCaseType08_01_01(final com.lanritec.belvarex.pub.clipboard.ClipboardPage primaryPage, final java.lang.String purpose, final java.lang.String returnParameter){


		/* Create a page object for the parameter page */
		ParameterPage pp = new com.lanritec.belvarex.pub.runtime.ParameterPage();
		// The return parameter is read only after the linked target has run, so any value the
		// target put on pp is visible to the lookup below.
		linkSite(primaryPage,purpose,pp);

		// A null or empty name means no value is wanted, so "" comes back without a lookup; for
		// example, returnParameter "" gives "".
		if (returnParameter != null && !returnParameter.equals("")){
			return pp.getString(returnParameter);
		}
		return "";
	}



	/**
	 * Entries are read by position, and getRuleSetForUnqualifiedVersion uses indexes 4 and 2, so
	 * reordering the array changes its result.
	 */
	private static final String[] pzMetadataString = {
			"pxCallCaseType"
	,		"RULE-UTILITY-FUNCTION UTILITIES PXCALLCASETYPE--(CLIPBOARDPAGE,STRING,STRING) #20180713T131444.493 GMT"
	,		"08-01-01"
	,		"20180713T131444.493 GMT"
	,		"Pega-RULES"
	,		"Final"};

	public final String[] pzGetMetaData(){
		return pzMetadataString;
	}


	public static String[] getRuleSetForUnqualifiedVersion() {
		// Builds a new two-element array on each call, with the ruleset entry first and the
		// version entry second.
		return new String[]{pzMetadataString[4], pzMetadataString[2]};
	}



	private static void linkSite(ClipboardPage page, String purpose, ParameterPage params) {
		// The null check is not synchronised, so two threads may both bootstrap; keep stores only
		// the first result, and both threads then use that stored Linkage.
		Linkage linked = Linkage.cells.get(0);
		if (linked == null)
			try {
				// The lookup, the method name and the call-site type come first, followed by the
				// two trailing strings that the linker receives after them.
				linked = Linkage.keep(0, Linkage.site(linkHandle(), MethodHandles.lookup(), "pxCallCaseType", callSiteType(), "pega_rules_utilities", "pxCallCaseType--(ClipboardPage,String,ParameterPage)"), null);
			} catch (LinkageError err) {
				linked = Linkage.keep(0, null, err);
			}
		// invokeExact needs the exact type (ClipboardPage,String,ParameterPage)void; site has
		// already compared the target type with callSiteType, so a mismatch shows up at link time
		// rather than here.
		try {
			((CallSite) linked.get()).getTarget().invokeExact(page, purpose, params);
		} catch(Throwable t) {
			// pass rethrows the throwable unchanged, so checked exceptions from the target leave
			// this method even though it declares none.
			throw Linkage.pass(t);
		}
	}

	/**
	 * Slot 1 caches a handle to the static linkFunction method; failure turns a
	 * ReflectiveOperationException into the matching LinkageError, which is cached and rethrown by
	 * get on every later call.
	 */
	private static MethodHandle linkHandle() {
		Linkage linked = Linkage.cells.get(1);
		if (linked == null)
			try {
				linked = Linkage.keep(1, MethodHandles.lookup().findStatic(IdyLibraryCallLinkageHandler.class, "linkFunction", linkerType()), null);
			} catch (ReflectiveOperationException e) {
				linked = Linkage.keep(1, null, Linkage.failure(e));
			} catch (LinkageError err) {
				linked = Linkage.keep(1, null, err);
			}
		return (MethodHandle) linked.get();
	}

	/**
	 * findStatic matches on this exact (Lookup, String, MethodType, Object[]) returning CallSite
	 * shape, so it must agree with linkFunction's declared signature.
	 */
	private static MethodType linkerType() {
		Class<?>[] pars = new Class<?>[] {
				MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class
		};
		return MethodType.methodType(CallSite.class, pars);
	}

	/**
	 * The type the linked target must have; it is passed as args[2] to site, where it is compared
	 * with the target's actual type.
	 */
	private static MethodType callSiteType() {
		Class<?>[] pars = new Class<?>[] {
				ClipboardPage.class, String.class, ParameterPage.class
		};
		return MethodType.methodType(void.class, pars);
	}

	/**
	 * Holds either a linked value or the error from linking it; get throws the error whenever it
	 * is set, so the value is used only on success.
	 */
	private static final class Linkage {

		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);

		final Object value;
		final LinkageError error;

		Linkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * compareAndSet installs only into an empty slot and the slot's content is then returned,
		 * so the first stored Linkage wins and later results are dropped.
		 */
		static Linkage keep(int cell, Object value, LinkageError error) {
			cells.compareAndSet(cell, null, new Linkage(value, error));
			return cells.get(cell);
		}

		Object get() {
			if (error != null) throw error;
			return value;
		}

		/**
		 * Runs the bootstrap handle and insists on a CallSite whose target type equals args[2];
		 * Errors pass through unchanged and other throwables become BootstrapMethodError, so
		 * callers need to catch only LinkageError.
		 */
		static Object site(MethodHandle boot, Object... args) {
			try {
				Object site = boot.invokeWithArguments(args);
				if (! (site instanceof CallSite)) throw new ClassCastException();
				if (! ((CallSite) site).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
				return site;
			} catch (Error err) {
				throw err;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		static Object constant(MethodHandle boot, Object... args) {
			try {
				if (boot.type().parameterCount() < 2 || boot.type().parameterType(0) != MethodHandles.Lookup.class)
					throw new BootstrapMethodError();
				Class<?> cls = (Class<?>) args[2];
				Object val = boot.invokeWithArguments(args);
				return MethodHandles.identity(cls).invoke(val);
			} catch (Error err) {
				throw err;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		/**
		 * A LinkageError cause is returned as is; otherwise the reflective exception maps to
		 * IllegalAccessError, NoSuchMethodError or NoSuchFieldError, and any other kind maps to
		 * IncompatibleClassChangeError, with the original cause (or the exception itself)
		 * attached.
		 */
		static LinkageError failure(ReflectiveOperationException ex) {
			if (ex.getCause() instanceof LinkageError) return (LinkageError) ex.getCause();
			LinkageError err = new IncompatibleClassChangeError(ex.getMessage());
			if (ex instanceof IllegalAccessException)
				err = new IllegalAccessError(ex.getMessage());
			if (ex instanceof NoSuchMethodException)
				err = new NoSuchMethodError(ex.getMessage());
			if (ex instanceof NoSuchFieldException)
				err = new NoSuchFieldError(ex.getMessage());
			err.initCause(ex.getCause() == null ? ex : ex.getCause());
			return err;
		}

		@SuppressWarnings("unused")
		static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
			throw (T) t;
		}

	}

}
