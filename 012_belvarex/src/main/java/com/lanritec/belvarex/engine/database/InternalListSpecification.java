package com.lanritec.belvarex.engine.database;

import com.lanritec.belvarex.engine.pal.PALCount;
import com.lanritec.belvarex.engine.pal.PALStatistic;
import com.lanritec.belvarex.priv.database.ListSpecification;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.DatabaseException;

import java.util.Iterator;
import java.util.List;

public interface InternalListSpecification extends ListSpecification
{    
    public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
    public static final String VERSION = "$Id: InternalListSpecification.java,v 1.16 2006/04/28 19:31:40 devuser2 Exp $";
    /**
     * These constants are the three result count stream modes, 0 through 2.
     */
    public static final int RESULT_COUNT_STREAM_NOT_FILTERED = 0;
    public static final int RESULT_COUNT_STREAM_FILTERED = 1;
    public static final int RESULT_COUNT_NO_STREAM = 2;
    
    public ClassDefinition getInstanceClass();
    
    public String getDBName();

    public Iterator getOutputProperties();
    
    /**
     * Custom instructions on how many rows to read from the database
     * @param aListInfo the ListInformation block
     * @return the number of maximum rows to read
     */
    public int getMaxRowsFromDB(ListInformation aListInfo) throws DatabaseException;
    
    /**
     * Allow optimized checks
     * @return false if security checks can safely be ignored
     */
    public boolean checkSecurity();
    
    /**
     * Count number of instance name conditions, and generate the column array for the query conditions. Will
     * be passed into query gen. Call once per iteration.
     * @return the column array
     */
    public List getQueryConditionColumnList(ListInformation aListInfo) throws DatabaseException;
    
    /**
     * Creates the query string. Call once per iteration.
     * @return the query string
     */
    public String getQuery(ListInformation aListInfo) throws DatabaseException;
    
    /**
     * Creates the query's list of inserts. Call once per iteration.
     * @return the inserts
     */
    public List getQueryInserts(ListInformation aListInfo) throws DatabaseException;

    /**
     * Return time-to-execute counter for this list spec
     * @return the time-to-execute counter
     */
    public PALStatistic getPALTimer();
    
    /**
     * Return list of counters to increment on every return of object
     * @return the list of counters to increment
     */
    public PALStatistic[] getPALCounters();
    
    /**
     * Return the list request counter for the given index
     * @return the counter to increment
     */
    public PALCount getListCounter(int aIndex);
    
    /**
     * Add a database trace event
     */
    public void addDBTraceEvent();

    /**
     * Return the table to read from
     */
    public DatabaseTableImpl getTable();
    
    /**
     * Return the list SQL operation type
     */
    public String getSQLOperation();
    
    /**
     * @return true if we can jump in random searching for a result (for list count, first result)
     */
    public boolean jumpToArbitraryResult();
}
