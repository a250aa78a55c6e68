/*
 * Declares the ascending or descending sort direction, with a lenient text parser.
 */
package com.lanritec.belvarex.data.external.access;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * sort-order specifier
 */
public interface SortOrder
{
    /** Revision info. */
    public static final String VERSION = ModuleVersion.register("$Id: SortOrder.java 28680 2012-06-04 11:39:03Z MaryMajor $");

    public static enum Direction
    {
        
        ASCENDING,
        DESCENDING;

        public static Direction parse(String aRep)
        {
            // Only the first letter counts: "desc" or "Down" give DESCENDING, and anything else,
            // including "", gives ASCENDING; a null argument throws.
            if(aRep.startsWith("d") || aRep.startsWith("D"))
            {
                return DESCENDING;
            }
            return ASCENDING;
        }

    }
}
