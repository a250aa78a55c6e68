package com.lanritec.platform.schemageneration.dbinfo;

/**
 * This interface provides a mapping of source/target database names to a DBInfo object.
 */
public interface DBInfoMap
{
    String VERSION = "$Id:$";

    /**
     * Maps a source or target database name to its DBInfo.
     */
    DBInfo getInfoForDB(String db);
}
