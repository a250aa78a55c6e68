/*
 * Builds a layout identifier from the current date and time; the String argument is never read.
 * Four library calls are linked lazily: each private wrapper checks its slot in one shared
 * AtomicReferenceArray and links its call site on first use. It caches either the site or the
 * LinkageError, then invokes the site's target with an exact signature. Slot 1 holds the bootstrap
 * handle that all four sites are linked through. Slots 0, 2, 3 and 4 hold the date, format, strip
 * and trim sites.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler;

public class pzGenerateLayoutIdentifier_080101_7663736196161815316 extends pega_uiengine_harness implements Function {

    private static final LogHelper oLog = new LogHelper(pega_uiengine_harness.class);

    @Override
    public Object invoke(Object[] aArgs) throws Exception {
        // The single argument is cast to String and passed on, but the called method ignores it.
        return pzGenerateLayoutIdentifier08_01_01((String)
            aArgs[0]);
    }

public static final String pzGenerateLayoutIdentifier08_01_01 (String stringText) {
    // The stamp is fetched, reformatted with the pattern and two null arguments, stripped and
    // trimmed, each step feeding the next.
    String dateTimeStamp = getCurrentDateTime();
    dateTimeStamp = formatDateTime(dateTimeStamp, "yyyy-MM-ddHHmmssSSSS", null, null);
    String layoutIdentifier = stripSpecialChars(dateTimeStamp);
    layoutIdentifier = trim(layoutIdentifier);
    return layoutIdentifier;
}
	private static final String[] pzMetadataString = {
					"pzGenerateLayoutIdentifier",
					"RULE-UTILITY-FUNCTION HARNESS PZGENERATELAYOUTIDENTIFIER--(STRING) #20180713T133339.807 GMT",
					"08-01-01",
					"20180713T133339.807 GMT",
					"Pega-UIEngine",
					"Final"
};


	@Override
	public final String[] pzGetMetaData() { return pzMetadataString; }
	public static String[] getRuleSetForUnqualifiedVersion() {
		return new String[] {pzMetadataString[4],pzMetadataString[2]};
	}

// Lazily linked call sites and bootstrap handle, cached per slot
private static final class Linkage {

    /**
     * Five slots: 0 current date-time, 1 bootstrap handle, 2 format, 3 strip, 4 trim.
     */
    static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells =
        new java.util.concurrent.atomic.AtomicReferenceArray<>(5);

    /**
     * Exactly one of value and error is set by the callers in this file.
     */
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
        this.value = value;
        this.error = error;
    }

    /**
     * compareAndSet makes the first stored result win; a thread that linked in parallel drops its
     * own result and returns the one already in the slot, so every caller sees the same site or
     * the same error.
     */
    static Linkage keep(int index, Object value, LinkageError error) {
        cells.compareAndSet(index, null, new Linkage(value, error));
        return cells.get(index);
    }

    /**
     * A cached error is rethrown on every call, so a failed link keeps failing without retrying
     * the bootstrap.
     */
    Object get() {
        if (this.error != null) {
            throw this.error;
        }
        return this.value;
    }

    /**
     * args[2] is the requested MethodType, so the linked target must have exactly that type. The
     * ClassCastException and WrongMethodTypeException are not Errors, so the Throwable catch wraps
     * them in BootstrapMethodError like any other non-Error failure.
     */
    static Object site(java.lang.invoke.MethodHandle bootstrap, Object... args) {
        try {
            Object made = bootstrap.invokeWithArguments(args);
            if (!(made instanceof java.lang.invoke.CallSite)) {
                throw new ClassCastException();
            }
            if (!((java.lang.invoke.CallSite) made).getTarget().type().equals(args[2])) {
                throw new java.lang.invoke.WrongMethodTypeException();
            }
            return made;
        } catch (Error e) {
            throw e;
        } catch (Throwable t) {
            throw new BootstrapMethodError(t);
        }
    }

    static Object constant(java.lang.invoke.MethodHandle bootstrap, Object... args) {
        try {
            if (bootstrap.type().parameterCount() < 2 ||
                bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
                throw new BootstrapMethodError();
            }
            return java.lang.invoke.MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap
                .invokeWithArguments(args));
        } catch (Error e) {
            throw e;
        } catch (Throwable t) {
            throw new BootstrapMethodError(t);
        }
    }

    /**
     * Maps a reflective failure to a linkage error. A cause that is already a LinkageError is
     * returned as is; otherwise IncompatibleClassChangeError is the default, replaced by the
     * matching error type. For example, a NoSuchMethodException without a cause becomes a
     * NoSuchMethodError whose cause is that exception.
     */
    static LinkageError failure(ReflectiveOperationException e) {
        if (e.getCause() instanceof LinkageError) {
            return (LinkageError) e.getCause();
        }
        LinkageError error = new IncompatibleClassChangeError(e.getMessage());
        if (e instanceof IllegalAccessException) {
            error = new IllegalAccessError(e.getMessage());
        }
        if (e instanceof NoSuchMethodException) {
            error = new NoSuchMethodError(e.getMessage());
        }
        if (e instanceof NoSuchFieldException) {
            error = new NoSuchFieldError(e.getMessage());
        }
        error.initCause(e.getCause() == null ? e : e.getCause());
        return error;
    }

    /**
     * Rethrows any Throwable without declaring it, since the cast to T is erased. The
     * RuntimeException return type lets callers write throw Linkage.pass(t); it never actually
     * returns.
     */
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
        throw (T) t;
    }

}

