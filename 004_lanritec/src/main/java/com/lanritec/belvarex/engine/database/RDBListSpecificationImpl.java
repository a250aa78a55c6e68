/*
 * Builds, from a list page on the clipboard and a user SQL string, the fixed specification that a
 * list query uses to run against a relational database. The constructor does all the work. It
 * clears earlier result properties, parses the SQL, picks the message page and decides whether to
 * connect by class or by a table's database name. It also binds input values to the statement
 * inserts and derives the paging numbers from page properties. The getters then hand these values
 * to the list-running code, and the paging helpers depend on fields set earlier in the
 * constructor, so their call order there matters.
 */
package com.lanritec.belvarex.engine.database;

import com.lanritec.belvarex.engine.database.rdb.ParseException;
import com.lanritec.belvarex.engine.database.rdb.SQLParser;
import com.lanritec.belvarex.engine.pal.PALCount;
import com.lanritec.belvarex.engine.pal.PALImpl;
import com.lanritec.belvarex.engine.pal.PALStatistic;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.RDBListSpecification;
import com.lanritec.belvarex.priv.database.ResultSetPackager;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.BadClassDefinitionException;
import com.lanritec.belvarex.pub.database.BadInputException;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.ConfigurationException;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

class RDBListSpecificationImpl
  implements RDBListSpecification, InternalListSpecification
{
  public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";

  public static final String VERSION = ModuleVersion.register("$Id: RDBListSpecificationImpl.java,v 1.22.2.1 2007/05/21 20:26:54 devuser Exp $");
  LogHelper oLog = new LogHelper(RDBListSpecificationImpl.class);

  private final DatabaseImpl mDB;
  private final ClassDefinition mConnectClass;
  private final ClassDefinition mBestClass;
  private final String mConnectDBName;
  private final String mPostSQL;
  private final List mInsertVals;
  private final int mLastResultToReturn;
  private final int mMaxResultsToRead;
  private final boolean mExpectMultipleResultSets;
  private final ClipboardPage mMsgPage;
  private final ClipboardPage mListPage;
  private final boolean mUseLightweightList;
  private final boolean mTrackChanges;
  /**
   * Filled in step with mInsertVals, so entry i holds the column of insert i.
   */
  private final List mInsertColumns = new ArrayList();
  private final int mFirstResultIdx;
  private final boolean mGetTotalResultCount;
  private final int mPageSize;
  private final int mPageIndex;
  private final int mRequestedResultCount;
  /**
   * Shared by every instance; getPALCounters returns this same array, not a copy.
   */
  private static final PALStatistic[] oPALCounters = { PALStatistic.oConnectCount };

  RDBListSpecificationImpl(String aSQL, ClipboardPage aListPage, Database aDB) throws DatabaseException {
    this.mDB = ((DatabaseImpl)aDB);

    this.mListPage = aListPage;
    // Removing these first means results from an earlier run on the same page do not survive into
    // this one.
    aListPage.remove("pxResults");
    aListPage.remove("pxLightweightResults");
    aListPage.remove("pxResultCount");

    ClipboardPage listPage = aListPage;

    // A class named on the page is optional, but if present it must resolve; an unknown name is
    // logged and rejected before any parsing.
    ClipboardProperty classInSpec = listPage.getIfPresent("pyObjClass");
    ClassDefinitionImpl queryClass = null;
    if (classInSpec != null) {
      queryClass = ClassDefinitionImpl.getClass(classInSpec.getStringValue());
      if (queryClass == null) {
        this.oLog.error("The class specified on the list page for RDBExecute is invalid: " + classInSpec.getStringValue(), null);

        throw new BadInputException("The class specified on the list page for RDBExecute is invalid: " + classInSpec.getStringValue());
      }

    }

    this.mUseLightweightList = StringUtils.interpretBoolean(this.mListPage.getString("pyReturnLightweightResults"));
    this.mTrackChanges = StringUtils.interpretBoolean(this.mListPage.getString("pyApplyDeclarativesForRDB"));

    SQLParser parser = null;
    try {
      if (this.oLog.isDebugEnabled()) {
        this.oLog.debug("Parsing sql statement: " + aSQL);
      }
      // The parser resolves class and table references against the database and the optional page
      // class; parse() returns the rewritten SQL that is later executed.
      parser = new SQLParser(aSQL, this.mDB, queryClass);
      this.mPostSQL = parser.parse();
    } catch (ParseException ex) {
      // Parse failures are wrapped with the original SQL text; the other database exceptions are
      // only logged and rethrown unchanged.
      throw BadInputException.createBadSQLException(ex, aSQL, ex
        .getMessage());
    } catch (BadClassDefinitionException ex) {
      this.oLog.error("There is a bad class referenced in the user SQL: " + ex.getMessage(), ex);

      throw ex;
    } catch (ConfigurationException ex) {
      this.oLog.error("A problem with class or database configuration was encountered when attempting to execute user SQL: " + ex.getMessage(), ex);

      throw ex;
    } catch (DatabaseException ex) {
      this.oLog.error("There was a database problem when trying to execute user SQL: " + ex.getMessage(), ex);

      throw ex;
    }

    // A message page named in the SQL is fetched from the thread; otherwise errors and statement
    // text go onto the list page itself.
    String msgPageName = parser.getMsgPageName();
    if (msgPageName == null) {
      this.mMsgPage = aListPage;
    } else {
      this.mMsgPage = this.mDB.getThread().getPage(msgPageName);
    }
    // Cleared before the two statement properties are written, so no error fields from a previous
    // run remain beside the new SQL.
    clearRDBMsgPage(this.mMsgPage);
    this.mMsgPage.putString("pxSQLStatementPre", aSQL);
    this.mMsgPage.putString("pxSQLStatementPost", this.mPostSQL);

    // Exactly one connection target is kept: a table found in the SQL wins and supplies the
    // database name, else the page class is used and the name stays null.
    DatabaseTableImpl storage = parser.getTable();
    if (storage == null) {
      if (queryClass == null) {
        this.oLog.error("There is no table or class directive in the user SQL, and no class specified on the list page.", null);

        // The error is written to the message page as well as the log, so the caller sees it on
        // the clipboard after the exception.
        DatabaseImpl.reportErrorOnMsgPage(this.mMsgPage, "There is no table or class directive in the user SQL, and no class specified on the list page.", null);

        throw new BadInputException("there is no table or class directive in the user SQL, and no class specified on the list page");
      }

      this.mConnectClass = queryClass;
      this.mConnectDBName = null;
    } else {
      this.mConnectClass = null;
      this.mConnectDBName = storage.getDBName();
    }

    List insertProperties = parser.getInsertProperties();
    this.mInsertVals = new ArrayList(insertProperties.size());
    for (Iterator insertIter = insertProperties.iterator(); insertIter
      .hasNext(); ) {
      PreparedStatementInsert insert = (PreparedStatementInsert)insertIter
        .next();
      // Only In and InOut inserts get a value, read from the named RDB property; other inserts are
      // kept without one.
      if ((insert.getType() == PreparedStatementInsert.Type.oIn) || (insert
        .getType() == PreparedStatementInsert.Type.oInOut))
      {
        insert.setVal(this.mDB.getRDBProperty(insert.getProperty())
          .getStringValue());
      }
      this.mInsertVals.add(insert);
      this.mInsertColumns.add(insert.getColumn());
    }

    // Must be set before calculatePageIndex, which reads it to reject paging of multi-set results.
    this.mExpectMultipleResultSets = parser.isMultiSet();

    // The order matters: page size needs the page index and requested count, and the read limit
    // below also needs the first row and the total-count flag.
    this.mRequestedResultCount = calculateRequestedResultCount(aListPage);
    this.mPageIndex = calculatePageIndex(listPage);
    this.mPageSize = calculatePageSize(listPage, this.mRequestedResultCount);

    boolean getTotalResultCount = false;

    getTotalResultCount = StringUtils.interpretBoolean(listPage
      .getString("pyReturnTotalResultCount"));
    this.mGetTotalResultCount = getTotalResultCount;

    // Rows are numbered from 1. For page index 3 and page size 10 the first row is 10*2+1 = 21;
    // with no paging (index 0) it is 1.
    int firstRow = this.mPageIndex > 0 ? this.mPageSize * (this.mPageIndex - 1) + 1 : 1;

    this.mFirstResultIdx = firstRow;

    // SQL taken from a property other than pyBrowseSQL reads without a row limit
    ClipboardProperty sqlCameFromWhatProperty = listPage.getIfPresent("pySQLSourcePropertyName");
    if ((sqlCameFromWhatProperty != null) && (!"pyBrowseSQL".equals(sqlCameFromWhatProperty.getStringValue())))
    {
      this.mMaxResultsToRead = 0;
    } else {
      this.mMaxResultsToRead = calculateMaxResultsToReadFromDB();
    }
    // Computed last because it reads mPageSize, mFirstResultIdx and mRequestedResultCount.
    int lastResultToReturn = calculateLastResultToReturn();
    this.mLastResultToReturn = lastResultToReturn;

    this.mBestClass = parser.getBestClass();
  }

  /**
   * Returns 50 when pyMaxRecords is absent, 0 when it is empty, and falls back to 50 with a
   * warning when it is negative or not a number.
   */
  private int calculateRequestedResultCount(ClipboardPage aListPage)
  {
    int requestedResultCount = 50;
    ClipboardProperty maxResultCountProperty = aListPage.getIfPresent("pyMaxRecords");
    if (maxResultCountProperty != null) {
      String maxResultVal = maxResultCountProperty.getStringValue();
      if (maxResultVal.length() == 0) {
        requestedResultCount = 0;
      } else {
        try {
          requestedResultCount = Integer.parseInt(maxResultVal);
          if (requestedResultCount < 0) {
            this.oLog.warn("The \"result count\" property (pxResultCount) on the list specification page is negative: \"" + maxResultVal + "\"; assuming a maximum result count of " + 50 + ".");

            requestedResultCount = 50;
          }
        } catch (NumberFormatException ex) {
          this.oLog.warn("The \"result count\" property (pxResultCount) on the list specification page is invalid: \"" + maxResultVal + "\"; assuming a maximum result count of " + 50 + ".", ex);

          requestedResultCount = 50;
        }
      }
    }

    return requestedResultCount;
  }

  /**
   * An empty pyPageIndex means no paging (0). A negative or non-numeric value, or any positive
   * index when multiple result sets are expected, throws BadInputException.
   */
  private int calculatePageIndex(ClipboardPage aListPage) throws BadInputException
  {
    int pageIndex = 0;
    String requestedPageIndex = aListPage.getString("pyPageIndex");
    if (requestedPageIndex.length() > 0) {
      try {
        pageIndex = Integer.parseInt(requestedPageIndex);
        if (pageIndex < 0)
          throw new BadInputException(null, "Database-BadInput-BadPageIndex", new String[] { requestedPageIndex }, 30, null, null);
        if ((pageIndex > 0) && (this.mExpectMultipleResultSets))
          throw new BadInputException(null, "Database-BadInput-NoMultisetWithPaging", null, 30, null, null);
      }
      catch (NumberFormatException ex)
      {
        throw new BadInputException(null, "Database-BadInput-BadPageIndex", new String[] { requestedPageIndex }, 30, null, null);
      }
    }

    return pageIndex;
  }

  /**
   * Only consulted when paging is on; then pyPageSize must be a positive integer and, unless the
   * requested count is 0, no larger than it. Without paging the size stays 0.
   */
  private int calculatePageSize(ClipboardPage aListPage, int aRequestedResultCount) throws BadInputException
  {
    int pageSize = 0;
    if (this.mPageIndex > 0) {
      String requestedPageSize = aListPage.getString("pyPageSize");
      if (requestedPageSize.length() <= 0)
        throw new BadInputException(null, "Database-BadInput-BadPageSize", new String[] { requestedPageSize }, 30, null, null);
      try
      {
        pageSize = Integer.parseInt(requestedPageSize);
        if (pageSize <= 0)
          throw new BadInputException(null, "Database-BadInput-BadPageSize", new String[] { requestedPageSize }, 30, null, null);
      }
      catch (NumberFormatException ex)
      {
        throw new BadInputException(null, "Database-BadInput-BadPageSize", new String[] { requestedPageSize }, 30, null, null);
      }

      if ((aRequestedResultCount != 0) && (pageSize > aRequestedResultCount)) {
        throw new BadInputException(null, "Database-BadInput-BadPageSize", new String[] { requestedPageSize }, 30, null, null);
      }

    }

    return pageSize;
  }

  /**
   * With paging, page 3 of size 10 ends at 21+10-1 = 30; if only 25 rows were requested the end is
   * cut to 25. Without paging it is just the requested count.
   */
  private int calculateLastResultToReturn()
  {
    int lastResultToReturn = 0;
    if (this.mPageSize > 0) {
      lastResultToReturn = this.mFirstResultIdx + this.mPageSize - 1;

      if ((this.mRequestedResultCount > 0) && (lastResultToReturn > this.mRequestedResultCount))
        lastResultToReturn = this.mRequestedResultCount;
    }
    else {
      lastResultToReturn = this.mRequestedResultCount;
    }

    return lastResultToReturn;
  }

  /**
   * Without paging, a request of 50 reads 51 rows, one beyond the count; a request of 0 reads with
   * no limit (0).
   */
  private int calculateMaxResultsToReadFromDB() {
    int maxResultsToRead = 0;

    if (this.mPageIndex == 0) {
      maxResultsToRead = this.mRequestedResultCount == 0 ? 0 : this.mRequestedResultCount + 1;
    }
    else if (this.mGetTotalResultCount) {
      // With total count wanted: request 50 and first row 21 gives 71, which the next check cuts
      // to 51.
      maxResultsToRead = this.mRequestedResultCount == 0 ? 0 : this.mFirstResultIdx + this.mRequestedResultCount;
      if ((this.mRequestedResultCount > 0) && (maxResultsToRead > this.mRequestedResultCount))
        maxResultsToRead = this.mRequestedResultCount + 1;
    }
    else {
      // Plain paging reads only up to the page's last row, e.g. 30 for page 3 of size 10, capped
      // by a positive requested count.
      maxResultsToRead = this.mFirstResultIdx + this.mPageSize - 1;
      if ((this.mRequestedResultCount > 0) && (maxResultsToRead > this.mRequestedResultCount))
        maxResultsToRead = this.mRequestedResultCount;
    }
    return maxResultsToRead;
  }

  public ClassDefinition getInstanceClass() {
    return this.mConnectClass;
  }

  public String getDBName() {
    return this.mConnectDBName;
  }

  public Iterator getOutputProperties() {
    return null;
  }

  public int getIndexOfLastResultToReturn() {
    return this.mLastResultToReturn;
  }

  /**
   * The argument is not used; the limit was fixed when the specification was built.
   */
  public int getMaxRowsFromDB(ListInformation aListInfo) {
    return this.mMaxResultsToRead;
  }

  public boolean checkSecurity() {
    return false;
  }

  public List getQueryConditionColumnList(ListInformation aListInfo) throws DatabaseException
  {
    return this.mInsertColumns;
  }

  /**
   * Also records the parsed SQL on aListInfo as a side effect, so the list information matches
   * what is returned.
   */
  public String getQuery(ListInformation aListInfo) throws DatabaseException
  {
    aListInfo.mQuery = this.mPostSQL;
    return this.mPostSQL;
  }

  /**
   * Stores and returns the same list object held by this specification, not a copy.
   */
  public List getQueryInserts(ListInformation aListInfo) throws DatabaseException
  {
    aListInfo.mQueryInserts = this.mInsertVals;
    return this.mInsertVals;
  }

  /**
   * Clears the statement text and every RDB error and vendor code property that a failed run may
   * have left.
   */
  private static void clearRDBMsgPage(ClipboardPage aMsgPage)
  {
    aMsgPage.remove("pxSQLStatementPre");
    aMsgPage.remove("pxSQLStatementPost");
    aMsgPage.remove("pxRDBError");
    aMsgPage.remove("pxRDBSQLCode");
    aMsgPage.remove("pxRDBSQLVendorError1");
    aMsgPage.remove("pxRDBSQLVendorError2");
    aMsgPage.remove("pxRDBSQLVendorMessage1");
    aMsgPage.remove("pxRDBSQLVendorMessage2");
  }

  public PALStatistic getPALTimer()
  {
    return PALStatistic.oConnectElapsed;
  }

  public PALStatistic[] getPALCounters()
  {
    return oPALCounters;
  }

  boolean expectMultipleResultSets() {
    return this.mExpectMultipleResultSets;
  }

  /**
   * Each call builds a new packager bound to this specification, the list page and the database.
   */
  RDBPageResultPackager getRDBPageResultPackager() {
    return new RDBPageResultPackager(this, this.mListPage, this.mDB);
  }

  public ClassDefinition getResultClass()
  {
    return this.mBestClass;
  }

  ClipboardPage getMsgPage() {
    return this.mMsgPage;
  }

  /**
   * Each call builds a new packager bound to this specification, the list page and the database.
   */
  public ResultSetPackager getResultSetPackager() {
    return new ResultSetPackagerImpl(this, this.mListPage, this.mDB);
  }

  public boolean useLightweightList() {
    return this.mUseLightweightList;
  }

  public void addDBTraceEvent()
  {
  }

  Collection getInserts() {
    return this.mInsertVals;
  }

  public DatabaseTableImpl getTable() {
    return null;
  }

  public String getSQLOperation() {
    return null;
  }

  /**
   * Counter types 0 and 1 select the with-stream list counter; any other value selects the
   * without-stream counter, read from the thread's PAL.
   */
  public PALCount getListCounter(int aCounterType)
  {
    if ((aCounterType == 1) || (aCounterType == 0)) {
      return (PALCount)((PALImpl)this.mDB.getThread().getPAL()).getStatVal(PALStatistic.oRDBWithStreamCount);
    }

    return (PALCount)((PALImpl)this.mDB.getThread().getPAL()).getStatVal(PALStatistic.oRDBWithoutStreamCount);
  }

  /**
   * Same choice as getListCounter, but for the per-row counters.
   */
  public PALCount getResultCounter(int aCounterType) {
    if ((aCounterType == 1) || (aCounterType == 0)) {
      return (PALCount)((PALImpl)this.mDB.getThread().getPAL()).getStatVal(PALStatistic.oRDBRowWithStreamCount);
    }

    return (PALCount)((PALImpl)this.mDB.getThread().getPAL()).getStatVal(PALStatistic.oRDBRowWithoutStreamCount);
  }

  public boolean trackChanges()
  {
    return this.mTrackChanges;
  }

  public int getFirstResultIdx()
  {
    return this.mFirstResultIdx;
  }

  /**
   * True when the first wanted row is past row 1, e.g. page 2 or later, or when a total result
   * count was requested even on the first page.
   */
  public boolean jumpToArbitraryResult()
  {
    return (this.mFirstResultIdx > 1) || (this.mGetTotalResultCount);
  }

  boolean findTotalResultCount()
  {
    return this.mGetTotalResultCount;
  }

  int getPageSize()
  {
    return this.mPageSize;
  }

  int getPageIndex()
  {
    return this.mPageIndex;
  }

  int getRequestedResultCount()
  {
    return this.mRequestedResultCount;
  }
}
