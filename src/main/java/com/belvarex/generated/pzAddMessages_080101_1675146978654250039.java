/*
 * Forwards a two-argument pzAddMessages call to the three-argument pzAddMessages variant through a
 * call site linked at run time by the IdyLibraryCallLinkageHandler.linkFunction bootstrap. invoke
 * casts the first argument and calls the public static entry, which hands off to the bootstrap
 * helper. That helper lazily fills two slots of the shared LinkageCell.cells array: slot 1 with
 * the method handle for linkFunction, slot 0 with the call site it returns. Each slot is written
 * only once, so a failed link is cached as well and rethrown on every later call.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.StreamBuilderToolKit;
import com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * <code>pzAddMessages_080101_1675146978654250039</code> - Rule-Utility-Function
 * PZCONTROL pzAddMessages
 */
public class pzAddMessages_080101_1675146978654250039 extends
		pega_uiengine_pzcontrol implements Function {

	// Set up logging for this class
	private final static LogHelper oLog = new LogHelper(
			pega_uiengine_pzcontrol.class);

	/**
	 * Only object[0] is read. A shorter array throws ArrayIndexOutOfBoundsException, and a
	 * non-toolkit argument throws ClassCastException.
	 */
	public Object invoke(Object[] object) throws Exception {
		pzAddMessages08_01_01((StreamBuilderToolKit) object[0]);
		return null;
	}

	public static final void pzAddMessages08_01_01(StreamBuilderToolKit tools) {
		pzAddMessages08_01_01Bootstrap(tools);
	}

	private static final String[] pzMetadataString = { "pzAddMessages",
			"RULE-UTILITY-FUNCTION PZCONTROL PZADDMESSAGES #20180713T133344.729 GMT",
			"08-01-01", "20180713T133344.729 GMT", "Pega-UIEngine", "Final" };

	public final String[] pzGetMetaData() {

		return (pzMetadataString);

	}

	public static String[] getRuleSetForUnqualifiedVersion() {
		return (new String[] { pzMetadataString[4], pzMetadataString[2] });
	}

	// Calls the three-argument pzAddMessages through a dynamically linked call site
	private static void pzAddMessages08_01_01Bootstrap(StreamBuilderToolKit tools) {

		// Slot 0 holds the linked call site; null means no call has stored one yet.
		LinkageCell pzAddMessages08_01_01Site$no = LinkageCell.cells.get(0);

		if (pzAddMessages08_01_01Site$no == null) {
			try {
				// Two threads may both build a site here, but keep stores only the first one, and
				// both then use the stored cell.
				pzAddMessages08_01_01Site$no = LinkageCell
						.keep(0,
								LinkageCell
										.site(pzAddMessages08_01_01$topMH(),
												MethodHandles.lookup(),
												"pzAddMessages",
												pzAddMessages08_01_01Type(),
												"pega_uiengine_pzcontrol",
												"pzAddMessages--(StreamBuilderToolKit,String,String)"),
								null);
			} catch (LinkageError thrown) {
				// The error is stored in slot 0, so later calls rethrow it from get() instead of
				// trying to link again.
				pzAddMessages08_01_01Site$no = LinkageCell.keep(0, null,
						thrown);
			}

		}

		// invokeExact needs the static argument types to match the site type exactly:
		// StreamBuilderToolKit, String, String, returning void. site() has already checked the
		// target against that type. An empty layout format and "false" are passed as fixed values.
		try {

			((CallSite) pzAddMessages08_01_01Site$no.get()).getTarget()
					.invokeExact(tools, "",
							"false");
		} catch (Throwable thrown) {
			// pass rethrows any Throwable unchanged, checked ones included, without wrapping it.
			// The leading throw only satisfies the compiler, because pass never returns.
			throw LinkageCell.pass(thrown);
		}

	}

	private static final MethodHandle pzAddMessages08_01_01$topMH() {
		// Slot 1 caches the bootstrap handle, so calls after a stored result skip the reflective
		// lookup.
		LinkageCell topMH$no = LinkageCell.cells.get(1);
		if (topMH$no != null) {
			return (MethodHandle) topMH$no.get();
		} else {
			try {
				topMH$no = LinkageCell
						.keep(1,
								MethodHandles
										.lookup()
										.findStatic(
												IdyLibraryCallLinkageHandler.class,
												"linkFunction",
												pzAddMessages08_01_01TopType()),
								null);
			} catch (ReflectiveOperationException thrown) {
				// failure converts the reflective exception to the matching LinkageError, for
				// example NoSuchMethodException to NoSuchMethodError, so that it fits the cell's
				// err field.
				topMH$no = LinkageCell.keep(1, null, LinkageCell.failure(thrown));
			} catch (LinkageError thrown) {
				topMH$no = LinkageCell.keep(1, null, thrown);
			}

		}
		// If the lookup failed, get() throws the cached error. That error reaches the caller's
		// LinkageError catch and is stored for slot 0 too.
		return (MethodHandle) topMH$no.get();
	}

	/**
	 * Signature of linkFunction: lookup, name, call type and an Object array of extra arguments,
	 * returning a CallSite.
	 */
	private static final MethodType pzAddMessages08_01_01TopType() {
		return (MethodType.methodType(CallSite.class, MethodHandles.Lookup.class,
				String.class, MethodType.class, Object[].class));
	}

	private static final MethodType pzAddMessages08_01_01Type() {
		return (MethodType.methodType(void.class, StreamBuilderToolKit.class,
				String.class, String.class));
	}

	private static final class LinkageCell {

		/**
		 * Holds two slots shared by all calls in this class: 0 for the call site and 1 for the
		 * bootstrap handle.
		 */
		static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<LinkageCell>(
				2);

		final Object val;
		final LinkageError err;

		private LinkageCell(Object val, LinkageError err) {
			this.val = val;
			this.err = err;
		}

		/**
		 * compareAndSet only fills an empty slot, so the first cell stored wins. The return value
		 * is whatever the slot holds, which may be another thread's cell.
		 */
		static LinkageCell keep(int index, Object val, LinkageError err) {
			cells.compareAndSet(index, null, new LinkageCell(val, err));
			return cells.get(index);
		}

		Object get() {
			if (err != null)
				throw err;
			return val;
		}

		@SuppressWarnings("unused")
		static Object constant(MethodHandle bootstrap, Object... args) {
			try {
				if (bootstrap.type().parameterCount() < 2
						|| bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>) args[2]).invoke(
						bootstrap.invokeWithArguments(args));
			} catch (Error exc) {
				throw exc;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		/**
		 * The args are laid out as lookup, name, type and then the extra strings, so args[2] is
		 * the expected MethodType. Errors pass through as they are, and other throwables become
		 * BootstrapMethodError.
		 */
		static Object site(MethodHandle bootstrap, Object... args) {
			try {
				Object site = bootstrap.invokeWithArguments(args);
				if (!(site instanceof CallSite)) {
					throw new ClassCastException();
				}
				if (!((CallSite) site).getTarget().type().equals(args[2])) {
					throw new WrongMethodTypeException();
				}
				return site;
			} catch (Error exc) {
				throw exc;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		static LinkageError failure(ReflectiveOperationException cause) {
			if (cause.getCause() instanceof LinkageError)
				return (LinkageError) cause.getCause();
			LinkageError err = new IncompatibleClassChangeError(
					cause.getMessage());
			if (cause instanceof IllegalAccessException)
				err = new IllegalAccessError(cause.getMessage());
			if (cause instanceof NoSuchMethodException)
				err = new NoSuchMethodError(cause.getMessage());
			if (cause instanceof NoSuchFieldException)
				err = new NoSuchFieldError(cause.getMessage());
			err.initCause(cause.getCause() == null ? cause : cause.getCause());
			return err;
		}

		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
			throw (T) e;
		}

	}

}
