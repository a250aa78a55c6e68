package com.lanritec.belvarex.monitor.external.pal;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * The type of a PAL property holding a statistics.
 * Allows the property to declare how it should be written to log or database.
 */
public class PALStatType {

    /* Prevents instantiation */
    private PALStatType() { }

    /* Counting property */
    public static final PALStatType oCount = new PALStatType();
    
    /* Average count property */
    public static final PALStatType oAverageCount = new PALStatType();

    /* Duration property - cpu and wall. */
    public static final PALStatType oDuration = new PALStatType();

    /** Elapsed time stats. */
    public static final PALStatType oElapsedDuration = new PALStatType();

    /**
     * This class is a type-safe enumeration: the constructor is private, so these four instances
     * are the only ones. Compare them by identity.
     */
    private static final String VERSION =
        ModuleVersion.register("$Id: PALStatType.java 164512 2015-11-20 09:01:46Z TaylorQuinn $");
}
