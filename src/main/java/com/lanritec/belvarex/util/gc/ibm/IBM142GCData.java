/*
 * Numbers the fields of a garbage-collection event from 0 to 18 and gives each field a name in
 * FIELD_DESCRS at the same index. IBM142GCDetail.getFieldType maps a name back to its number, and
 * setField uses the number to choose which value to store.
 */
package com.lanritec.belvarex.util.gc.ibm;

import com.lanritec.belvarex.priv.ModuleVersion;

public interface IBM142GCData
{
    public static final String COPYRIGHT = "Copyright (c) 2007  Example Vendor";
    public static final String VERSION = ModuleVersion.register("$Id: IBM142GCData.java,v 1.1 2007/02/05 16:41:40 jsmith Exp $");

    public static final int HL_TYPE = 0;
    public static final int HL_ID = 1;
    public static final int GC_ID = 2;
    public static final int AF_AMOUNT = 3;
    public static final int AF_ACTION = 4;
    public static final int AF_MAINHEAP = 5;
    public static final int AF_MAINHEAPFREE = 6;
    public static final int AF_WILDERNESS = 7;
    public static final int AF_WILDERNESS_FREE = 8;
    public static final int HL_DURATION = 9;
    public static final int GC_BYTES_FREED = 10;   
    public static final int GC_BYTES_CURRENTLY_FREE = 11;
    public static final int GC_HEAP_TOTAL = 12;
    public static final int GC_MARK_TIME = 13;
    public static final int GC_SWEEP_TIME = 14;
    public static final int GC_COMPACT_TIME = 15;
    public static final int GC_DURATION = 16;
    public static final int GC_STATE = 17;

    public static final int GC_DATE = 18;

    /**
     * The order must follow the constants, so FIELD_DESCRS[GC_DATE] is "GC_DATE"; adding a field
     * needs both a constant and a name at its index.
     */
    public static final String[] FIELD_DESCRS =
    {   "HL_TYPE", "HL_ID", "GC_ID", "AF_AMOUNT",
        "AF_ACTION", "AF_MAINHEAP", "AF_MAINHEAPFREE", "AF_WILDERNESS",
        "AF_WILDERNESS_FREE","HL_DURATION", "GC_BYTES_FREED", "GC_BYTES_CURRENTLY_FREE",
        "GC_HEAP_TOTAL", "GC_MARK_TIME", "GC_SWEEP_TIME",
        "GC_COMPACT_TIME", "GC_DURATION", "GC_STATE", "GC_DATE"
    };
}
