package com.lanritec.belvarex.priv.authorization;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.PrintWriter;

/**
 * Interface to provide a cache for the most recent/latest versions of rules
 * in a ruleset and the frequently used older versions of rules
 */
public interface IEffectiveDateListCache
{

    /**
     * The version string is registered with ModuleVersion when the interface is first initialized.
     */
    public static final String VERSION = ModuleVersion
            .register("$Id: IEffectiveDateListCache.java 0 2019-10-10 14:59:41Z - $");

    /**
     * Clears the cache
     */
    public abstract void clearCache();

    /**
     *
     * Clears only the most recent element
     *
     */
    public abstract void clearMostRecentElement();


    /**
     * Dumps the entire cache to the PrintWriter
     *
     * @param writer
     */
    public abstract void dumpReport(PrintWriter writer);
}
