package com.lanritec.belvarex.priv.compare;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.List;

/**
 * The difference when comparing two list-pages
 */
public interface CollectionDifference extends Difference
{
    /**
     * Registers this file's revision string with ModuleVersion when the interface is first
     * initialized.
     */
    public static final String VERSION = ModuleVersion.register("$Id: CollectionDifference.java 164423 2015-11-19 19:59:47Z devuser1 $");

    /**
     * list of difference elements between the two pages
     * @return difference elements
     */
    public List<CollectionElementDifference> getElementDifferences();
}
