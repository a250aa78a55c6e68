package com.lanritec.belvarex.priv.compare;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * A collection element
 */
public interface CollectionElementDifference extends Difference
{
    /**
     * Registers this file's revision string with ModuleVersion when the interface is first
     * initialized.
     */
    public static final String VERSION = ModuleVersion.register("$Id: CollectionElementDifference.java 164423 2015-11-19 19:59:47Z devuser1 $");

    /**
     * index of the element in the before page
     * @return the index of the element in the before page
     */
    public String getSubscriptBefore();

    /**
     * index of the element in the after page
     * @return the index of the element in the after page
     */
    public String getSubscriptAfter();

    /**
     * difference descriptor for the element's value
     * @return difference descriptor for the element's value
     */
    public Difference getValueDifference();
}
