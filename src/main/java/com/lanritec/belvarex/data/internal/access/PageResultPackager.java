package com.lanritec.belvarex.data.internal.access;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.ConditionListSpecification;
import com.lanritec.belvarex.data.external.access.DatabaseConnection;
import com.lanritec.belvarex.data.external.access.DatabasePreparedStatement;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.access.ListInformationAPI;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPropertyAPI;
import com.lanritec.belvarex.data.internal.DataProviderBridge;
import com.lanritec.belvarex.data.internal.dictionary.ClassMapImpl;
import com.lanritec.belvarex.data.internal.store.DataStoreConnection;
import com.lanritec.belvarex.data.internal.store.DataStorePreparedStatement;
import com.lanritec.belvarex.data.internal.store.DataStoreTable;
import com.lanritec.belvarex.data.internal.store.DatabasePreparedStatementImpl;
import com.lanritec.belvarex.data.internal.store.rdbms.DatabaseResultSet;
import com.lanritec.belvarex.data.internal.store.rdbms.ResultPageIteratorImpl;
import com.lanritec.belvarex.monitor.external.database.IAction;
import com.lanritec.belvarex.monitor.external.pal.IPAL;
import com.lanritec.belvarex.monitor.external.pal.PALCount;
import com.lanritec.belvarex.monitor.external.pal.PALDuration;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.ResultPageIterator;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.ConfigurationException;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.DatabaseTable;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.sql.SQLException;
import java.util.Date;

/**
 * Implementation of InternalResultPackager that will fill a list page with the result pages
 */
class PageResultPackager implements InternalResultPackager
{
  private static final String VERSION = ModuleVersion.register("$Id: PageResultPackager.java 191442 2016-05-06 13:18:56Z PatLee $");

  /** The log used by the class */
  private static final LogHelper oLog = new LogHelper(PageResultPackager.class);

  private final EngineDatabase mDB;
  
  /** Packager variable used by debug information */
  private DatabasePreparedStatement mStmt = null;
  private DatabaseResultSet mResultSet = null;
  private DataStoreConnection mConnection = null;
  
  /** Cached name of the database the list goes against */
  private String mDBName;
  
  /** The list page to fill */
  protected final ClipboardPage mListPage;

  private final ClassDefinition mInstanceClass;

  /** The page list spec object */
  protected PageListSpecificationImpl mListSpec;
  
  
  /**
   * Allows subclasses to override this and cost the list differently.
   * @return For App's, return "List"; for Rules, return "List"
   */
  protected String getListType() {
    return "List";
  }

  /**
   * Allows subclasses to override this and cost the list differently.
   * @return For App's, return "ListInherited"; for Rules, return "ListInherited"
   */
  protected String getInheritedListType() {
    return "ListInherited";
  }

  /**
   * Constructor
   * @param aListSpec The list spec we're working on
   * @param aListPage The list page to fill
   * @param aDB The database to use
   * @throws DatabaseException If the class of the list page cannot be resolved
   */
  PageResultPackager(final PageListSpecificationImpl aListSpec, final ClipboardPage aListPage, Database aDB)
    throws DatabaseException {
    mDB = (EngineDatabase) aDB;
    mListPage = aListPage;
    mListSpec = aListSpec;
    
    final String listClassName = mListPage.getString("pyObjClass");
    mInstanceClass = DataProviderBridge.get().getClassMap().getDef(listClassName);
  }

  
  @Override
  public void packageDataStoreResults(DataStorePreparedStatement aStmt, ListInformationAPI.I aListInfo) throws DatabaseException 
  {
    packageResults((DatabasePreparedStatementImpl) aStmt, aListInfo);
  }
  
