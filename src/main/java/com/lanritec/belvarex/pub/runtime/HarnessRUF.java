/*
 * A static pass-through that cannot be instantiated: each method forwards its arguments unchanged
 * and returns the library's result as is, with no checks or caching.
 */
package com.lanritec.belvarex.pub.runtime;

import java.util.Set;

import com.belvarex.generated.pega_uiengine_harness;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * The harness rule utility functions that the control runtime calls from Java: each hands the
 * call on to the function of the UI engine's harness library (pega_uiengine_harness), which
 * resolves the function's rule for the current rulesets and runs it.
 */
public final class HarnessRUF
{
    public static final String VERSION = ModuleVersion.register("$Id: HarnessRUF.java $");

    /**
     * The private constructor leaves only the static methods in use.
     */
    private HarnessRUF()
    {
    }

    /**
     * The property references of a when expression that a client-side when evaluates, as text.
     */
    public static String getClientWhenProperties(String aWhen)
    {
        return pega_uiengine_harness.GetClientWhenProperties(aWhen);
    }

    /**
     * The property references of a when expression to register with the change tracker; with
     * aAddDelete, list additions and removals are tracked too (entries marked "$@+-").
     */
    public static Set getPropsForTracking(boolean aAddDelete, String aWhen)
    {
        // Returns a raw Set, as the library gives it back. Each entry is a reference that
        // getPropertyNameForTracking maps to the name the change tracker uses.
        return pega_uiengine_harness.pzGetPropsForTracking(aAddDelete, aWhen);
    }

    /**
     * The property name under which the change tracker tracks a reference from
     * getPropsForTracking.
     */
    public static String getPropertyNameForTracking(String aPropertyReference)
    {
        return pega_uiengine_harness.pzGetPropertyNameForTracking(aPropertyReference);
    }
}
