/*
 * Validates one grid row by passing each of its cells, one at a time, to a cell validator in
 * another library that is reached through a lazily linked call site. The entry point reads the
 * row's page, walks its pyCells list and calls validateCell for each cell with the class name and
 * the three flags unchanged. On first use validateCell links through bootstrapHandle and Linkage.
 * The call site, or the error raised while linking it, is cached in a two-slot array shared by all
 * callers, so later calls skip linking.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;

public class ValidateRow_080101_956293977317364495 extends pega_uiengine_harnessvalidate implements Function 
{
	private static final LogHelper oLog = new LogHelper(pega_uiengine_harnessvalidate.class);
	/**
	 * Positional adapter for the Function interface. The five arguments are cast in order and the
	 * three Boolean ones are unboxed, so a null in slots 2 to 4 throws NullPointerException. The
	 * result is null because the row validation returns nothing.
	 */
	public Object invoke(Object[] aArgs) throws Exception 
	{
		ValidateRow08_01_01(
			(ClipboardProperty)aArgs[0],
			(String)aArgs[1],
			(Boolean)aArgs[2],
			(Boolean)aArgs[3],
			(Boolean)aArgs[4]
		);
		return null;
	}

	public static final void ValidateRow08_01_01(ClipboardProperty cp_thisRow, String strClassName, boolean bJSRCompliance, boolean bLocalize, boolean bDesignMode)  //PRIV
	{
		com.lanritec.belvarex.pub.context.PRThread thisThread;
		com.lanritec.belvarex.pub.runtime.PublicAPI tools;

		thisThread = com.lanritec.belvarex.pub.context.ThreadContainer.get();
		tools = thisThread.getPublicAPI();

		// The row property must hold a page, and each element iterated from its pyCells property
		// is cast to ClipboardProperty.
		com.lanritec.belvarex.pub.clipboard.ClipboardPage pg_thisRow = cp_thisRow.getPageValue();
		com.lanritec.belvarex.pub.clipboard.ClipboardProperty cp_pyCells = pg_thisRow.getProperty("pyCells");

		//iterate through each cell, calling utility function to validate cell
	    java.util.Iterator iter_pyCells = cp_pyCells.iterator();
		// An empty pyCells list validates nothing. Exceptions from validateCell are not caught
		// here, so the first failing cell ends the loop.
		while(iter_pyCells.hasNext()) {
		com.lanritec.belvarex.pub.clipboard.ClipboardProperty cl_property = (com.lanritec.belvarex.pub.clipboard.ClipboardProperty) iter_pyCells.next();
		    validateCell(cl_property, strClassName, bJSRCompliance, bLocalize, bDesignMode);
		}

		return;
	}

	/**
	 * getRuleSetForUnqualifiedVersion reads entries 4 and 2, so reordering this array changes what
	 * it returns.
	 */
	private static final String[] pzMetadataString = { "ValidateRow", "RULE-UTILITY-FUNCTION HARNESSVALIDATE VALIDATEROW #20180713T133341.463 GMT", "08-01-01", "20180713T133341.463 GMT", "Pega-UIEngine", "Final" }; //PRIV
	public final String[] pzGetMetaData() { return pzMetadataString; } //PRIV
	public static String[] getRuleSetForUnqualifiedVersion() { return new String[] { pzMetadataString[4], pzMetadataString[2] }; } //PRIV

	/**
	 * Cache slot 0 holds this call site. It is linked with the target name, the void
	 * five-parameter type and two qualifying strings. If linking throws a LinkageError, that error
	 * is stored in its place and every later call rethrows it without trying to link again.
	 */
	private static void validateCell(com.lanritec.belvarex.pub.clipboard.ClipboardProperty cell,java.lang.String className,boolean jsrCompliance,boolean localize,boolean designMode) { // ValidateCell(HarnessValidate)
		Linkage linked;
		if ((linked = Linkage.cache.get(0)) == null) {
			try {
				linked = Linkage.store(0, Linkage.bootstrap(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "ValidateCell", validateCellType(), "pega_uiengine_harnessvalidate", "ValidateCell--(ClipboardProperty,String,boolean,boolean,boolean)"), null);
			} catch (LinkageError error) {
				linked = Linkage.store(0, null, error);
			}
		}
		// invokeExact needs the argument types to match validateCellType exactly, which bootstrap
		// has already checked. Anything the target throws, checked or not, is passed on unwrapped
		// through rethrow.
		try {
			((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(cell, className, jsrCompliance, localize, designMode);
		} catch (java.lang.Throwable thrown) {
			throw Linkage.<java.lang.RuntimeException>rethrow(thrown);
		}
	}

    /**
     * Slot 1 caches the handle to the static linkFunction bootstrap method. A failed lookup is
     * converted by failure into the matching LinkageError and cached, so get() throws it now and
     * on every later call.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage lk;
        if ((lk = Linkage.cache.get(1)) == null) {
            try {
                lk = Linkage.store(1, MethodHandles.lookup().findStatic(IdyLibraryCallLinkageHandler.class, "linkFunction", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                lk = Linkage.store(1, null, Linkage.failure(e));
            } catch (LinkageError e) {
                lk = Linkage.store(1, null, e);
            }
        }
        return (MethodHandle) lk.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class});
    }

    private static MethodType validateCellType() {
        // Must match validateCell's parameters exactly: bootstrap compares the linked target's
        // type with it, and invokeExact relies on that match.
        return MethodType.methodType(void.class, new Class<?>[]{com.lanritec.belvarex.pub.clipboard.ClipboardProperty.class, String.class, boolean.class, boolean.class, boolean.class});
    }

    // Lazily linked library call sites; each cell holds a linked value or the error raised while linking it.
    private static final class Linkage {
        final Object value;
        final java.lang.LinkageError error;
        static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cache;

        Linkage(Object v, java.lang.LinkageError e) {
            this.value = v;
            this.error = e;
        }

        /**
         * compareAndSet only fills an empty slot. If two threads link at the same time, the first
         * Linkage stored wins, and both get that same instance back from the re-read.
         */
        static Linkage store(int index, Object v, java.lang.LinkageError e) {
            cache.compareAndSet(index, null, new Linkage(v, e));
            return cache.get(index);
        }

        Object get() {
            if (this.error != null) {
                throw error;
            } else {
                return value;
            }
        }

        /**
         * args[2] is the expected MethodType because args begin with the lookup, the name and the
         * type. Errors pass through unchanged. Any other Throwable, including the two raised here,
         * becomes a BootstrapMethodError, which callers catch as a LinkageError and cache.
         */
        static Object bootstrap(MethodHandle bsmHandle, Object... args) {
            Object rc;
            try {
                rc = bsmHandle.invokeWithArguments(args);
                if (!(rc instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) rc).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
            } catch (Error ex) {
                throw ex;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
            return rc;
        }

        static Object constant(MethodHandle bsmHandle, Object... args) {
            try {
                if (bsmHandle.type().parameterCount() < 2 || bsmHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                } else {
                    return MethodHandles.identity((Class<?>) args[2]).invoke(bsmHandle.invokeWithArguments(args));
                }
            } catch (Error ex) {
                throw ex;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * A cause that is already a LinkageError is returned as is. Otherwise the error type
         * follows the exception type and defaults to IncompatibleClassChangeError. For example, a
         * NoSuchMethodException with no cause becomes a NoSuchMethodError whose cause is that
         * exception.
         */
        static LinkageError failure(ReflectiveOperationException re) {
            if (re.getCause() instanceof LinkageError) {
                return (LinkageError) re.getCause();
            } else {
                LinkageError err = new IncompatibleClassChangeError(re.getMessage());
                if (re instanceof IllegalAccessException) {
                    err = new IllegalAccessError(re.getMessage());
                }

                if (re instanceof NoSuchMethodException) {
                    err = new NoSuchMethodError(re.getMessage());
                }

                if (re instanceof NoSuchFieldException) {
                    err = new NoSuchFieldError(re.getMessage());
                }

                ((LinkageError) err).initCause(re.getCause() == null ? re : re.getCause());
                return (LinkageError) err;
            }
        }

        /**
         * The cast to T is erased, so any Throwable, checked ones included, is thrown unwrapped.
         * Callers write throw before the call only to satisfy the compiler, because it never
         * returns.
         */
        static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
            throw (T) t;
        }

        static {
            // Slot 0 holds the validateCell call site and slot 1 the bootstrap handle.
            cache = new java.util.concurrent.atomic.AtomicReferenceArray<>(2);
        }
    }

}