  /**
   * @see com.lanritec.belvarex.data.internal.access.InternalResultPackager#packageResults
   */
  @Override
  public void packageResults(DatabasePreparedStatement aStmt, ListInformationAPI.I aListInfo)
    throws DatabaseException {
    final ListInformation listInfo = (ListInformation) aListInfo;
    try {
      // back up statement and result set for debug information
      mStmt = aStmt;
      mResultSet = (DatabaseResultSet) aStmt.getResultSet();
      // 
      // Create an iterator of the rule candidates.
      ResultPageIterator resultIter =
        ResultPageIteratorImpl.createResultPageIteratorForResults(mListSpec, mResultSet, listInfo, false, this.mDB);

      // Get the original result count that we are continuing with.
      // In other words, someone already did a list, and then
      // got the next page through some mechanism.
      // This also verifies that there are results to merge in.
      // We'll have to add this to what we got from the results of our step.
      int originalResultCount = 0;
      // Only a page already marked as having more results keeps its earlier rows; otherwise the
      // old pxResults are dropped so this step starts the list fresh. getString is dereferenced
      // directly here.
      if ( mListPage.getString("pxMore").equals("true")) {
        String resultCountVal = mListPage.getString("pxResultCount");
        try {
          // A count that will not parse is logged and treated as zero, so the earlier rows stay on
          // the page but are not counted in pxResultCount.
          originalResultCount = Integer.parseInt(resultCountVal);
        } catch (NumberFormatException numberFormatEx ) {
          oLog.warn("The original result count on this list page is invalid: \"" + resultCountVal + "\"; and original results will be ignored.");
        }
      } else {
        // There are no original results to back up
        mListPage.remove("pxResults");
      }
      
      // Cost figures copied from the list information so callers can see how many conditions used
      // exposed columns, key parts, or post-query filtering.
      mListPage.putString("pxCostColumns", String.valueOf(listInfo.mExposedColumnConditionCount));
      mListPage.putString("pxCostKeyParts", String.valueOf(listInfo.mInstanceNameConditionCount));
      mListPage.putString("pxCostOfFilter", String.valueOf(listInfo.mPostQueryConditionCount));
      
      // Save in clipboard whether to show the SQL text.
      boolean showSQLInListPage = mDB.getPrePostSQLVisibility();
      // The SQL text is stored on the list page only when the database allows pre/post SQL to be
      // shown.
      if ( showSQLInListPage ) {
        mListPage.putString("pxSelectStatement", listInfo.mQuery);
      }

      // Rows are appended to the list page here; the returned count covers this step only, never
      // the earlier rows.
      int resultCount = createResultPages(mListSpec.getMaxResultCount(), resultIter, mListPage);
      
      // If this is a regular list set to something legit
      if ( mListSpec instanceof ConditionListSpecification ) {
        // The browse type depends on whether the spec has an object class: none gives the plain
        // list type, one gives the inherited type.
        mListPage.putString("pxBrowseType", (mListSpec.getObjectClass() == null) ? this.getListType() : this.getInheritedListType());
      }
      
      // see if there is more
      if ( (mListSpec.getMaxResultCount() > 0) && (resultCount == mListSpec.getMaxResultCount()) && resultIter.hasNext() ) {
        // Get the next instance handle to put in the list page
        final StringMap nextRecord = (StringMap) resultIter.next();
        final String nextHandle = nextRecord.getString("pzInsKey");
        
        // The row after the last one kept is read only to get its handle, which becomes pxNextKey
        // for fetching the next step. pxMore is true only when a positive limit was hit exactly
        // and another row exists, so an unlimited list always ends with pxMore false.
        mListPage.putString("pxMore", "true");
        mListPage.putString("pxNextKey", nextHandle);
      } else {
        mListPage.putString("pxMore", "false");
      }
      
      // Is this a rule list?
      IPAL pal = (IPAL) mDB.getThread().getPAL();
      PALCount pcResultsReturned =
        (PALCount) pal.getStatVal(
          (mInstanceClass.isRule()) ?
            PREngineProvider.getMon().getPALStatFinder().getRuleBrowseReturned() :
            PREngineProvider.getMon().getPALStatFinder().getOtherBrowseReturned()
        );
      // For example, 50 rows from an earlier step plus 20 from this one gives pxResultCount 70;
      // the action recorded below reports only the 20.
      int nTotalResults = resultCount + originalResultCount; // resultCount raw value from this step; won't include previous step results

      // Store the total result count in the clipboard
      mListPage.putString("pxResultCount", String.valueOf(nTotalResults));
      
      // Put the stats in the registry
      pcResultsReturned.add(nTotalResults);
      
      // Record the list result as an Action
      final IAction action = mDB.getReporter().createAction(mConnection.getID(), mDB.getThread(), PREngineProvider.getMon().opFinder().getListResultCount(), resultCount, mStmt.getPreparedStatementSQL(), mStmt.getSQLOperation(), mConnection.getDBName(), mStmt.getTableName(), mStmt.getInsertList(), mInstanceClass.getName(), StringUtils.concat(0, "List on class ", mInstanceClass.getName(),
                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                     " returned ",
                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                     String.valueOf(resultCount),
                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                     " instances"));
      action.record();
    } catch ( SQLException ex){
      // Only SQLException is mapped to a database failure; DatabaseException from the steps above
      // passes through unchanged.
      throw ExceptionInformation.createExceptionDueToDBFailure(ex, 30, "There was a problem processing the results of a database list", aStmt.getConnection().getDBName(), aStmt.getPreparedStatementSQL(), aStmt.getInserts());
    }
  }