@SuppressWarnings("all")
private static String getCurrentDateTime() {
    Linkage site = Linkage.cells.get(0);
    // Only the first call, or racing first calls, pay for linking; later calls take the cached
    // slot.
    if (site == null) try {
        site = Linkage.keep(0, Linkage.site(bootstrapHandle(),
            java.lang.invoke.MethodHandles.lookup(), "CurrentDateTime",
            noArgsStringType(), "pega_rules_datetime",
            "CurrentDateTime--()"), null);
    } catch (LinkageError error) {
        // Storing the error means later calls rethrow it from get() instead of linking again.
        site = Linkage.keep(0, null, error);
    }
    try {
        // invokeExact needs the call-site shape exactly (no arguments, String result), which is
        // why the result is cast to String inline.
        return (String) ((java.lang.invoke.CallSite) site.get()).getTarget().invokeExact();
    } catch (Throwable t) {
        throw Linkage.pass(t);
    }
}

@SuppressWarnings("all")
private static java.lang.invoke.MethodHandle bootstrapHandle() {
    // The handle is looked up once and shared by all four call sites through slot 1.
    Linkage handle = Linkage.cells.get(1);
    if (handle == null) try {
        handle = Linkage.keep(1,
            java.lang.invoke.MethodHandles.lookup().findStatic(IdyLibraryCallLinkageHandler.class,
                "linkFunction", linkerType()), null);
    } catch (ReflectiveOperationException e) {
        // Reflective lookup failures are turned into LinkageErrors so they can be cached and
        // rethrown like other link failures.
        handle = Linkage.keep(1, null, Linkage.failure(e));
    } catch (LinkageError error) {
        handle = Linkage.keep(1, null, error);
    }
    return (java.lang.invoke.MethodHandle) handle.get();
}

@SuppressWarnings("all")
private static java.lang.invoke.MethodType linkerType() {
    Class<?>[] parameters = {
        java.lang.invoke.MethodHandles.Lookup.class, String.class,
        java.lang.invoke.MethodType.class, Object[].class
    };
    return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, parameters);
}

@SuppressWarnings("all")
private static java.lang.invoke.MethodType noArgsStringType() {
    Class<?>[] empty = {};
    return java.lang.invoke.MethodType.methodType(String.class, empty);
}

@SuppressWarnings("all")
private static String formatDateTime(String param0, String param1, String param2, String param3) {
    // Same lazy link-cache-invoke sequence as the other wrappers, using slot 2 and a four-String
    // signature.
    Linkage site = Linkage.cells.get(2);
    if (site == null) try {
        site = Linkage.keep(2, Linkage.site(bootstrapHandle(),
            java.lang.invoke.MethodHandles.lookup(), "FormatDateTime",
            fourStringsType(), "pega_rules_datetime",
            "FormatDateTime--(String,String,String,String)"), null);
    } catch (LinkageError error) {
        site = Linkage.keep(2, null, error);
    }
    try {
        // The four String arguments and the String cast must match fourStringsType exactly, or
        // invokeExact throws.
        return (String) ((java.lang.invoke.CallSite) site.get()).getTarget().invokeExact(param0, param1, param2, param3);
    } catch (Throwable t) {
        throw Linkage.pass(t);
    }
}

@SuppressWarnings("all")
private static java.lang.invoke.MethodType fourStringsType() {
    Class<?>[] parameters = {
        String.class, String.class, String.class, String.class
    };
    return java.lang.invoke.MethodType.methodType(String.class, parameters);
}

@SuppressWarnings("all")
private static String stripSpecialChars(String param0) {
    // Slot 3; shares oneStringType with trim but links a different library function.
    Linkage site = Linkage.cells.get(3);
    if (site == null) try {
        site = Linkage.keep(3, Linkage.site(bootstrapHandle(),
            java.lang.invoke.MethodHandles.lookup(), "stripSpecialChars",
            oneStringType(), "pega_rules_string",
            "stripSpecialChars--(String)"), null);
    } catch (LinkageError error) {
        site = Linkage.keep(3, null, error);
    }
    try {
        return (String) ((java.lang.invoke.CallSite) site.get()).getTarget().invokeExact(param0);
    } catch (Throwable t) {
        throw Linkage.pass(t);
    }
}

@SuppressWarnings("all")
private static java.lang.invoke.MethodType oneStringType() {
    Class<?>[] parameters = {
        String.class
    };
    return java.lang.invoke.MethodType.methodType(String.class, parameters);
}

@SuppressWarnings("all")
private static String trim(String param0) {
    // Slot 4, the last slot in the five-element array.
    Linkage site = Linkage.cells.get(4);
    if (site == null) try {
        site = Linkage.keep(4, Linkage.site(bootstrapHandle(),
            java.lang.invoke.MethodHandles.lookup(), "trim",
            oneStringType(), "pega_rules_string",
            "trim--(String)"), null);
    } catch (LinkageError error) {
        site = Linkage.keep(4, null, error);
    }
    try {
        return (String) ((java.lang.invoke.CallSite) site.get()).getTarget().invokeExact(param0);
    } catch (Throwable t) {
        throw Linkage.pass(t);
    }
}
}
