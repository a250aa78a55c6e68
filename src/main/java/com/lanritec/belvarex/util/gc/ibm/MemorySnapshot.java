/*
 * Free and total byte counts for the nursery, tenured, soa and loa areas, plus the tenure age,
 * filled from one memory block. Missing elements or attributes leave a field at 0.
 */
package com.lanritec.belvarex.util.gc.ibm;

import com.lanritec.belvarex.priv.ModuleVersion;

public class MemorySnapshot
{
    public static final String COPYRIGHT =
            "Copyright (c) 2007  Example Corp.";
    public static final String VERSION =
            ModuleVersion.register("$Id: MemorySnapshot.java,v 1.1 2007/02/05 16:42:18 devuser Exp $");

    public long nurseryFreeBytes;
    public long nurseryTotalBytes;
    public int tenureAge;
    public long tenuredFreeBytes;
    public long tenuredTotalBytes;
    public long soaFreeBytes;
    public long soaTotalBytes;
    public long loaFreeBytes;
    public long loaTotalBytes;
}