  /**
   * Helper method to create result pages for a list.
   * 
   *  - Meant to be overridden in subclasses if subclasses need to produce different results
   *        
   * @param aMaxResultCount Number of results to get, if max value is 0 then we get all results
   * @param aResultIter Result set iterator
   * @param aListPage Where we're putting our results
   * @return Number of results we actually produced
   * @throws DatabaseException (hopefully never)
   */
  protected int createResultPages(int aMaxResultCount, ResultPageIterator aResultIter, ClipboardPage aListPage) 
  throws DatabaseException {
    // A limit of zero or less means no limit, so every row from the iterator is added. For
    // example, a limit of 25 with 40 rows adds 25 and leaves the rest unread.
    int resultCount = 0;
    ClipboardPropertyAPI resultListProperty;
    // Lightweight lists collect rows into pxLightweightResults instead of pxResults.
    if(mListSpec.useLightweightList())
    {
      resultListProperty = (ClipboardPropertyAPI)aListPage.getProperty("pxLightweightResults");
    }
    else
    {
      resultListProperty = (ClipboardPropertyAPI)aListPage.getProperty("pxResults");
    }
    while ( aResultIter.hasNext() ) {
      resultListProperty.addDuringDatabaseList(aResultIter.next());
      resultCount++;
      
      if ( (aMaxResultCount > 0) && (resultCount == aMaxResultCount) ) {
        // We are done we got N number of elements
        break;
      }
    }
    return resultCount;
  }
  
  /** (non-Javadoc)
   * @see com.lanritec.belvarex.data.internal.access.InternalResultPackager#recordStats()
   */
  @Override
  public void recordStats() throws DatabaseException {
    // Elapsed time is written only for condition lists that ask for PAL statistics; the query time
    // stamp is updated in every case.
    if ( (mListSpec instanceof ConditionListSpecification) && mListSpec.recordPALStats() ) {
      final IPAL pal = (IPAL) mDB.getThread().getPAL();
      final PALDuration listTimer =
        (PALDuration) pal.getStatVal((mInstanceClass.isRule()) ? PREngineProvider.getMon().getPALStatFinder().getRuleBrowseElapsed() : PREngineProvider.getMon().getPALStatFinder().getOtherBrowseElapsed());
      mListPage.putString("pxElapsedTime", listTimer.getTimes().formatWall(false));
    }
    // Update the result time stamp on the page
    mListPage.getProperty("pxQueryTimeStamp").setValue(new Date());
  }
  
  /** (non-Javadoc)
   * @see com.lanritec.belvarex.data.internal.access.InternalResultPackager#reportError(java.lang.Throwable)
   */
  @Override
  public void reportError(Throwable ex) {
  }
  
  /**
   * Get the dbName associated with the list being browsed
   * @return dbName, or null if it can't be figured out
   */
  protected String getDBName() {
    // The name is looked up once and then cached; a failed lookup returns null and is not cached,
    // so the next call tries again.
    if (mDBName == null) {
      try {
        // Find out where the list is coming from
        final ClassDefinition instanceClass = mListSpec.getInstanceClass();
        final String listClassName = instanceClass.getName();
        final DatabaseTable dbTable = DataProviderBridge.get().getClassMap().getDataStoreTableName(listClassName, mDB);
        mDBName = dbTable.getDBName();
      } catch (DatabaseException ex) {
        // The database cannot be determined
        return null;
      }
    }
    return mDBName;
  }
  
  @Override
  public DatabaseConnection getConnection() throws DatabaseException {
    return (DatabaseConnection)getDataStoreConnection();
  }
  
  @Override
  public DataStoreConnection getDataStoreConnection() throws DatabaseException {
    // The cached name is used only as a check. The table is then looked up again and its name
    // overwrites the cache before the connection is taken.
    final String dbName = getDBName();
    if ( dbName == null ) {
      throw new ConfigurationException("Cannot figure out which database this list should go against");
    }
    final ClassDefinition instanceClass = mListSpec.getInstanceClass();
    final String listClassName = instanceClass.getName();
    final DataStoreTable dbTable = DataProviderBridge.get().getClassMap().getDataStoreTableName(listClassName, mDB);
    mDBName = dbTable.getDBName();
    // The connection is kept in mConnection so close() can return it to the broker and
    // packageResults can report on it.
    mConnection = DatabaseImpl.getConnectionBroker().getDataStoreConnection(mDBName, mDB.getThread(), false);
    return mConnection;
  }

  @Override
  public void close() throws DatabaseException {
    try {
      // Nothing is released unless a connection was taken. The result set is closed before the
      // statement, and the connection goes back to the broker only after both close without an
      // SQLException.
      if ( mConnection != null ) {
        if (mStmt != null)
        {
          if (mResultSet != null) {
            mResultSet.close();
          }
          mStmt.close(); // This can throw SQLExceptions.
        }
        DatabaseImpl.getConnectionBroker().returnConnection(mConnection);
      }
    } catch ( SQLException ex ) {
      throw ExceptionInformation.createExceptionDueToDBFailure(ex, 30, "Problem closing connection for a list", mDBName, (mStmt == null) ? null : mStmt.getPreparedStatementSQL(), (mStmt == null) ? null : mStmt.getInserts());
    }
  }

  @Override
  public DatabasePreparedStatement getStmt() {
    return mStmt;
  }

  @Override
  public DataStoreConnection getCurrentConnection() {
    return mConnection;
  }
}
