package com.lanritec.belvarex.data.external.access;

import com.lanritec.belvarex.monitor.external.pal.PALCount;
import com.lanritec.belvarex.monitor.external.pal.PALStatistic;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.ListSpecification;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.DatabaseTable;

import java.util.Iterator;
import java.util.List;

/**
 * This API represents internal methods requires by metadata and OpenDB to handle
 * lists.
 */
public interface InternalListSpecification extends ListSpecification {
  /**
   * The registered string only identifies the source revision.
   */
  static final String VERSION = ModuleVersion.register("$Id: InternalListSpecification.java 28680 2012-06-04 11:39:03Z RileyQuinn $");

  /**
   * TIMEOUT_UNLIMITED is defined to indicate that there is no limit for the
   * query timeout for the given request.
   */
  public static final int TIMEOUT_UNLIMITED = 0;

  /**
   * These three codes classify how a stream column affects result counting, and the numeric values
   * must stay distinct.
   */
  public static final int RESULT_COUNT_STREAM_NOT_FILTERED = 0;
  public static final int RESULT_COUNT_STREAM_FILTERED = 1;
  public static final int RESULT_COUNT_NO_STREAM = 2;

  /**
   * Returns the class definition of the instance class of this list.
   * 
   * @return The class definition of the instance class of this list.
   */
  public ClassDefinition getInstanceClass();

  /**
   * Returns the database associated with this list.
   * 
   * @return the database associated with this list.
   */
  public String getDBName();

  /**
   * Returns a list of OutputProperty objects representing the properties to be
   * returned for this list
   * 
   * @return A list of OutputProperty objects representing the properties to be
   *         returned for this list
   */
  Iterator getOutputProperties();

  /**
   * Returns the max number of rows that should be returned from the database. 0
   * means unlimited.
   * 
   * @param listInfo
   *          The encapsulated list execution information object.
   * @return - The max number of rows that should be returned from the database.
   *         0 means unlimited.
   * @throws DatabaseException
   */
  public int getMaxRowsFromDB(ListInformationAPI.I listInfo) throws DatabaseException;

  /**
   * When this returns false, the list skips access checks on the rows it returns.
   */
  public boolean checkSecurity();

  /**
   * Get a list of {@link ClipboardProperty}s for the columns
   * that are constrained as part of this query.
   */
  public List getQueryConditionColumnList(ListInformationAPI.I listInfo) throws DatabaseException;

  /**
   * Returns the query for this list.
   * 
   * @param listInfo
   *          The encapsulated list execution information object.
   * @return the query for this list.
   */
  public String getQuery(ListInformationAPI.I listInfo) throws DatabaseException;

  /**
   * Return the list of dynamic inserts for the statement provided by
   * getQuery().
   * 
   * @param listInfo
   *          The encapsulated list execution information object.
   * @return the dynamic inserts for the constraints of the statement provided
   *         by getQuery().
   */
  public List<String> getQueryInserts(ListInformationAPI.I listInfo) throws DatabaseException;

  /**
   * Gets the PAL timer to use for this list. IF it's a report, it will be a
   * report timer, if it is a data page it will be a data page timer.
   */
  public PALStatistic getPALTimer();

  /**
   * 
   * @return The PAL counters to use for this list.
   */
  public PALStatistic[] getPALCounters();

  /**
   * The counter to use for successful list calls. If it's a report, it will be
   * a report timer, if it is a data page it will be a data page timer
   * 
   * @return - The RATE_LISTED, RATE_LISTED_FAILED or CAT_UNCATEGORIZED counter
   *         to use for this list
   */
  public PALCount getListCounter(int isListMgt);

  /**
   * Returns the message to use when adding an DB A80800 trace event indicating
   * that a list may perform more efficiently if streams and columns are
   * requested separately.
   * 
   * @return A7CMN.ListBLOBNeedColumns
   */
  String getBlobNeedColumnsMessage();

  /**
   * If appropriate, add a DB trace event indicating that the list may perform
   * more efficiently if streams and columns are requested separately.
   */
  void addDBTraceEvent();

  /**
   * Returns the table for this list
   * 
   * @return the table for this list
   */
  DatabaseTable getTable();

  /**
   * Returns the SQL operation for this list
   * 
   * @return the SQL operation for this list
   */
  String getSQLOperation();

  /**
   * Returns true if a cursor should be used to extract only the arbitrary THS
   * page from the list.
   * 
   * @return true if a cursor should be used to extract only the arbitrary THS
   *         page from the list
   */
  boolean jumpToArbitraryResult();

  /**
   * Returns true if this list is a Virtual list. A Virtual List is /not/
   * created through IU but instead uses a temporary table (calculated elsewhere
   * and loaded via LDM) for returning a result set of an OpenList
   * 
   * @return true if this list is a Virtual list
   */
  boolean isVirtualList();

  /**
   * Returns true if a list will read stream and columns separately for this
   * list.
   * 
   * @return true if a list will read stream and columns separately for this
   *         list.
   */
  public default boolean readStreamAndColumns() {
      // By default streams and columns are read together, and implementations opt in to reading
      // them separately.
      return false;
  }

  /**
   * @param listInfo
   *          The encapsulated list execution information object.
   * @return a list of "post retrieval conditions" (constraints that need to be
   *         applied on the application server). See {@link DBOptions}.
   *         DEFAULT_PAGELIST_USE_LIGHTWEIGHTLIST option.
   */
  List getPostQueryConditionList(ListInformationAPI.I listInfo) throws DatabaseException;

  /** class definition of result row
   * 
   * @return a ClassDefinition instance.
   */
  public ClassDefinition getResultClass();
  
  /**
   * @return - The RATE_LISTED PM counter to use
   * (set in constructor OpenList, ReportResultSet, PageListResultSet, PageListCursorResultSet)
   */
  public PALCount getResultCounter(final int isListMgt);
  
  /**
   * These flags are read per query, so an implementation should return stable values for the life
   * of a list.
   */
  public boolean useLightweightList();
  public boolean trackChanges();
  public boolean runAsReadOnlyUser();
  /**
   * TIMEOUT_UNLIMITED (0) means the query has no timeout.
   */
  public int getQueryTimeoutInterval();
  /**
   * When a name is returned, it replaces the database named by getDBName for this query.
   */
  public String getOverrideDbName();
}
