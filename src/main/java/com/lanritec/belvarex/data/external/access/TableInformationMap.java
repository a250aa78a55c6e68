package com.lanritec.belvarex.data.external.access;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.database.ConfigurationException;
import com.lanritec.belvarex.pub.database.DatabaseException;

import java.io.PrintWriter;

/**
 * This is a Map of all tables in the database.
 */
public interface TableInformationMap
{
    /** Revision info. */
    public static final String VERSION = ModuleVersion.register("$Id: TableInformationMap.java 69724 2013-09-24 19:19:02Z JohnDoe $");

    /**
     * Use this to get the table information of a particular table in the database.
     * @param tkey
     * @param db
     * @return
     * @throws DatabaseException
     * @throws ConfigurationException
     */
    public TableInformation get(DatabaseTableKey tkey, EngineDatabase db) throws ConfigurationException, DatabaseException;

    /**
     * Used to clear cached info like stream table detection, etc that needs to be recached after a db change.
     */
    public void noteDBChange(String dbaction);

    /**
     * Dumps table information
     * @param out
     */
    public void dump(PrintWriter out);

    /**
     * Clears table information from map, so that it will be re-inserted next time it's 'gotten'
     */
    public void clear();

    /**
     * Dumps table (and rid column) information for only one table (for findtable)
     * @param out Writer - where to dump the information
     * @param begin String - optional table name pattern to start at
     * @param end String - optional table name pattern to end at
     * @param rid String - optional column name pattern to look for
     */
    public void dump(PrintWriter out, String begin, String end, String rid);

}
