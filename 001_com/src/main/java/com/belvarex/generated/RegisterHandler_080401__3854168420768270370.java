/*
 * Calls the library function pxRegisterHandler twice, once for the proposition pulse and once for
 * the NLP cache pulse, each time with the ruleset name and a pulse-name constant from the
 * superclass. Each call goes through a CallSite that is built on first use by a linker handle
 * (IdyLibraryCallLinkageHandler.linkFunction). The linker handle and both call sites are cached in
 * the three slots of Linkage.cells. A linking failure is cached in its slot as a LinkageError and
 * rethrown on every later call, so linking is never retried.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class RegisterHandler_080401__3854168420768270370 extends pega_decisionengine_pulseextension implements Function {
	/**
	 * The logger
	 */
	private static final LogHelper oLog = new LogHelper(pega_decisionengine_pulseextension.class);

	/**
	 * aArgs is ignored; the boolean result is boxed on return.
	 */
	@Override
	public Object invoke(Object[] aArgs) throws Exception {
		boolean pzReturnValue = RegisterHandler08_04_01();
		return pzReturnValue;
	}

	/* Registers the proposition and NLP cache pulse handlers.
	   */
	public static final boolean RegisterHandler08_04_01() {
		// Because && short-circuits, the NLP cache handler is not registered when the proposition
		// registration returns false, and the result is true only when both calls return true.
		if (registerPropositionPulse("Pega-DecisionEngine", PROPOSITION_PULSE_NAME) && registerNlpCachePulse("Pega-DecisionEngine", NLPCACHE_PULSE_NAME)) {
			return true;
		}
		return false;
	} // end of function.

	/**
	 * pzGetMetaData returns this shared array itself. getRuleSetForUnqualifiedVersion reads
	 * element 4 and then element 2.
	 */
	private static final String[] pzMetadataString = new String[] {
	"RegisterHandler", //$NON-NLS-1$
	"RULE-UTILITY-FUNCTION PULSEEXTENSION REGISTERHANDLER #20190606T091025.096 GMT", //$NON-NLS-1$
	"08-04-01", //$NON-NLS-1$
	"20190606T091025.096 GMT", //$NON-NLS-1$
	"Pega-DecisionEngine", //$NON-NLS-1$
	"Final", //$NON-NLS-1$
	};

	@Override
	public final String[] pzGetMetaData() {
		return pzMetadataString;
	}

	/**
	 * Returns the ruleset name and version of this rule.
	 */
	public static String[] getRuleSetForUnqualifiedVersion() {
		return new String[] {pzMetadataString[4], pzMetadataString[2]};
	}

	// Calls pxRegisterHandler through a call site that is linked on first use and cached in slot 0.
	private static boolean registerPropositionPulse(final String ruleSet, final String pulseName) {
		// If two threads both find slot 0 empty, both link, but keep keeps only the first stored
		// Linkage and returns it, so both threads use the same call site.
		Linkage linked = Linkage.cells.get(0);
		if (linked == null) {
			try {
				// A LinkageError cached in slot 1 is rethrown here, caught below and cached in
				// slot 0 too.
				final MethodHandle linkage = linkFunctionHandle();
				// arguments[2] of site is registerHandlerType(), which the new call site's target
				// type must equal.
				linked = Linkage.keep(0, Linkage.site(linkage, MethodHandles.lookup(), "pxRegisterHandler", registerHandlerType(),
					"pega_rules_pulse", "pxRegisterHandler--(String,String)"), null);
			} catch (LinkageError exception) {
				linked = Linkage.keep(0, null, exception);
			}
		}
		try {
			// invokeExact needs the exact (String,String)boolean type, which site has already
			// checked; the boolean cast makes the call's type match it.
			return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(ruleSet, pulseName);
		} catch (Throwable throwable) {
			// pass rethrows the original throwable unchanged, even a checked one; the throw
			// keyword only satisfies the compiler.
			throw Linkage.<RuntimeException> pass(throwable);
		}
	}

	/**
	 * Holds the linker handle in slot 1, which the two call-site methods share, so the lookup runs
	 * at most once when it wins the slot.
	 */
	private static MethodHandle linkFunctionHandle() {
		Linkage linked = Linkage.cells.get(1);
		if (linked == null) {
			try {
				linked = Linkage.keep(1, MethodHandles.lookup().findStatic(
					IdyLibraryCallLinkageHandler.class, "linkFunction", linkFunctionType()), null);
			} catch (ReflectiveOperationException exception) {
				// failure turns the reflective exception into a LinkageError, so Linkage can cache
				// it like any other linking error.
				linked = Linkage.keep(1, null, Linkage.failure(exception));
			} catch (LinkageError exception) {
				linked = Linkage.keep(1, null, exception);
			}
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType linkFunctionType() {
		final Class<?>[] parameters = new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class};
		return MethodType.methodType(CallSite.class, parameters);
	}

	private static MethodType registerHandlerType() {
		final Class<?>[] parameters = new Class<?>[] {String.class, String.class};
		return MethodType.methodType(boolean.class, parameters);
	}

	// Calls pxRegisterHandler through a call site that is linked on first use and cached in slot 2.
	private static boolean registerNlpCachePulse(final String ruleSet, final String pulseName) {
		// Slot 2 holds a second call site, separate from slot 0, though it is linked with the same
		// name, type and extra arguments.
		Linkage linked = Linkage.cells.get(2);
		if (linked == null) {
			try {
				final MethodHandle linkage = linkFunctionHandle();
				linked = Linkage.keep(2, Linkage.site(linkage, MethodHandles.lookup(), "pxRegisterHandler", registerHandlerType(),
					"pega_rules_pulse", "pxRegisterHandler--(String,String)"), null);
			} catch (LinkageError exception) {
				linked = Linkage.keep(2, null, exception);
			}
		}
		try {
			return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(ruleSet, pulseName);
		} catch (Throwable throwable) {
			throw Linkage.<RuntimeException> pass(throwable);
		}
	}

	private static final class Linkage {
		/**
		 * Slot 0 holds the proposition call site, slot 1 the linker handle and slot 2 the NLP
		 * cache call site.
		 */
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(3);
		final Object value;
		final LinkageError error;

		Linkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * compareAndSet succeeds only on an empty slot, so the first value stored wins. The return
		 * value is whatever the slot holds, which may be another thread's result.
		 */
		static Linkage keep(int slot, Object value, LinkageError error) {
			cells.compareAndSet(slot, null, new Linkage(value, error));
			return cells.get(slot);
		}

		/**
		 * Throws the cached error on every call, so a failed slot fails the same way each time.
		 */
		Object get() {
			if (error != null)
				throw error;
			return value;
		}

		/**
		 * Rejects a result that is not a CallSite or whose target type differs from arguments[2].
		 * Errors pass through as they are, and any other throwable is wrapped in
		 * BootstrapMethodError.
		 */
		static Object site(MethodHandle bootstrap, Object... arguments) {
			try {
				Object made = bootstrap.invokeWithArguments(arguments);
				if (!(made instanceof CallSite))
					throw new ClassCastException();
				if (!((CallSite) made).getTarget().type().equals(arguments[2]))
					throw new WrongMethodTypeException();
				return made;
			} catch (Error exception) {
				throw exception;
			} catch (Throwable throwable) {
				throw new BootstrapMethodError(throwable);
			}
		}

		static Object constant(MethodHandle bootstrap, Object... arguments) {
			try {
				// The bootstrap must take at least two parameters, the first a Lookup.
				if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
					throw new BootstrapMethodError();
				// The bootstrap result is passed through an identity handle of type arguments[2],
				// so it must convert to that type.
				return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
			} catch (Error exception) {
				throw exception;
			} catch (Throwable throwable) {
				throw new BootstrapMethodError(throwable);
			}
		}

		/**
		 * A LinkageError cause is returned as it is. Otherwise the result is IllegalAccessError,
		 * NoSuchMethodError or NoSuchFieldError by exception type, else
		 * IncompatibleClassChangeError. For example, a NoSuchMethodException without a cause
		 * becomes a NoSuchMethodError whose cause is that exception.
		 */
		static LinkageError failure(ReflectiveOperationException exception) {
			if (exception.getCause() instanceof LinkageError)
				return (LinkageError) exception.getCause();
			LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
			if (exception instanceof IllegalAccessException)
				error = new IllegalAccessError(exception.getMessage());
			if (exception instanceof NoSuchMethodException)
				error = new NoSuchMethodError(exception.getMessage());
			if (exception instanceof NoSuchFieldException)
				error = new NoSuchFieldError(exception.getMessage());
			error.initCause((exception.getCause() == null) ? exception : exception.getCause());
			return error;
		}

		static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
			throw (T) throwable;
		}
	}
}
