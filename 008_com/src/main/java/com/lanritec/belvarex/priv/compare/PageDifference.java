/*
 * Models the result of comparing two whole pages, with each compared entry reported as its own
 * Difference.
 */
package com.lanritec.belvarex.priv.compare;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.List;

/**
 * The difference when comparing two pages
 */
public interface PageDifference extends Difference
{
    public static final String VERSION = ModuleVersion.register("$Id: PageDifference.java 164423 2015-11-19 19:59:47Z devuser1 $");

    /**
     * Entries are typed as the base Difference, so string, collection or nested page differences
     * can share one list.
     */
    public List<Difference> getPageEntries();
}
