/*
 * Validates each row of a table property by calling an externally linked ValidateRow function,
 * passing along a class name and three flags. The static entry point first fetches the current
 * thread's PublicAPI through ThreadContainer. If there is none, it logs a fatal message and
 * validates nothing. ValidateRow is linked lazily on first use through
 * IdyLibraryCallLinkageHandler.linkFunction. The bootstrap handle is cached in cell 1 of a
 * two-cell AtomicReferenceArray and the call site in cell 0, and failures are cached too, so a
 * failed link is rethrown on each call.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class ValidateGrid_080101_4993818277468333791 extends pega_uiengine_harnessvalidate implements Function {
    private static final LogHelper oLog = new LogHelper(pega_uiengine_harnessvalidate.class);

    public Object invoke(Object[] aArgs) throws Exception {

        ValidateGrid08_01_01((ClipboardProperty) (aArgs[0]), (String) (aArgs[1]), ((Boolean) aArgs[2]).booleanValue(), ((Boolean) aArgs[3]).booleanValue(), ((Boolean) aArgs[4]).booleanValue());
        return null;
    }

    /**
     * The API reference is only tested for presence; rows are processed only when the current
     * thread supplies one.
     */
    public static final void ValidateGrid08_01_01(ClipboardProperty cp_Table, final String strClassName, final boolean bJSRCompliance, final boolean bLocalize, final boolean bDesignMode) {
        PublicAPI tools = null;
        PRThread thisThread = ThreadContainer.get();
        if (thisThread != null) {
            tools = thisThread.getPublicAPI();
        }

        if (tools != null) {
            // Rows are read from the "pyRows" property, and each element the iterator returns is
            // treated as a row property.
            ClipboardProperty cp_rows = (ClipboardProperty) cp_Table.getProperty("pyRows");
            final Iterator iter_rows = cp_rows.iterator();
            while (iter_rows.hasNext()) {
                // Rows are validated one at a time in iterator order. An exception from one row
                // propagates through pass and ends the loop, so later rows are left unvalidated.
                validateRow((ClipboardProperty) iter_rows.next(), strClassName, bJSRCompliance, bLocalize, bDesignMode);
            }
        } else {
            oLog.fatal(" Could not obtain the tools reference");
        }
    }

    private static final String pzMetadataString[] = { "ValidateGrid", "RULE-UTILITY-FUNCTION HARNESSVALIDATE VALIDATEGRID #20180713T133341.458 GMT", "08-01-01", "20180713T133341.458 GMT", "Pega-UIEngine", "Final" };

    public final String[] pzGetMetaData() {
        return pzMetadataString;
    }

    public static String[] getRuleSetForUnqualifiedVersion() { return new String[] { pzMetadataString[4], pzMetadataString[2] }; }

    /**
     * Links ValidateRow on first use with the lookup, the name "ValidateRow", the expected
     * five-parameter void type, and two strings naming the library and the function signature. A
     * LinkageError is stored in cell 0 so that later calls rethrow it.
     */
    private static void validateRow(ClipboardProperty row, String className, boolean jsrCompliance, boolean localize, boolean designMode) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "ValidateRow", validateRowType(), "pega_uiengine_harnessvalidate", "ValidateRow--(ClipboardProperty,String,boolean,boolean,boolean)"), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }

        // With no result and no cast, the call-site signature is
        // (ClipboardProperty,String,boolean,boolean,boolean)void, which must match validateRowType
        // exactly for invokeExact to succeed.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(row, className, jsrCompliance, localize, designMode);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Resolves linkFunction once and caches either the handle or a LinkageError in cell 1.
     * Reflective failures are first converted by failure() so that get() can throw them unchecked.
     */
    private static MethodHandle linkHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(IdyLibraryCallLinkageHandler.class, "linkFunction", linkFunctionType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    /**
     * This type must match linkFunction's declared parameters and CallSite return type for
     * findStatic to find it.
     */
    private static MethodType linkFunctionType() {
        final Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * The type that site() compares against the linked target's type; a mismatch raises
     * WrongMethodTypeException, which is then stored in cell 0.
     */
    private static MethodType validateRowType() {
        final Class<?>[] parameters = {ClipboardProperty.class, String.class, boolean.class, boolean.class, boolean.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Holds either a linked value or the LinkageError that linking produced; both fields are
     * final, so a cached entry never changes.
     */
    private static final class CallSiteLinkage {
        /**
         * Cell 0 holds the ValidateRow call site and cell 1 holds the bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray(2);

        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Only the first result stored in a cell is kept; a thread that loses a race on first use
         * gets the winner's entry back, not its own.
         */
        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        /**
         * Throws the cached error on every call once linking has failed, so the link is never
         * retried.
         */
        Object get() {
            if (this.error != null)
                throw this.error;
            else
                return this.value;
        }

        /**
         * The bootstrap result must be a CallSite whose target type equals arguments[2], the
         * expected MethodType. Errors are rethrown unchanged and anything else is wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object value = bootstrap.invokeWithArguments(arguments);
                if (!(value instanceof CallSite))
                    throw new ClassCastException();

                if (!((CallSite) value).getTarget().type().equals(arguments[2]))
                    throw new WrongMethodTypeException();

                return value;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Accepts only a bootstrap taking at least two parameters with a Lookup first. It returns
         * the bootstrap's result after passing it through an identity handle for the class in
         * arguments[2].
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();

                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Converts a reflective exception into the LinkageError that direct linkage would raise,
         * e.g. IllegalAccessException becomes IllegalAccessError and NoSuchFieldException becomes
         * NoSuchFieldError; a LinkageError cause is returned directly.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError)
                return (LinkageError) thrown.getCause();

            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException)
                error = new IllegalAccessError(thrown.getMessage());

            if (thrown instanceof NoSuchMethodException)
                error = new NoSuchMethodError(thrown.getMessage());

            if (thrown instanceof NoSuchFieldException)
                error = new NoSuchFieldError(thrown.getMessage());

            // The underlying cause is attached when present, otherwise the reflective exception
            // itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * The cast to the erased T is never checked, so checked exceptions from the target escape
         * callers that do not declare them.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
