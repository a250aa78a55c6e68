/*
 * Compares the number of entries in a page list property with an integer, using a comparison
 * operator the caller chooses. Both sides become decimal strings and are passed, with the operand
 * type "number", to a comparison function in another library. That function is reached through a
 * dynamic call site, linked on first use and cached in a two-slot atomic array shared by all
 * calls. Slot 1 holds the bootstrap handle and slot 0 holds the call site.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.PRAppRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class pxPageListLengthCompare_080101_2732202081493951002 extends pega_rules_page implements Function {

	private static final LogHelper oLog = new LogHelper (pega_rules_page.class);

	/**
	 * pxPageListLengthCompare pxPageListLengthCompare08.01.01   @BaseRef @AccessMode
	 */
	public Object invoke(Object aArgs[]) throws Exception {

		// Unboxing the Integer means a null third argument throws NullPointerException before any
		// comparison runs.
		boolean pzReturnValue = pxPageListLengthCompare08_01_01((ClipboardProperty) aArgs[0], (String) aArgs[1], (Integer) aArgs[2]); // ClipboardProperty, String, int
		return Boolean.valueOf(pzReturnValue);
	}

	public static final boolean pxPageListLengthCompare08_01_01(final ClipboardProperty pageListProp, String comparator, final int compareValue) {

		if (Double.isNaN((double) compareValue)) {
			throw new PRAppRuntimeException(
				"Pega-RULES",
				0.0,
				new StringBuilder()
				.append(" The value ")
				.append(compareValue)
				.append(" is not a valid number")
				.toString()
			);
		}
		// A null page list is rejected with an application runtime exception rather than failing
		// on size.
		if (pageListProp == null) {
			throw new PRAppRuntimeException("Pega-RULES", 0.0, " The page list prop passed to pega_rules_page.pxPageListLengthCompare is invalid");
		} else {
			// A null or empty comparator falls back to "=", so that is the operator handed on.
			if (comparator==null || comparator.equals("")){
				comparator = "=";
			}
			// For example, a list of 3 pages with ">" and 2 becomes EvaluateComparison("3", ">",
			// "2", "number").
			final String leftOp = new StringBuilder()
				.append(pageListProp.size())
				.toString();
			final String rightOp = new StringBuilder()
				.append(compareValue)
				.toString();
			return EvaluateComparison(leftOp, comparator, rightOp, "number");
		}
	}

	private static final String[] pzMetadataString = new String[] {
			 "pxPageListLengthCompare"        // pzRuleName
          , "RULE-UTILITY-FUNCTION PAGE PXPAGELISTLENGTHCOMPARE #20180713T131441.370 GMT"        // pzRuleKey
          , "08-01-01"        // pzVersion
          , "20180713T131441.370 GMT"        // pzVersionDate
          , "Pega-RULES"        // pzRuleSetName
          , "Final"        // pzAvailableState
	};

	public final String[] pzGetMetaData() {
		return pzMetadataString;
	}

	public static String[] getRuleSetForUnqualifiedVersion() {
		return new String[] { pzMetadataString[4], pzMetadataString[2] };
    }

	private static boolean EvaluateComparison(final String leftOp, final String comparator, final String rightOp, final String operandType) {

		// Slot 0 caches the linked call site, and a link failure is cached as well, so every later
		// call rethrows that error without relinking.
		Linkage linked = Linkage.cells.get(0);
		if (linked == null) {
			try {
				linked = Linkage.keep(
					0,
					Linkage.site(
						linkageHandle(),
						MethodHandles.lookup(),
						"EvaluateComparison",
						evaluateComparisonType(),
						"pega_rules_decision",
						"EvaluateComparison--(String,String,String,String)"
					),
					null
				);
			}
			catch (final LinkageError le) {
				linked = Linkage.keep(0, null, le);
			}
		}
		try {
			// invokeExact demands an exact type match, hence the boolean cast and four String
			// arguments, which mirror evaluateComparisonType, the type site verified.
			return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(leftOp, comparator, rightOp, operandType);
		}
		catch (final Throwable t) {
			// pass rethrows the original throwable unchanged, checked ones included. It never
			// returns; the return type only lets the throw statement compile.
			throw Linkage.<RuntimeException>pass(t);
		}
	}

	private static MethodHandle linkageHandle() {

		// Slot 1 caches the handle to the library's static linkFunction bootstrap. Reflective
		// lookup failures become LinkageError so they are cached like any other link failure.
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

	private static MethodType evaluateComparisonType() {
		return MethodType.methodType(
			boolean.class,
			new Class<?>[] {
				String.class,
				String.class,
				String.class,
				String.class
			}
		);
	}
	private static final class Linkage {
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(2);
		final Object value;
		final LinkageError error;
	
		Linkage(final Object value, final LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static Linkage keep(final int i, final Object value, final LinkageError error) {
			// compareAndSet keeps whichever linkage any thread stored first, and a racing thread
			// returns that stored one instead of its own.
			cells.compareAndSet(i, null, new Linkage(value, error));
			return cells.get(i);
		}

		/**
		 * Returns the linked object, or throws the cached error on every call once linking has
		 * failed.
		 */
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
				// arguments[2] is the requested MethodType, and a site whose target has another
				// type would break invokeExact, so it is rejected.
				if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
					throw new WrongMethodTypeException();
				}
				return made;
			}
			catch (final Error e) {
				// Errors pass through as is, and other throwables become BootstrapMethodError, a
				// LinkageError that the callers' catch blocks store.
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
			// A LinkageError cause is reused directly. Otherwise the exception kind picks
			// IllegalAccessError, NoSuchMethodError or NoSuchFieldError, falling back to
			// IncompatibleClassChangeError, with the cause kept.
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
