/*
 * Describes one native-SQL list request to the list machinery. The constructor resolves the result
 * class, keeps the SQL text, and splits the prepared-statement inserts into parallel lists of
 * values and columns. The query methods hand those back, and also record the SQL and insert values
 * on the ListInformation they receive. The counter methods pick monitoring statistics from the
 * current thread, and the packager methods build a new packager bound to this specification on
 * each call. Most other interface methods return fixed values.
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
import com.lanritec.belvarex.priv.database.ResultIteratorResultPackager;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.DatabaseTable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * <p>A listNativeSQL request's DBList specification implementation of getList, getLightweightList and getResultIterator requests.
 *
 */
public class NativeSQLListSpecificationImpl implements NativeSQLListSpecification
{
  private static final String VERSION = ModuleVersion.register( "$Id: NativeSQLListSpecificationImpl.java 188291 2016-04-19 10:13:18Z JohnDoe $" );
  private final static LogHelper oLog = new LogHelper(NativeSQLListSpecificationImpl.class);
  /**
   * Looked up once at class initialization and shared by every instance; getPALCounters returns
   * this same array each time.
   */
  private static final PALStatistic[] oPALCounters = new PALStatistic[] { PREngineProvider.getMon().getPALStatFinder().getRDBIOCount() };

  /**
   * Sentinel for an omitted fetch size; getFetchSize reports it as 0.
   */
  public static final int VALUE_NOT_SET = -1;

  private final EngineDatabase mDB;
  private final ClassDefinition mConnectClass;

  protected final List mInsertColumns = new ArrayList();
  protected final List mInsertVals;
  private final String mPostSQL;
  private final int maxResultCount;
  private int fetchSize = VALUE_NOT_SET;

  /**
   * Throws a ClassCastException if aDB is not an EngineDatabase, and a NullPointerException if
   * inserts is null.
   */
  public NativeSQLListSpecificationImpl ( String aSQL,
                                          Database aDB,
                                          List<PreparedStatementInsert> inserts,
                                          String className,
                                          int maxResCount,
                                          int fetchSize )
  {
    mConnectClass = DataProviderBridge.get().getClass(className);
    mDB = (EngineDatabase)aDB;
    mPostSQL = aSQL;
    maxResultCount = maxResCount;
    this.fetchSize = fetchSize;

    mInsertVals = new ArrayList(inserts.size());

    // Fills both lists in the same order, so position i in mInsertVals and mInsertColumns always
    // refers to the same insert; for example, two inserts give two values and their two columns.
    Iterator insertIter = inserts.iterator();
    while (insertIter.hasNext())
    {
      PreparedStatementInsert insert = (PreparedStatementInsert) insertIter.next();
      mInsertVals.add(insert);
      mInsertColumns.add(insert.getColumn());
    }

  }

  public ClassDefinition getInstanceClass () { return mConnectClass; }

  public String getDBName () { return null; }

  public Iterator getOutputProperties() { return null; }

  public int getMaxRowsFromDB ( ListInformationAPI.I aListInfo ) throws DatabaseException { return 0; }

  public void addDBTraceEvent() { }

  public boolean checkSecurity() { return false; }

  public DatabaseTable getTable() { return null; }

  /**
   * Returns the live column list built in the constructor, not a copy.
   */
  public List getQueryConditionColumnList (ListInformationAPI.I aListInfo) throws DatabaseException { return mInsertColumns; }

  public String getSQLOperation() { return null; }

  public boolean jumpToArbitraryResult () { return false; }

  public boolean isVirtualList () { return false; }

  public List getPostQueryConditionList (ListInformationAPI.I aListInfo) throws DatabaseException { return null; }

  /**
   * Side effect: stores the SQL on the list information, which must be a ListInformation or the
   * cast throws.
   */
  public String getQuery (ListInformationAPI.I aListInfo) throws DatabaseException { ((ListInformation)aListInfo).mQuery = mPostSQL; return mPostSQL; }

  public ClassDefinition getResultClass () { return null; }

  /**
   * Same pattern as getQuery: records the insert values on the list information before returning
   * them.
   */
  public List getQueryInserts (ListInformationAPI.I aListInfo) throws DatabaseException { ((ListInformation)aListInfo).mQueryInserts = mInsertVals; return mInsertVals; }

  /**
   * Looked up on each call, unlike the counter array, which is cached at class initialization.
   */
  public PALStatistic getPALTimer () { return PREngineProvider.getMon().getPALStatFinder().getRDBIOElapsed(); }
  public PALStatistic[] getPALCounters () { return oPALCounters; }

  /**
   * With no current thread there is nothing to count against, so the result is null. For example,
   * result type 0 or 1 maps to the with-stream count, while type 2 or -1 maps to the
   * without-stream count.
   */
  public PALCount getListCounter(int aResultType) {
    PRThread prThread = mDB.getThread();

    if (prThread == null) { return null; }
    // result types 0 and 1 are counted as streamed reads
    if (aResultType != 1 && aResultType != 0)
        return (PALCount) ((IPAL)prThread.getPAL()).getStatVal(PREngineProvider.getMon().getPALStatFinder().getRDBWithoutStreamCount());
    return (PALCount) ((IPAL)prThread.getPAL()).getStatVal(PREngineProvider.getMon().getPALStatFinder().getRDBWithStreamCount());
  }

  /**
   * Uses the same rule as getListCounter, but with row counters: types 0 and 1 map to the
   * with-stream row count, and all others to the without-stream row count.
   */
  public PALCount getResultCounter (int aCounterType) {
    PRThread prThread = mDB.getThread();

    if (prThread == null)
    {
      return null;
    }
    else if (aCounterType != 1 && aCounterType != 0)
    {
      return (PALCount) ((IPAL)prThread.getPAL()).getStatVal(PREngineProvider.getMon().getPALStatFinder().getRDBRowWithoutStreamCount());
    }

    return (PALCount) ((IPAL)prThread.getPAL()).getStatVal(PREngineProvider.getMon().getPALStatFinder().getRDBRowWithStreamCount());
  }

  public boolean trackChanges() { return false;  }

  public boolean useLightweightList()  { return false; }

  /**
   * Builds a new packager on every call, bound to this specification and its database.
   */
  public NativeSQLResultSetPackagerImpl getResultSetPackager() { return new NativeSQLResultSetPackagerImpl(this, mDB); }

  public ResultIteratorResultPackager getResultIteratorResultPackager() { return new ResultIteratorResultPackagerImpl(this, mDB, false);  }

  public int getMaxResultCount()
  {
    return maxResultCount;
  }

  /**
   * Only the sentinel is remapped: -1 becomes 0 and 50 stays 50, while any other negative value is
   * returned unchanged.
   */
  public int getFetchSize()
  {
    if (fetchSize==VALUE_NOT_SET) { return 0; }
    else { return fetchSize; }
  }

  @Override
  public String getBlobNeedColumnsMessage() { return null; }

  public int getQueryTimeoutInterval () { return 0; }

  public boolean runAsReadOnlyUser () { return false; }

  @Override
  public String getOverrideDbName()
  {
    // Always throws, so callers must not request an override database name from this
    // specification.
    throw new IllegalStateException("This list specification does not support an override Data-Admin-DB-Name");
  }
}
