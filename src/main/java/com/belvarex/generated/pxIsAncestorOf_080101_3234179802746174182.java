/*
 * Answers whether one class name has another as an ancestor by looking up the candidate ancestor
 * in the dictionary and delegating to its class info. The dictionary comes from a public API
 * object reached through a dynamic call site into another library. That call site is linked on
 * first use and cached in a two-slot atomic array. Slot 1 holds the bootstrap method handle and
 * slot 0 holds the call site built from it, so the handle is linked before the site.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.dictionary.ClassInfo;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class pxIsAncestorOf_080101_3234179802746174182 extends pega_rules_default implements Function {

	private static final LogHelper oLog = new LogHelper (pega_rules_default.class);

	/**
	 * pxIsAncestorOf pxIsAncestorOf08.01.01  @ReadOnlyFunction @BaseRef @AccessMode
	 */
	public Object invoke(Object aArgs[]) throws Exception {

		boolean pzReturnValue = pxIsAncestorOf08_01_01((String) aArgs[0], (String) aArgs[1]); // String, String
		return Boolean.valueOf(pzReturnValue);
	}

	/**
	 * Argument order matters: the second parameter is the name looked up, and the first is tested
	 * against it.
	 */
	public static final boolean pxIsAncestorOf08_01_01(final String className, final String possibleAncestor) {
		ClassInfo currClass = publicApi().getDictionary().getClassInfo(possibleAncestor);

		// An unknown candidate ancestor gives false rather than a failure on a null class info.
		if(currClass != null)
			return currClass.isAncestorOf(className);

		return false;
	}

	private static final String[] pzMetadataString = new String[] {
			 "pxIsAncestorOf"        // pzRuleName
          , "RULE-UTILITY-FUNCTION DEFAULT PXISANCESTOROF #20180713T131438.217 GMT"        // pzRuleKey
          , "08-01-01"        // pzVersion
          , "20180713T131438.217 GMT"        // pzVersionDate
          , "Pega-RULES"        // pzRuleSetName
          , "Yes"        // pzAvailableState
	};

	public final String[] pzGetMetaData() {
		return pzMetadataString;
	}

	public static String[] getRuleSetForUnqualifiedVersion() {
		return new String[] { pzMetadataString[4], pzMetadataString[2] };
    }

	private static PublicAPI publicApi() {

		// Slot 0 caches the call site, and a failed link is cached too, so later calls rethrow the
		// same error without relinking.
		Linkage linked = Linkage.cells.get(0);
		if (linked == null) {
			try {
				linked = Linkage.keep(
					0,
					Linkage.site(
						linkageHandle(),
						MethodHandles.lookup(),
						"getPublicAPI",
						getPublicApiType(),
						"pega_rules_utilities",
						"getPublicAPI--()"
					),
					null
				);
			}
			catch (final LinkageError le) {
				linked = Linkage.keep(0, null, le);
			}
		}
		try {
			// invokeExact needs an exact type match; the PublicAPI cast and the empty argument
			// list mirror getPublicApiType, which site checked the target against.
			return (PublicAPI) ((CallSite) linked.get()).getTarget().invokeExact();
		}
		catch (final Throwable t) {
			// pass rethrows the throwable unchanged, checked ones included, and never returns.
			throw Linkage.<RuntimeException>pass(t);
		}
	}

	private static MethodHandle linkageHandle() {

		Linkage linked = Linkage.cells.get(1);
		if (linked == null) {
			try {
				linked = Linkage.keep(
					1,
					MethodHandles.lookup().findStatic(
						IdyLibraryCallLinkageHandler.class,
						"linkFunction",
						linkFunctionType()
					),
					null
				);
			}
			catch (final ReflectiveOperationException roe) {
				linked = Linkage.keep(1, null, Linkage.failure(roe));
			}
			catch (final LinkageError le) {
				linked = Linkage.keep(1, null, le);
			}
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType linkFunctionType() {
		return MethodType.methodType(
			CallSite.class,
			new Class<?>[] {
				MethodHandles.Lookup.class,
				String.class,
				MethodType.class,
				Object[].class
			}
		);
	}

	private static MethodType getPublicApiType() {
		return MethodType.methodType(
			PublicAPI.class,
			new Class<?>[] {
			}
		);
	}
	private static final class Linkage {
		/**
		 * Index 0 holds the function call site and index 1 holds the bootstrap handle; each is
		 * filled at most once.
		 */
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(2);
		final Object value;
		final LinkageError error;
	
		Linkage(final Object value, final LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static Linkage keep(final int i, final Object value, final LinkageError error) {
			// compareAndSet keeps whichever linkage any thread stored first, and a racing thread
			// drops its own and returns the stored one, so all callers share one result.
			cells.compareAndSet(i, null, new Linkage(value, error));
			return cells.get(i);
		}

		Object get() {
			if (this.error != null) {
				throw this.error;
			}
			return this.value;
		}

		static Object site(final MethodHandle bootstrap, final Object... arguments) {
			try {
				final Object made = bootstrap.invokeWithArguments(arguments);
				if (!(made instanceof CallSite)) {
					throw new ClassCastException();
				}
				// arguments[2] is the requested MethodType, so a site whose target has any other
				// type is rejected here before invokeExact could fail on it.
				if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
					throw new WrongMethodTypeException();
				}
				return made;
			}
			catch (final Error e) {
				// Errors pass through unchanged, and any other throwable becomes a
				// BootstrapMethodError, which is a LinkageError that the caller's catch block
				// caches.
				throw e;
			}
			catch (final Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		static Object constant(final MethodHandle bootstrap, final Object... arguments) {
			try {
				if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
			}
			catch (final Error e) {
				throw e;
			}
			catch (final Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}
	
		static LinkageError failure(final ReflectiveOperationException roe) {
			// A LinkageError cause is reused as is. Otherwise the exception kind picks
			// IllegalAccessError, NoSuchMethodError or NoSuchFieldError, falling back to
			// IncompatibleClassChangeError, and the cause is kept.
			if (roe.getCause() instanceof LinkageError) {
				return (LinkageError) roe.getCause();
			}
			LinkageError le = new IncompatibleClassChangeError(roe.getMessage());
			if (roe instanceof IllegalAccessException) {
				le = new IllegalAccessError(roe.getMessage());
			}
			if (roe instanceof NoSuchMethodException) {
				le = new NoSuchMethodError(roe.getMessage());
			}
			if (roe instanceof NoSuchFieldException) {
				le = new NoSuchFieldError(roe.getMessage());
			}
			le.initCause((roe.getCause() == null) ? roe : roe.getCause());
			return le;
		}

		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
			throw (T) t;
		}
	}

}
