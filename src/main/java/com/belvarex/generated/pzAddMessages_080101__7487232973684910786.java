/*
 * Forwards pzAddMessages with a toolkit and a layout format to the three-argument pzAddMessages
 * variant, adding "false" as the third string. The call goes through a call site that the
 * IdyLibraryCallLinkageHandler.linkFunction bootstrap links at run time. invoke casts the two
 * arguments and calls the static entry, which delegates to the bootstrap helper. The helper
 * resolves the bootstrap handle into cells slot 1 and the call site into slot 0 once, and reuses
 * them afterwards. A failure in either step is stored in place of the value, so every later call
 * throws the same error.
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
 * <code>pzAddMessages_080101__7487232973684910786</code> -
 * Rule-Utility-Function PZCONTROL pzAddMessages
 */
public class pzAddMessages_080101__7487232973684910786 extends
		pega_uiengine_pzcontrol implements Function {

	// Set up logging for this class
	private final static LogHelper oLog = new LogHelper(
			pega_uiengine_pzcontrol.class);

	/**
	 * Reads object[0] and object[1] only. A wrong type in either position fails the cast with
	 * ClassCastException before any linking happens.
	 */
	public Object invoke(Object[] object) throws Exception {
		pzAddMessages08_01_01((StreamBuilderToolKit) object[0],
				(java.lang.String) object[1]);
		return null;
	}

	public static final void pzAddMessages08_01_01(StreamBuilderToolKit tools,
			java.lang.String layoutFormatType) {
		pzAddMessages08_01_01Bootstrap(tools, layoutFormatType);
	}

	private static final String[] pzMetadataString = {
			"pzAddMessages",
			"RULE-UTILITY-FUNCTION PZCONTROL PZADDMESSAGES--(STREAMBUILDERTOOLKIT,STRING) #20180713T133344.733 GMT",
			"08-01-01", "20180713T133344.733 GMT", "Pega-UIEngine", "Final" };

	public final String[] pzGetMetaData() {

		return (pzMetadataString);

	}

	public static String[] getRuleSetForUnqualifiedVersion() {
		return (new String[] { pzMetadataString[4], pzMetadataString[2] });
	}

	// Calls the three-argument pzAddMessages through a dynamically linked call site
	private static void pzAddMessages08_01_01Bootstrap(
			StreamBuilderToolKit tools, java.lang.String layoutFormatType) {

		// A null slot means that neither a site nor a link failure has been stored yet.
		LinkageCell pzAddMessages08_01_01Site$no = LinkageCell.cells.get(0);

		if (pzAddMessages08_01_01Site$no == null) {
			try {
				// If threads race, each may run the bootstrap, but only the first cell stored is
				// kept, and every caller continues with it.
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
				// A LinkageError from the lookup or from site() is cached here, so the link is
				// never retried.
				pzAddMessages08_01_01Site$no = LinkageCell.keep(0, null,
						thrown);
			}

		}

		// The call type must match exactly for invokeExact: tools, layoutFormatType and "false"
		// are statically StreamBuilderToolKit, String and String, with a void result.
		// layoutFormatType is passed through as given, null included.
		try {

			((CallSite) pzAddMessages08_01_01Site$no.get()).getTarget()
					.invokeExact(tools, layoutFormatType,
							"false");
		} catch (Throwable thrown) {
			// Rethrows the target's exception as it is, checked or not, without wrapping it in a
			// RuntimeException.
			throw LinkageCell.pass(thrown);
		}

	}

	private static final MethodHandle pzAddMessages08_01_01$topMH() {
		// Returns the cached handle, or the cached error via get(), when slot 1 is already filled.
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
				// Maps the reflective failure to a LinkageError so it can be cached and rethrown
				// like any other link failure.
				topMH$no = LinkageCell.keep(1, null, LinkageCell.failure(thrown));
			} catch (LinkageError thrown) {
				topMH$no = LinkageCell.keep(1, null, thrown);
			}

		}
		return (MethodHandle) topMH$no.get();
	}

	/**
	 * Shape that linkFunction must have: Lookup, String name, MethodType and an Object array,
	 * returning a CallSite.
	 */
	private static final MethodType pzAddMessages08_01_01TopType() {
		return (MethodType.methodType(CallSite.class, MethodHandles.Lookup.class,
				String.class, MethodType.class, Object[].class));
	}

	/**
	 * site() compares the target type against this, so a bootstrap returning any other signature
	 * fails with WrongMethodTypeException.
	 */
	private static final MethodType pzAddMessages08_01_01Type() {
		return (MethodType.methodType(void.class, StreamBuilderToolKit.class,
				String.class, String.class));
	}

	/**
	 * Write-once holder: either val is set and err is null, or err is set, and get() throws it.
	 */
	private static final class LinkageCell {

		static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<LinkageCell>(
				2);

		final Object val;
		final LinkageError err;

		private LinkageCell(Object val, LinkageError err) {
			this.val = val;
			this.err = err;
		}

		/**
		 * Returns the slot's stored cell rather than the new one, so a cell that lost the race is
		 * discarded.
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
		 * Fails with ClassCastException if the bootstrap returns no CallSite. Non-Error throwables
		 * are wrapped in BootstrapMethodError.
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

		/**
		 * An existing LinkageError cause is returned as is. Otherwise IncompatibleClassChangeError
		 * is the default, replaced by IllegalAccessError, NoSuchMethodError or NoSuchFieldError
		 * according to the exception type, with the original kept as cause.
		 */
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
