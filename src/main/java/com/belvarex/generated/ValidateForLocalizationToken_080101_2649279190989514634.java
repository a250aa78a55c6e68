/*
 * Adds the message "Harness-InvalidValueForLocalizationToken" to a property when its string value
 * is 64 characters or longer and an externally linked IsNotJSP function returns true for it. That
 * function is not called directly. On first use, isNotJSP looks up
 * IdyLibraryCallLinkageHandler.linkFunction as a bootstrap handle and runs it to obtain a
 * CallSite. Both results go into a two-cell AtomicReferenceArray: cell 1 holds the bootstrap
 * handle and cell 0 holds the call site. Linkage failures are stored as well, so every later call
 * rethrows the same error instead of retrying.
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
import java.util.concurrent.atomic.AtomicReferenceArray;

public class ValidateForLocalizationToken_080101_2649279190989514634 extends pega_procom_harness implements Function {
    private static final LogHelper oLog = new LogHelper(pega_procom_harness.class);

    public Object invoke(Object[] aArgs) throws Exception {

        ValidateForLocalizationToken08_01_01((ClipboardProperty) (aArgs[0]));
        return null;
    }

    public static final void ValidateForLocalizationToken08_01_01(ClipboardProperty cp_property) {
        String strValue = cp_property.getStringValue();
        if (isNotJSP(strValue)) {
            // The length test runs only for values that pass isNotJSP; a 63-character value is
            // accepted and a 64-character value gets the message.
            if (strValue.length() >= 64) {
                cp_property.addMessage("Harness-InvalidValueForLocalizationToken");
            }
        }
    }

    private static final String pzMetadataString[] = { "ValidateForLocalizationToken", "RULE-UTILITY-FUNCTION HARNESS VALIDATEFORLOCALIZATIONTOKEN #20180713T132451.245 GMT", "08-01-01", "20180713T132451.245 GMT", "Pega-ProCom", "Final" };

    public final String[] pzGetMetaData() {
        return pzMetadataString;
    }

    public static String[] getRuleSetForUnqualifiedVersion() { return new String[] { pzMetadataString[4], pzMetadataString[2] }; }

    /**
     * Bootstrap arguments are the lookup, the name "IsNotJSP", the expected (String)boolean type,
     * and two strings naming the library and the function signature; site checks the linked target
     * against that type.
     */
    private static boolean isNotJSP(String value) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "IsNotJSP", isNotJSPType(), "pega_procom_harness", "IsNotJSP--(String)"), null);
            } catch (LinkageError error) {
                // A LinkageError from linking is kept in cell 0 like a success, and get() throws
                // it on this and every later call.
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }

        try {
            // The (boolean) cast makes the call-site signature exactly (String)boolean, which
            // invokeExact requires; any other cast would throw WrongMethodTypeException.
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            // pass rethrows whatever the target throws, checked exceptions included, without
            // wrapping; its declared RuntimeException return type only lets the throw statement
            // compile.
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Resolves the bootstrap handle once per class and caches it in cell 1. A reflective failure
     * is converted to a LinkageError before being stored, so get() can rethrow it as an unchecked
     * error.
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
     * This type must match linkFunction's declared parameters (Lookup, String, MethodType,
     * Object[]) and its CallSite return type, or findStatic fails.
     */
    private static MethodType linkFunctionType() {
        final Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType isNotJSPType() {
        final Class<?>[] parameters = {String.class};
        return MethodType.methodType(boolean.class, parameters);
    }

    /**
     * Immutable holder for either a linked value or the LinkageError that linking raised.
     */
    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray(2);

        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet stores only into an empty cell, and the method then returns whatever the
         * cell holds. Threads that race on first use therefore all continue with the first stored
         * result, even if their own attempt differed.
         */
        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (this.error != null)
                throw this.error;
            else
                return this.value;
        }

        /**
         * Runs the bootstrap and requires a CallSite whose target type equals arguments[2]. Errors
         * pass through unchanged, and any other throwable is wrapped in BootstrapMethodError.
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
         * Requires a bootstrap with at least two parameters whose first is a Lookup. The
         * bootstrap's result is routed through an identity handle for the class in arguments[2],
         * so a value of the wrong type fails there.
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
         * A LinkageError cause is returned as is. Otherwise the exception is mapped to the
         * matching error subclass, defaulting to IncompatibleClassChangeError; for example,
         * NoSuchMethodException becomes NoSuchMethodError carrying the same message.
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

            // The new error's cause is the underlying cause when there is one, otherwise the
            // reflective exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Because of erasure, the cast to T is unchecked at runtime, so any throwable leaves this
         * method unchanged and undeclared.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
