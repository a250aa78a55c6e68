/*
 * Gives each value a GC detail can hold a slot number, which pattern field mappings pass to the
 * detail's setter, with a parallel name array for looking up slots by name.
 */
package com.lanritec.belvarex.exec.internal.util.gc.jrockit;

import com.lanritec.belvarex.priv.ModuleVersion;

public interface JRockitGCData
{
    public final static String COPYRIGHT =	"Copyright (c) 2008  Example Software Corp." ;

    public static final String VERSION = ModuleVersion.register("$Id: JRockitGCData.java 0 2019-10-10 14:59:04Z - $");

    // position in gc data array for various values
    static final int EVENT_TIME = 0;
    static final int EVENT_START = 1;
    static final int EVENT_END = 2;
    static final int COLLECTION_TYPE = 3;
    static final int PRE_COLLECTION_USED_MEM = 4;
    static final int POST_COLLECTION_USED_MEM = 5;
    static final int TOTAL_MEM = 6;
    static final int DURATION = 7;

    /**
     * Kept in slot order, since a name's index is its slot number; for example, "TOTAL_MEM" sits
     * at index 6.
     */
    static final String[] FIELD_DESCRS =
    {
            "EVENT_TIME",
            "EVENT_START",
            "EVENT_END",
            "COLLECTION_TYPE",
            "PRE_COLLECTION_USED_MEM",
            "POST_COLLECTION_USED_MEM",
            "TOTAL_MEM",
            "DURATION"
    };
}
