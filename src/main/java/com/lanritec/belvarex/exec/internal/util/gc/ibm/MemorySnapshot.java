/*
 * Holds free and total byte counts for the nursery, tenured, soa and loa areas, plus the nursery
 * tenure age, as read from one snapshot by IBM150GCParser; areas not present stay 0.
 */
package com.lanritec.belvarex.exec.internal.util.gc.ibm;

import com.lanritec.belvarex.priv.ModuleVersion;

public class MemorySnapshot {
    public static final String COPYRIGHT = "Copyright (c) 2007  Example Corp.";

    public static final String VERSION = ModuleVersion.register(
            "$Id: MemorySnapshot.java 0 2019-10-10 14:59:04Z - $");

    public long nurseryFreeBytes;

    public long nurseryTotalBytes;

    /** Tenure age reported for the nursery. */
    public int tenureAge;

    public long tenuredFreeBytes;

    public long tenuredTotalBytes;

    public long soaFreeBytes;

    public long soaTotalBytes;

    public long loaFreeBytes;

    public long loaTotalBytes;

}
