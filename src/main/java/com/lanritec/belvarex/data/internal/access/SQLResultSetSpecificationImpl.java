/*
 * Describes a list query built from fixed SQL text and its ordered prepared-statement inserts, for
 * the list-query code that calls back through SQLResultSetSpecification. The constructor resolves
 * the class definition and copies each insert into two parallel lists, values and their columns.
 * getQuery and getQueryInserts also write these into the caller's ListInformation. Performance
 * counters come from the engine monitor: a shared static counter array, a timer looked up per
 * call, and per-thread list and row counters chosen by type.
 */
package com.lanritec.belvarex.data.internal.access;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.access.ListInformationAPI;
import com.lanritec.belvarex.data.internal.DataProviderBridge;
import com.lanritec.belvarex.monitor.external.pal.IPAL;
import com.lanritec.belvarex.monitor.external.pal.PALCount;
import com.lanritec.belvarex.monitor.external.pal.PALStatistic;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.DatabaseTable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SQLResultSetSpecificationImpl implements SQLResultSetSpecification
{
    private static final String VERSION = ModuleVersion.register(
            "$Id: $");
    private static final LogHelper oLog = new LogHelper(SQLResultSetSpecificationImpl.class); //$NON-NLS-1$

    /**
     * Built once at class load and handed out as this same array by every instance's
     * getPALCounters.
     */
    private static final PALStatistic[] oPALCounters = new PALStatistic[]{PREngineProvider.getMon()
            .getPALStatFinder().getRDBIOCount()};

    /** Marks a value (such as the fetch size) that was not supplied. */
    public final static int VALUE_NOT_SET = -1;

    private final EngineDatabase mDB;

    private final ClassDefinition mConnectClass;

    protected final List mInsertColumns = new ArrayList();

    protected final List mInsertVals;

    private final String mPostSQL;

    private final int maxResultCount;
    
    private int fetchSize = VALUE_NOT_SET;

    private final int mListQueryTimeoutInterval;

    /**
     * aDB must be an EngineDatabase, or the cast throws ClassCastException; a null inserts list
     * fails at inserts.size().
     */
    public SQLResultSetSpecificationImpl(String aSQL, Database aDB, List<PreparedStatementInsert> inserts, String className, int maxResCount, int fetchSize, long mListQueryTimeoutInterval)
    {
        mConnectClass = DataProviderBridge.get().getClass(className);
        mDB = (EngineDatabase)aDB;
        mPostSQL=aSQL;
        maxResultCount = maxResCount;
        this.fetchSize = fetchSize;
        // The long timeout is narrowed by cast, so only its low 32 bits survive; a value within
        // int range is kept as is.
        this.mListQueryTimeoutInterval = (int) mListQueryTimeoutInterval;
        mInsertVals=new ArrayList(inserts.size());
        // Each insert goes to mInsertVals and its column to mInsertColumns in the same pass, so
        // index i in both lists refers to the same insert; later changes to the caller's list do
        // not reach these copies.
        Iterator insertIter = inserts.iterator();
        while(insertIter.hasNext())
        {
            PreparedStatementInsert insert = (PreparedStatementInsert) insertIter.next();
            mInsertVals.add(insert);
            mInsertColumns.add(insert.getColumn());
        }
    }
    
    
    @Override
    public ClassDefinition getInstanceClass()
    {
        return mConnectClass;
    }

    @Override
    public String getDBName() {
        return null;
    }

    public Iterator getOutputProperties()
    {
        return null;
    }

    public int getMaxRowsFromDB(ListInformationAPI.I aListInfo) throws DatabaseException
    {
        return 0;
    }

    public boolean checkSecurity()
    {
        return false;
    }

    public List getQueryConditionColumnList(ListInformationAPI.I aListInfo) throws DatabaseException
    {
        // Returns the internal column list itself, so edits by the caller change what this object
        // reports afterwards.
        return mInsertColumns;
    }

    /**
     * aListInfo must be a ListInformation, or the cast throws ClassCastException; the SQL is
     * recorded on it before being returned.
     */
    public String getQuery(ListInformationAPI.I aListInfo) throws DatabaseException
    {
        ((ListInformation)aListInfo).mQuery=mPostSQL;
        return mPostSQL;
    }
    
    /**
     * Same cast rule as getQuery; stores on aListInfo the same list instance that it returns.
     */
    public List getQueryInserts(ListInformationAPI.I aListInfo) throws DatabaseException
    {
        ((ListInformation)aListInfo).mQueryInserts=mInsertVals;
        return mInsertVals;
    }

    public PALStatistic getPALTimer()
    {
        return PREngineProvider.getMon().getPALStatFinder().getRDBIOElapsed();
    }

    public PALStatistic[] getPALCounters()
    {
        return oPALCounters;
    }

    public PALCount getListCounter(int aResultType)
    {
        // With no thread attached to the database there is no PAL to read from, so null is
        // returned.
        PRThread prThread = mDB.getThread();
        if (prThread == null)
        {
            return null;
        }
        PALCount aCounter = null;
        // result types 0 and 1 are counted as reads with streams
        if (aResultType == 1 || aResultType == 0)
        {
            // Types 0 and 1 pick the with-stream read counter; any other value, for example 2 or
            // -1, picks the without-stream one.
            aCounter = (PALCount)((IPAL)prThread.getPAL()).
				getStatVal(PREngineProvider.getMon().getPALStatFinder().getRDBWithStreamCount());            
        }
        else
        {
            aCounter = (PALCount)((IPAL)prThread.getPAL()).
				getStatVal(PREngineProvider.getMon().getPALStatFinder().getRDBWithoutStreamCount());            
        }
        return aCounter;
    }

    public String getBlobNeedColumnsMessage()
    {
        return null;
    }

    public void addDBTraceEvent()
    {
    }

    public com.lanritec.belvarex.pub.database.DatabaseTable getTable() { return null; }

    public String getSQLOperation() { return null; }

    public boolean jumpToArbitraryResult() { return false; }

    public boolean isVirtualList() { return false; }

    public List getPostQueryConditionList(ListInformationAPI.I aListInfo) throws DatabaseException
    {
        return null;
    }

    public ClassDefinition getResultClass()
    {
        return null;
    }


    public PALCount getResultCounter(int aCounterType)
    {
         // Same pattern as getListCounter but for row counters: type 0 or 1 gives the with-stream
         // row counter, every other type the without-stream one.
         PRThread prThread = mDB.getThread();
        if (prThread == null)
        {
            return null;
        }
        PALCount aCounter = null;
        // counter types 0 and 1 are counted as rows with streams
        if (aCounterType == 1 || aCounterType == 0)
        {
            aCounter = (PALCount)((IPAL)prThread.getPAL()).
				getStatVal(PREngineProvider.getMon().getPALStatFinder().getRDBRowWithStreamCount());            
        }
        else
        {
            aCounter = (PALCount)((IPAL)prThread.getPAL()).
				getStatVal(PREngineProvider.getMon().getPALStatFinder().getRDBRowWithoutStreamCount());            
        }
        return aCounter;
    }

    public boolean trackChanges() { return false; }

    public boolean useLightweightList() { return false; }

    public ResultSetResultPackager getResultSetPackager()
    {
        // A new packager is built on each call, wrapping this specification and its database.
        return new ResultSetResultPackagerImpl(this , mDB, false);
    }


    public int getMaxResultCount()
    {
        return maxResultCount;
    }
    
    public int getFetchSize()
    {
        // The -1 marker becomes 0 for callers, so -1 gives 0 while 50 stays 50; any other negative
        // value passes through unchanged.
        if(fetchSize == VALUE_NOT_SET){
            return 0;
        } else {
            return fetchSize;    
        }
        
    }

    public int getQueryTimeoutInterval()
    {
        return mListQueryTimeoutInterval;
    }

	public boolean runAsReadOnlyUser()
	{
		throw new IllegalStateException();
	}

	@Override
	public String getOverrideDbName()
	{
		throw new IllegalStateException();
	}
    


}
