/*
 * Runs list queries against a data store and hands each result to a result packager, with paths
 * for JDBC-style connections, Couchbase and Cassandra statements. `listWithResultPackager` is the
 * general path; `listWithResultPresenter` serves a page packager and can run a count query
 * alongside. Both paths follow the same steps: validate the spec, push a reporter and start PAL
 * counters, pick an SQL generator and maybe turn off auto-commit, check access, build the query
 * and its inserts, and prepare the statement through `getStatement`. They then execute it, time
 * the packaging and raise alerts. The presenter path keeps the query, inserts, timer, reporter,
 * generator and auto-commit flag in instance fields, and `setCountQuery` must be called before it
 * to take effect. The static methods list from a list page, from an RDB rule, or for rule
 * resolution, each by way of `DatabaseImpl.list` or `DBQueryExecutor`.
 */
package com.lanritec.belvarex.data.internal.access;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.BasicListSpecification;
import com.lanritec.belvarex.data.external.access.InternalListSpecification;
import com.lanritec.belvarex.data.internal.DataProviderBridge;
import com.lanritec.belvarex.data.internal.store.AutoCommitTransaction;
import com.lanritec.belvarex.data.internal.store.DataStoreConnection;
import com.lanritec.belvarex.data.internal.store.DataStorePreparedStatement;
import com.lanritec.belvarex.data.internal.store.DatabaseCallableStatement;
import com.lanritec.belvarex.data.internal.store.DatabaseConnectionImpl;
import com.lanritec.belvarex.data.internal.store.DatabaseInformationImpl;
import com.lanritec.belvarex.data.internal.store.DatabaseInformationMapImpl;
import com.lanritec.belvarex.data.internal.store.DatabasePreparedStatementImpl;
import com.lanritec.belvarex.data.internal.store.cassandra.CassandraBoundStatement;
import com.lanritec.belvarex.data.internal.store.couchbase.CouchbasePreparedStatement;
import com.lanritec.belvarex.data.internal.store.couchbase.CouchbaseResultSet;
import com.lanritec.belvarex.exec.external.basic.RulesetList;
import com.lanritec.belvarex.monitor.external.database.IAction;
import com.lanritec.belvarex.monitor.external.database.Reporter;
import com.lanritec.belvarex.monitor.external.pal.IPAL;
import com.lanritec.belvarex.monitor.external.pal.PALCount;
import com.lanritec.belvarex.monitor.external.pal.PALDuration;
import com.lanritec.belvarex.monitor.external.pal.PALStatistic;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.ListSpecification;
import com.lanritec.belvarex.priv.database.ResultIteratorResultPackager;
import com.lanritec.belvarex.priv.database.ResultPackager;
import com.lanritec.belvarex.priv.database.ResultPageIterator;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.AuthorizationException;
import com.lanritec.belvarex.pub.database.BadClassDefinitionException;
import com.lanritec.belvarex.pub.database.BadInputException;
import com.lanritec.belvarex.pub.database.BadTableMappingException;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.JTAException;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.authorization.IAuthorization;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class Lister
{
  /**
   * Registers this class's version identifier with `ModuleVersion` when the class loads.
   */
  private static final String VERSION = ModuleVersion.register("$Id: ListSpec.java 206289 2016-08-01 20:39:13Z ExampleUser $");

  /**
   * Used when the list spec supplies a fetch size of 0.
   */
  private static final int DEFAULT_FETCH_SIZE = 50;
  /**
   * List-page property; when it is true, the results on the page are rule-resolved after listing.
   */
  private static final String PYRULE_RESOLVE_RESULTS = "pyRuleResolveResults";
  /**
   * Message wrapped around a failure to turn off auto-commit, in both list paths.
   */
  private static final String TURN_OFFCOMMIT_FORCONNECTION = "Problem turning off auto-commit for a connection";

  /**
   * Class-wide logger; also used by the static helpers and `debugLog`.
   */
  static final LogHelper oLog = new LogHelper(Lister.class);
  /**
   * These settings are read once, when the class is initialized, and are never reassigned here.
   * This one turns the filtered-stream row alert on or off and defaults to true.
   */
  private static boolean gAlertBlobNeedColumnsEnabled =  PREngineProvider.getExec().getSettings().getAsBoolean("alerts/database/blobneedcolumns/enabled", true);
  /**
   * The filtered-stream alert fires when one list reads more than this many rows (default 25)
   * through the filtered stream.
   */
  private static int gAlertBlobNeedColumnsThreshold = PREngineProvider.getExec().getSettings().getAsInt("alerts/database/blobneedcolumns/threshold", 25);
  /**
   * Operation time threshold in milliseconds (default 500); here it only serves as the default for
   * the packaging threshold.
   */
  private static int gOpTimeThreshold =  PREngineProvider.getExec().getSettings().getAsInt("alerts/database/operationtimethreshold", 500);
  /**
   * Packaging time in milliseconds above which `stopTimingPackagingAndAlertIfNecessary` raises an
   * alert.
   */
  private static int gAlertPackagingTimeThreshold =  PREngineProvider.getExec().getSettings().getAsInt("alerts/database/packagingTime/warnMs", gOpTimeThreshold);
  /**
   * Property names and log texts used when `listRDB` looks up the rule that holds the browse SQL.
   */
  private static final String PX_OBJ_CLASS = "pxObjClass";
  private static final String PZINSKEY = "pzInsKey";
  private static final String PYRULESET = "pyRuleSet";
  private static final String RULE_CONNECT_SQLRULE = "Rule-Connect-SQL rule ";
  private static final String RULE_RDBSQL = "Rule-RDB-SQL";
  private static final String NOTFOUND_LOOKUP_IN_RULE_RDBSQL = " not found.  Will look up instance in Rule-RDB-SQL class.";
  private static final String RULE_RDB_SQLRULE = "Rule-RDB-SQL rule ";
  private static final String NOTFOUND = " not found.";
  private static final String CANNOT_FIND_RDBRULE = "could not find RDB rule ";
  private static final String RDBOPEN_ON_BADCLASS = "Trying to perform an RDB open on a bad class ";
  private static final String PROBLEM_TOOPEN_RDBRULE = "Problem trying to open an RDB rule ";
  private static final String PYHANDLER_FLOW = "pyHandlerFlow";
	
  static {
     // Logged once, when the class is initialized.
     oLog.infoForced("Fetch size for certain Postgres RDB queries is enabled");
  }

  // Instance
  private final DatabaseImpl dbInterface;
  /**
   * Set by `listWithResultPresenterGetConnection` on each presenter call; it stays null for
   * connections that are not `DatabaseConnectionImpl`.
   */
  private SQLGenerator sqlGen = null;
  /**
   * One instance per `Lister`, reused across calls. The spec reads it when building the query,
   * inserts and maximum row count, and the packager reads it while packaging.
   */
  private final ListInformation listInfo = new ListInformation();
  /**
   * `query` and `inserts` are held in fields by the presenter path so its catch blocks can attach
   * them to the thrown exception.
   */
  private String query = null;
  private List<String> inserts = null;
  /**
   * `timer` and `reporter` are set in `listWithResultPresenterBefore` and released in the finally
   * block of `listWithResultPresenter`.
   */
  private PALDuration timer = null;
  private Reporter reporter = null;
  /**
   * True when the presenter path turned off auto-commit for its connection.
   */
  private boolean disableAutocommit = false;
  private TraceUtils traceUtils = new TraceUtils();
  /**
   * Set through `setCountQuery` and kept for later presenter calls; when non-empty it is run as a
   * second, asynchronous statement.
   */
  private String countQuery;

  /**
   * The `DatabaseImpl` supplies the connection store, reporter stack, thread, PAL and database
   * information used by every instance method.
   */
  public Lister(DatabaseImpl aDbInterface)
  {
    this.dbInterface = aDbInterface;
  }


  /**
   * Only `ReportDefinitionListSpecification` specs are changed; other specs pass through
   * untouched. The read-only flag follows `aRunAsReadOnlyUser`, and the database name overrides
   * whenever it is non-null. Blob columns are skipped only when all three hold: read-only, a
   * non-null name, and a non-empty name. For example, read-only with a name of "" sets read-only
   * and the override but keeps blob columns.
   */
  public void adjustListSpecForReportingDb(ListSpecification aListSpec, boolean aRunAsReadOnlyUser, String aDBName) {
    if ( aRunAsReadOnlyUser && aListSpec instanceof ReportDefinitionListSpecification ){
      ((ReportDefinitionListSpecification)aListSpec).setAsReadOnlyUser();
    }
    if ( aListSpec instanceof ReportDefinitionListSpecification && aDBName != null) {
      ((ReportDefinitionListSpecification)aListSpec).setOverrideDbName(aDBName);
    }
    InternalListSpecification listSpec = (InternalListSpecification) aListSpec;
    if ( aListSpec instanceof ReportDefinitionListSpecification &&
        aRunAsReadOnlyUser &&
        aDBName != null && !aDBName.isEmpty()) {
      ((ReportDefinitionListSpecification)aListSpec).setBlobColumnSkipped(true);
    }   
  }
  
  /**
   * Adjusts the spec for a reporting database first, so the query built later sees the read-only,
   * database-name and blob settings.
   */
  public void list(ListSpecification aListSpec, ResultPackager aResultPackager, boolean aRollbackOnError, boolean aRunAsReadOnlyUser, String aDBName)
          throws DatabaseException
  {
	adjustListSpecForReportingDb(aListSpec,  aRunAsReadOnlyUser, aDBName);
    listWithResultPackager(aListSpec, aResultPackager, aRollbackOnError);
  }

  /**
   * Lists using the list spec's own page result packager; when a count query is set,
   * it is run alongside to obtain the total result count.
   *
   * @throws DatabaseException 
   */
  public void listWithResultPresenter(ListSpecification aListSpec) throws DatabaseException
  {
    // The spec must be a `SQLListSpecImpl`; its page packager is closed by the outer finally block
    // whatever happens below.
    final RDBPageResultPackager aResultPackager = ((SQLListSpecImpl)aListSpec).getSQLListPageResultPackager();
    try{
      int fetchSize = getFetchSize(aListSpec);
      try
      {
        // Validation, the reporter push and the timer start come first, so the finally block below
        // has a timer and reporter to release.
        listWithResultPresenterBefore(aListSpec);
        // May start a transaction and runs the access check before any query is built.
        DataStoreConnection connection = listWithResultPresenterGetConnection(aListSpec,aResultPackager,fetchSize);
        // Kept in fields, not locals, so both catch blocks can report them.
        inserts = ((InternalListSpecification)aListSpec).getQueryInserts(listInfo);
        query = ((InternalListSpecification)aListSpec).getQuery(listInfo);
        //It's okay if query is null -- it is then just left out of a DatabaseException.
        ((InternalListSpecification)aListSpec).addDBTraceEvent();
        // Null when the spec has no table; it is passed on for statement preparation and tracing.
        String qualifiedTableName = ((InternalListSpecification)aListSpec).getTable() == null ? null : ((InternalListSpecification)aListSpec).getTable().getFullyQualifiedTableName();
        // Pre- and post-processing bracket statement execution; postprocessing runs in the inner
        // finally even when execution fails.
        PerformanceProcessor processor = PerformanceProcessorHelper.getProcessor(connection, (InternalListSpecification)aListSpec);
        DataStorePreparedStatement countStmt = null;
        try {
          processor.preprocessing();
          DataStorePreparedStatement stmt = getStatement((InternalListSpecification)aListSpec, listInfo, query, inserts, connection, fetchSize, sqlGen, qualifiedTableName,
                  determineResultSetType((InternalListSpecification)aListSpec, query, connection));

          int rowsRead = 0;
          PALStatistic lrwfsc = null;
          // When a blob-columns message exists and the alert is on, the filtered-stream row count
          // is sampled before execution. The difference after packaging is then the rows this list
          // read.
          String alertMSG = ((InternalListSpecification)aListSpec).getBlobNeedColumnsMessage();
          if (alertMSG != null && gAlertBlobNeedColumnsEnabled && getPalInterface() != null){
            lrwfsc = PREngineProvider.getMon().getPALStatFinder().getListRowWithFilteredStreamCount();
            if (lrwfsc != null){
              rowsRead = ((PALCount)getPalInterface().getStatVal(lrwfsc)).getCount();
            }
          }
          // The count statement uses the same connection, inserts and table, and runs
          // asynchronously while the main query executes. Fetch size 0 and offset 0 make it count
          // the whole result rather than one page. It must be a `CouchbasePreparedStatement`, as
          // it is cast to one.
          if(countQuery != null && !countQuery.isEmpty()) {
            countStmt = getStatement((InternalListSpecification)aListSpec, listInfo, countQuery, inserts, connection, fetchSize, sqlGen, qualifiedTableName,
                    determineResultSetType((InternalListSpecification)aListSpec, countQuery, connection));
            countStmt.setFetchSize(0);
            ((CouchbasePreparedStatement) countStmt).setOffset(0);
            countStmt.executeAsync();
          }
          stmt.execute();
          // -1 stands for no count: no count query, a non-Couchbase statement, or no row returned.
          int totalCount = -1;
          if(countStmt != null) {
            totalCount = getTotalCount(countStmt);
          }
          // Timing starts after execution, so the action measures packaging only.
          IAction action = startTimingPackaging(connection, stmt);
          if (disableAutocommit && (Object) aResultPackager instanceof NativeSQLResultSetPackagerImpl)
          {
            NativeSQLResultSetPackagerImpl nativeSQLResultSetPackagerImpl = (NativeSQLResultSetPackagerImpl) (Object) aResultPackager;
            nativeSQLResultSetPackagerImpl.setInTransaction(disableAutocommit);
          }
          // Stored before packaging so the packager can read the total count from `listInfo`.
          listInfo.setTotalCount(totalCount);
          aResultPackager.packageDataStoreResults(stmt, listInfo);
          // The page data carries the time the spec took to get the total count, as a string, for
          // the alert.
          stopTimingPackagingAndAlertIfNecessary(stmt,action, getParameterPageData(aResultPackager));
          alertThatColumnsNeedToBeExposedIfNecessary(rowsRead, lrwfsc, alertMSG);
        }
        finally{
          // The nested finally makes postprocessing run even if closing the count statement
          // throws.
          try {
            if (countStmt != null) {
              countStmt.close();
            }
          }
          finally {
            processor.postprocessing();
          }
        }
      }
      catch (SQLException sqlEx)
      {
        // The SQL error is converted, reported to the packager and thrown as a `DatabaseException`
        // carrying the query and inserts.
        throw convertSqlExceptionToDatabaseException(sqlEx, (InternalListSpecification)aListSpec, aResultPackager, query, inserts);
      }
      catch (DatabaseException db)
      {
        // Adds the query and inserts, logs, reports to the packager, then rethrows the same
        // exception.
        fillInExceptionWithQueryInformation(query, inserts, db);
        oLog.error("There was a problem with the database when getting a list:", db);
        aResultPackager.reportError(db);
        throw db;
      }
      finally
      {
        // Stops the timer and records packager stats, then pops the reporter pushed in
        // `listWithResultPresenterBefore`.
        if (this.timer != null)
        {
          stopPalTimerAndCounterAndRecordStats(this.timer, aResultPackager);
        }
        if (this.reporter != null)
        {
          this.dbInterface.getReporterStack().pop(this.reporter);
        }
      }
    }
    finally{
      // Closes the page packager even when fetch-size lookup, validation or connection setup
      // failed.
      aResultPackager.close();
    }
  }
  /**
   * Builds a one-entry map holding the total-count time; it is passed as alert data for slow
   * packaging.
   */
  private StringMap getParameterPageData(RDBPageResultPackager rdbPageResultPackager) {
    StringMap aParamaterPageData = new HashStringMap(1);
    aParamaterPageData.putString("GetTotalResultCountTime", Double.toString(rdbPageResultPackager.mListSpec.getTotalResultCountTime()));
    return aParamaterPageData;
  }

  /**
   * A count is read only from Couchbase statements: the int `.pySummaryCount(1)` of the first
   * result row. Any other statement type, or an empty result, gives -1.
   */
  private int getTotalCount(DataStorePreparedStatement countStmt) throws SQLException {
    if (!(countStmt instanceof CouchbasePreparedStatement)) {
      return -1;
    }
    CouchbaseResultSet resultSet = (CouchbaseResultSet) countStmt.getResultSet();
    return resultSet.next() ? resultSet.getResult().getInt(".pySummaryCount(1)") : -1;
  }

  /**
   * Only a `DatabaseConnectionImpl` gets an SQL generator, looked up through the database
   * information map by the connection's database name, and only such a connection can have
   * auto-commit turned off. Other connections run with no generator and auto-commit unchanged. The
   * access check runs last, after any transaction has been started.
   */
  private DataStoreConnection listWithResultPresenterGetConnection(ListSpecification aListSpec, RDBPageResultPackager aResultPackager, int aFetchSize )
      throws DatabaseException, SQLException
  {
    DataStoreConnection connection = aResultPackager.getDataStoreConnection();
    if (connection instanceof DatabaseConnectionImpl){
      sqlGen = SQLSelector.getSQLGenerator((DatabaseInformationImpl)DatabaseInformationMapImpl.getDBInfoMap().getDataStoreInfo(connection.getDBName(),null, dbInterface));
      disableAutocommit = sqlGen.isDisableAutoCommit(connection, aListSpec, aFetchSize);
    }
    else{
      sqlGen = null;
      disableAutocommit = false;
    }
    if (disableAutocommit){
      try{
        DatabaseImpl.setAutoCommitOffAndStartTransaction(connection);
      }
      catch (SQLException ex) {
        // Wraps the JDBC failure in a `DatabaseException` that names the database.
        throw ExceptionInformation.createExceptionDueToDBFailure(ex, 0, TURN_OFFCOMMIT_FORCONNECTION, connection.getDBName(), null, null);
      }
    }
    checkSecurity((InternalListSpecification)aListSpec);
    return connection;
  }

  /**
   * The value stays on this instance and applies to every later `listWithResultPresenter` call
   * until it is replaced.
   */
  public void setCountQuery(String countQuery) {
    this.countQuery = countQuery;
  }

  /**
   * Validates the spec and starts the reporter and PAL timer for listWithResultPresenter.
   */
  protected void listWithResultPresenterBefore(ListSpecification aListSpec)
  {
    // Checked only when assertions are enabled.
    assert(this.dbInterface.getConnectionStore() instanceof AutoCommitTransaction);
    validateSpec(aListSpec);
    // Pushed here and popped in `listWithResultPresenter`'s finally block; the reporter label
    // matches the one used by `listWithResultPackager`.
    this.reporter = this.dbInterface.getReporterStack().push("list using a list spec");
    this.timer = startPalTimerAndCounter((InternalListSpecification)aListSpec);
  }

  /**
   * Execute the list alg.
   * @param aListSpec
   * @param aResultPackager
   * @param aRollbackOnError
   * @throws DatabaseException
   */
  public void listWithResultPackager(ListSpecification aListSpec, ResultPackager aResultPackager, boolean aRollbackOnError)
          throws DatabaseException
  {
    // Throws `IllegalArgumentException` before anything is pushed or started, so nothing needs
    // cleaning up.
    validateSpecAndPackager(aListSpec, aResultPackager);
    InternalListSpecification listSpec = (InternalListSpecification)aListSpec;
    InternalResultPackager resultPackager = (InternalResultPackager)aResultPackager;
    // Local reporter, popped by the outermost finally block.
    Reporter reporter = this.dbInterface.getReporterStack().push("list using a list spec");
    try
    {
      // Null when there is no PAL or the spec has no timer statistic.
      PALDuration timer = startPalTimerAndCounter(listSpec);

      // These locals shadow the fields of the same names. This path leaves those fields untouched
      // and shares only `listInfo` with the presenter path.
      String query = null;
      List inserts = null;
      // Becomes true only after packaging and both alert checks finish; `commitOrRollback` commits
      // on true and rolls back on false.
      boolean databaseActionSucceeded = false;
      boolean isTransactionRequiredForSetFetchSize = false;

      DatabasePreparedStatementImpl stmt = null;
      try
      {
        DataStoreConnection connection = resultPackager.getDataStoreConnection();
        int fetchSize = getFetchSize(aListSpec);
        boolean disableAutocommit = false;
        // Unlike the presenter path, a generator is looked up for every connection, from
        // `dbInterface`'s information for the connection's database.
        SQLGenerator sqlGen = SQLSelector.getSQLGenerator((DatabaseInformationImpl)this.dbInterface.getDBInfo(connection.getDBName()));
        isTransactionRequiredForSetFetchSize = sqlGen.isTransactionRequiredForSetFetchSize();

        // Auto-commit is turned off when rolling back on error or when the SQL generator asks for it
        disableAutocommit = disableAutoCommitIfNecessary(connection, aListSpec, aRollbackOnError, fetchSize, disableAutocommit, sqlGen);

        // Access is checked after any transaction has been started.
        checkSecurity(listSpec);

        inserts = listSpec.getQueryInserts(this.listInfo);
        query = listSpec.getQuery(this.listInfo);
        //It's okay if query is null -- it is then just left out of a DatabaseException.
        listSpec.addDBTraceEvent();
        String qualifiedTableName = listSpec.getTable() == null ? null : listSpec.getTable().getFullyQualifiedTableName();
        PerformanceProcessor processor = PerformanceProcessorHelper.getProcessor(connection, listSpec);
         
        try {
          processor.preprocessing();
          // This path requires `getStatement` to return a `DatabasePreparedStatementImpl`.
          stmt = (DatabasePreparedStatementImpl) getStatement(listSpec, this.listInfo, query, inserts, connection, fetchSize, sqlGen, qualifiedTableName, determineResultSetType(listSpec, query, connection));

          int rowsRead = 0;
          PALStatistic lrwfsc = null;
          String alertMSG = listSpec.getBlobNeedColumnsMessage();
          // The filtered-stream count is sampled before execution, as in the presenter path, so
          // the alert counts only this list's rows.
          if (alertMSG != null &&  gAlertBlobNeedColumnsEnabled  && getPalInterface() != null){
            lrwfsc = PREngineProvider.getMon().getPALStatFinder().getListRowWithFilteredStreamCount();
            if (lrwfsc != null){
              rowsRead = ((PALCount)getPalInterface().getStatVal(lrwfsc)).getCount();
            }
          }

          stmt.execute();
          IAction action = startTimingPackaging(connection, stmt);

          // The packager must learn about an open transaction before packaging, because the
          // transaction may outlive this method.
          tellResultPackagerWeAreInTransactionIfNecessary(resultPackager, disableAutocommit, aRollbackOnError,isTransactionRequiredForSetFetchSize);

          resultPackager.packageResults(stmt, this.listInfo);
          stopTimingPackagingAndAlertIfNecessary(stmt,action, null);
          alertThatColumnsNeedToBeExposedIfNecessary(rowsRead, lrwfsc, alertMSG);
          // Reached only when nothing above threw.
          databaseActionSucceeded = true;
        }
        catch (Exception Ex){
          // A statement the packager has not yet taken is closed here; once the packager holds it,
          // closing is left to the packager.
          if (stmt != null && resultPackager.getStmt() == null){
            stmt.close();
          }
          // Rethrows the original exception so the SQL and database handlers below still see its
          // real type.
          throw Ex;
        }
        finally{
          processor.postprocessing();
        }
      }
      catch (SQLException sqlEx)
      {
        throw convertSqlExceptionToDatabaseException(sqlEx, listSpec, resultPackager, query, inserts);
      }
      catch (DatabaseException db)
      {
        fillInExceptionWithQueryInformation(query, inserts, db);
        oLog.error("There was a problem with the database when getting a list:", db);
        resultPackager.reportError(db);
        throw db;
      }
      finally
      {
        try
        {
          // Runs on success and on failure; the nested finally stops the timer and records stats
          // even if ending the transaction throws.
          commitOrRollback(aRollbackOnError, resultPackager, databaseActionSucceeded,isTransactionRequiredForSetFetchSize);
        }
        finally
        {
          stopPalTimerAndCounterAndRecordStats(timer, resultPackager);
        }
      }
    }
    finally
    {
      // Pops the reporter after the transaction and timer have been handled, even when validation
      // of the insert data failed.
      this.dbInterface.getReporterStack().pop(reporter);
    }
  }

  protected DataStorePreparedStatement getStatement(InternalListSpecification aListSpec, ListInformation aListInfo, String aQuery, List aInserts, DataStoreConnection aConnection, int aFetchSize, SQLGenerator aSqlGenerator, String aQualifiedTableName, int aResultSetType)
          throws SQLException, DatabaseException, BadTableMappingException {

    DataStorePreparedStatement stmt = null;
    try {
      // A callable statement is prepared when a leading insert is an output parameter, and an
      // ordinary prepared statement otherwise.
      stmt = prepareStmtOrCall(aListSpec, aQuery, aConnection,doWeHaveOutputParams(aInserts), aListSpec.getInstanceClass(), aQualifiedTableName, aResultSetType);
      // Binds the inserts and sets result-set indexes, fetch size, maximum rows and timeout.
      getStatementReady(stmt,aListSpec, aListInfo, aInserts, aFetchSize, aSqlGenerator);
      return stmt;
    }catch (Exception Ex){
      // A statement that failed to get ready is closed before the exception propagates.
      if (stmt != null) {
        stmt.close();
        stmt = null;
      }
      throw Ex;
    }
  }

  /*
  Adds the query and, unless inserts are suppressed, its inserts to the exception.
   */
  protected void fillInExceptionWithQueryInformation(String aQuery, List aInserts, DatabaseException aException)
  {
    // With no query nothing is added, not even the inserts. Inserts are added only when
    // `DatabaseImpl` does not suppress them.
    if (aQuery != null)
    {
      aException.setSQL(aQuery);
      if (!DatabaseImpl.suppressInserts() && aInserts != null)
      {
        String[] insertArray = getInsertErrorMessages(aInserts);
        aException.setSQLInserts(insertArray);
      }
    }
  }

  protected void getStatementReady(DataStorePreparedStatement aStatement,InternalListSpecification aListSpec, ListInformation aListInfo, List aInserts, int aFetchSize, SQLGenerator aSqlGenerator)
          throws SQLException, BadTableMappingException, DatabaseException {
    // Binds each insert against the spec's query condition columns. The returned list holds
    // indexes of output result sets, or is null when there are none.
    List<Integer> resultSetIndexes = PageDatabaseMapperImpl.getInstance().fillInDataStoreStatementFromValList(aInserts, aListSpec.getQueryConditionColumnList(aListInfo), aStatement, this.dbInterface.getThread());
    // Throws `PRRuntimeException` if result-set indexes exist but the statement is not callable.
    setResultSetIndexes(aStatement, resultSetIndexes);
    setFetchSizeAndMaxRows(aListSpec, aListInfo, aFetchSize, aSqlGenerator, aStatement);
    // JDBC statements get their timeout through the SQL generator. Other statements set it
    // directly, and a failure there is only logged, so the query still runs without the timeout.
    if (aStatement instanceof DatabasePreparedStatementImpl) {
      aSqlGenerator.setQueryTimeout((DatabasePreparedStatementImpl) aStatement, aListSpec.getQueryTimeoutInterval());
    } else {
      try {
        aStatement.setQueryTimeoutInterval(aListSpec.getQueryTimeoutInterval());
      } catch (SQLException e) {
        // Only logged; the statement is used without the timeout
        oLog.warn("Set timeout exception occurred: ", e.getMessage());
      }
    }
  }

  /**
   * With `aRollbackOnError` the generator is not consulted and the incoming flag is returned
   * unchanged, even though a transaction is started. Without it, the generator's answer is both
   * returned and used to decide whether to start one. For example, rollback-on-error with an
   * incoming false starts a transaction but returns false. A null connection starts nothing, yet
   * the flag is still returned.
   */
  protected boolean disableAutoCommitIfNecessary(DataStoreConnection aConnection, ListSpecification aListSpec, boolean aRollbackOnError, int aFetchSize, boolean aDisableAutocommit, SQLGenerator aSqlGenerator) throws SQLException, DatabaseException {
    if (!aRollbackOnError)
    {
      aDisableAutocommit = aSqlGenerator.isDisableAutoCommit(aConnection, aListSpec, aFetchSize);
    }
    if ((aRollbackOnError) || aDisableAutocommit)
    {
      if (aConnection != null)
      {
        try
        {
          debugLog("calling setAutoCommitOffAndStartTransaction(..)");
          DatabaseImpl.setAutoCommitOffAndStartTransaction(aConnection);
        }
        catch (SQLException ex)
        {
          throw ExceptionInformation.createExceptionDueToDBFailure(ex, 0, TURN_OFFCOMMIT_FORCONNECTION, aConnection.getDBName(), null, null);
        }
      }
    }
    return aDisableAutocommit;
  }

  /**
   * Stats are recorded even when there is no timer to stop.
   */
  private void stopPalTimerAndCounterAndRecordStats(PALDuration aTimer, InternalResultPackager aResultPackager)
          throws DatabaseException
  {
    if (aTimer != null)
    {
      aTimer.stopTiming();
    }
    aResultPackager.recordStats();
  }

  /**
   * The connection is taken from the packager's current connection; if that is null, nothing is
   * ended. `aSuccess` chooses commit over rollback, and auto-commit is restored either way.
   */
  private void commitOrRollback(boolean aRollbackOnError, InternalResultPackager aResultPackager, boolean aSuccess,boolean isTransactionRequiredForSetFetchSize)
          throws JTAException, DatabaseException
  {
    // a list made inside an enclosing transaction (a save's) leaves its end to that transaction
    if (needToEndTransaction(aRollbackOnError, aResultPackager,isTransactionRequiredForSetFetchSize) && !this.dbInterface.getConnectionStore().isInTransaction()) {
      DataStoreConnection connection = aResultPackager.getCurrentConnection();
      if (connection != null)
      {
        try
        {
          DatabaseImpl.commitOrRollbackAndRestoreAutoCommitAndEndTransaction(aSuccess, connection);
        }
        catch (SQLException ex)
        {
          throw ExceptionInformation.createExceptionDueToDBFailure(ex, 0, "Problem restoring auto-commit for a connection", connection.getDBName(), null, null);
        }
      }
    }
  }

  /**
   * True only with rollback-on-error, and then only if the generator needs no transaction for the
   * fetch size or the packager is not a `ResultSetPackagerImpl`. Example: rollback-on-error,
   * transaction required, and a `ResultSetPackagerImpl` give false. That transaction is not ended
   * here, and the packager has been marked as in a transaction instead.
   */
  private static boolean needToEndTransaction(boolean aRollbackOnError, InternalResultPackager resultPackager,boolean isTransactionRequiredForSetFetchSize) {
    return aRollbackOnError &&
            (!isTransactionRequiredForSetFetchSize ||!(resultPackager instanceof ResultSetPackagerImpl));
  }

  /**
   * A `NativeSQLResultSetPackagerImpl` is told whenever auto-commit was turned off. A
   * `ResultSetPackagerImpl` is marked only with rollback-on-error and when the generator needs a
   * transaction for the fetch size. The debug line is written in the second case even when no
   * marking follows.
   */
  private static void tellResultPackagerWeAreInTransactionIfNecessary(InternalResultPackager resultPackager, boolean disableAutocommit, boolean rollBackOnError,boolean isTransactionRequiredForSetFetchSize)
  {
    if (disableAutocommit && resultPackager instanceof NativeSQLResultSetPackagerImpl)
    {
      NativeSQLResultSetPackagerImpl nativeSQLResultSetPackagerImpl = (NativeSQLResultSetPackagerImpl) resultPackager;
      nativeSQLResultSetPackagerImpl.setInTransaction(disableAutocommit);
    }
    else if (rollBackOnError && resultPackager instanceof ResultSetPackagerImpl)
    {
      debugLog("calling setInTransaction()");
        if(isTransactionRequiredForSetFetchSize){
             ((ResultSetPackagerImpl) resultPackager).setInTransaction();
        }
    }
  }

  /**
   * Inserts are included unless suppressed, and an empty insert array is passed as null. The
   * database name comes from the spec's table when one exists. The result is reported to the
   * packager before being returned for the caller to throw.
   */
  private DatabaseException convertSqlExceptionToDatabaseException(SQLException aSqlException, InternalListSpecification aListSpec, InternalResultPackager aResultPackager, String aQuery, List aInserts)
  {
    String[] insertArray = null;
    if (!DatabaseImpl.suppressInserts() && aInserts != null)
    {
      insertArray = getInsertErrorMessages(aInserts);
    }
    String db = null;
    if (aListSpec.getTable() != null)
    {
      db = aListSpec.getTable().getDBName();
    }
    DatabaseException dbEx = ExceptionInformation.createExceptionDueToDBFailure(aSqlException, 30, "There was a problem getting a list", db, aQuery == null ? null : aQuery, insertArray == null || insertArray.length == 0 ? null : insertArray);
    aResultPackager.reportError(dbEx);
    return dbEx;
  }

  /**
   * The rows read by this list are the filtered-stream count now minus the count sampled before
   * execution. For example, 140 now minus 100 before gives 40, which exceeds the default threshold
   * of 25 and raises the alert. `aLrwfsc` is non-null only if PAL was present when it was sampled.
   */
  private void alertThatColumnsNeedToBeExposedIfNecessary(int aRowsRead, PALStatistic aLrwfsc, String aAlertMsg){
    if ( aAlertMsg != null && gAlertBlobNeedColumnsEnabled && aLrwfsc != null){
      aRowsRead = ((PALCount)getPalInterface().getStatVal(aLrwfsc)).getCount() - aRowsRead;
      if (aRowsRead > gAlertBlobNeedColumnsThreshold){
        oLog.alert("PEGA0025", aAlertMsg, aRowsRead, gAlertBlobNeedColumnsThreshold, null, null);
      }
    }
  }

  /**
   * The timing is scaled by 1000 to compare with the millisecond threshold; for example 0.75
   * becomes 750 ms, above the default 500. The alert line carries both times, the statement's SQL
   * and, unless suppressed, its inserts. The action is recorded whether or not an alert is raised.
   */
  private void stopTimingPackagingAndAlertIfNecessary(DataStorePreparedStatement aStmt, IAction aAction, StringMap aParamaterPageData){
    double time = aAction.stopTiming() * 1000.0;
    if (time > gAlertPackagingTimeThreshold && oLog.isAlertEnabled()){
      NumberFormat nf = NumberFormat.getInstance();
      nf.setMaximumFractionDigits(0);
      nf.setGroupingUsed(true);
      StringBuilder alertLine = StringBuilderFactory.acquire();
      alertLine.append("Packaging of database query took more than threshold of ").
        append(nf.format(gAlertPackagingTimeThreshold)).append(" ms: ").append(nf.format(time)).append(" ms").
        append("\t").
        append("SQL: ").
        append(aStmt.getPreparedStatementSQL());

      if (!DatabaseImpl.suppressInserts())
      {
        alertLine.append("\tinserts: ");
        aStmt.dumpInserts(alertLine);
      }
      oLog.alert("PEGA0042", StringBuilderFactory.exchangeForString(alertLine), (long)time, gAlertPackagingTimeThreshold, aParamaterPageData
              , null);
    }
    aAction.record();
  }

  /**
   * Creates a reporter action for the package-result operation, labelled with the connection,
   * thread, SQL, operation, database and keyspace-qualified table name, and starts its timing.
   */
  private IAction startTimingPackaging(DataStoreConnection aConnection, DataStorePreparedStatement aStmt){
    String tableNameWithPrefix=traceUtils.getTableNameWithKeyspace(aStmt);
	IAction action = this.dbInterface
            .getReporter()
            .createAction(
                    aConnection.getID(), this.dbInterface.getThread(),
                    PREngineProvider.getMon().opFinder().getPackageResult(), -1,
                    aStmt.getPreparedStatementSQL(),
                    aStmt.getSQLOperation(), aConnection.getDBName(),
                    tableNameWithPrefix, null, null, "list");
    action.startTiming();
    return action;
  }

  /**
   * Maximum rows are applied first because they can lower the fetch size that follows.
   */
  private void setFetchSizeAndMaxRows(InternalListSpecification aListSpec, ListInformation aListInfo, int aFetchSize, SQLGenerator aSqlGenerator, DataStorePreparedStatement aStmt) throws DatabaseException, SQLException {
    aFetchSize = setMaxRows(aStmt, aFetchSize, aListSpec,aListInfo);
    setFetchSize(aFetchSize, aSqlGenerator, aStmt,aListSpec);
  }

  /**
   * JDBC statements get the fetch size through the generator; other statements set it directly.
   */
  private void setFetchSize(int aFetchSize, SQLGenerator aSqlGenerator, DataStorePreparedStatement aStmt, InternalListSpecification aListSpec) throws SQLException {
    if (oLog.isDebugEnabled()){
      oLog.debug("The DB row fetch size is set to : " + aFetchSize);
      }
    if (aStmt instanceof DatabasePreparedStatementImpl){
      aSqlGenerator.setFetchSize((DatabasePreparedStatementImpl)aStmt, aFetchSize);
    }
    else {
      aStmt.setFetchSize(aFetchSize);
    }
  }

  /**
   * A positive maximum is set on the statement and caps the fetch size. For example, a maximum of
   * 20 with fetch 50 gives 20, while a maximum of 0 leaves both unchanged. Couchbase statements
   * page unless the spec's page size is 0; that branch requires the spec to be a
   * `SQLListSpecImpl`.
   */
  private int setMaxRows(DataStorePreparedStatement aStmt, int aFetchSize, InternalListSpecification aListSpec, ListInformation aListInfo) throws DatabaseException, SQLException {
    int maxRows = aListSpec.getMaxRowsFromDB(aListInfo);
    if (maxRows > 0){
      aStmt.setMaxRows(maxRows);
    }
    if (maxRows > 0 && maxRows < aFetchSize){
      aFetchSize = maxRows;
    }
    if (aStmt instanceof CouchbasePreparedStatement){
      if (((SQLListSpecImpl)aListSpec).getPageSize() == 0){
        ((CouchbasePreparedStatement)aStmt).setPagingEnabled(false);
      }
      else {
        ((CouchbasePreparedStatement)aStmt).setPagingEnabled(true);
      }
    }
    return aFetchSize;
  }

  /**
   * Null indexes leave the statement unchanged; non-null indexes require a callable statement.
   */
  private void setResultSetIndexes(DataStorePreparedStatement aStmt, List<Integer> aResultSetIndexes) {
    if (aResultSetIndexes != null){
      if (aStmt instanceof DatabaseCallableStatement){
        ((DatabaseCallableStatement)aStmt).setResultSetIndexes(aResultSetIndexes);
      }
      else{
        throw new PRRuntimeException("Should have used prepareCall because we have output result sets.", new Throwable());
      }
    }
  }

  /**
   * The callable branch requires a `DatabaseConnectionImpl`. Ordinary statements get the instance
   * class name, or null, and Couchbase and Cassandra statements also get the row offset of the
   * requested page.
   */
  private DataStorePreparedStatement prepareStmtOrCall(InternalListSpecification aListSpec, String aQuery, DataStoreConnection aConnection, boolean aHaveOutputParams, ClassDefinition aClass , String aQualifiedTableName, int aResultSetType) throws SQLException, DatabaseException {
    if (aHaveOutputParams) {
      return ((DatabaseConnectionImpl) aConnection).prepareCall(aQuery, aResultSetType, ResultSet.CONCUR_READ_ONLY, aListSpec.getSQLOperation(), aQualifiedTableName);
    }
    else {

      DataStorePreparedStatement stmt = aConnection.prepareStatement(aQuery, aResultSetType, ResultSet.CONCUR_READ_ONLY, aClass == null ? null : aClass.getName(), aListSpec.getSQLOperation(),aQualifiedTableName);
      if (stmt instanceof CouchbasePreparedStatement){
        ((CouchbasePreparedStatement)stmt).setOffset(getOffsetFromListSpec(aListSpec));
      }
      else if (stmt instanceof CassandraBoundStatement){
        ((CassandraBoundStatement)stmt).setOffset(getOffsetFromListSpec(aListSpec));
      }
      return stmt;
    }
  }
  /**
   * `startIndex` is 1-based and added within the page. For example, page 3 of size 10 with start 5
   * gives 20 + 4 = 24, and start 0 gives 20. With page index 0, start 5 gives 4 and start 0 gives
   * 0. Specs other than report definitions always start at 0.
   */
  private static int getOffsetFromListSpec(ListSpecification aListSpec){
    if (aListSpec instanceof ReportDefinitionListSpecification){
      int pageIndex = ((ReportDefinitionListSpecification) aListSpec).getPageIndex();
      int pageSize = ((ReportDefinitionListSpecification) aListSpec).getPageSize();
      int startIndex = ((ReportDefinitionListSpecification) aListSpec).getStartIndex();
      if (startIndex > 0){
        // startIndex is a 1-based index
        return pageIndex > 0 ? (pageSize * (pageIndex - 1)) + startIndex - 1  : (startIndex - 1);
      }
      return pageIndex > 0 ? pageSize * (pageIndex -1 ) : 0;
    }
    else {
      return 0;
    }
  }
  /**
   * A database-specific result-set type is used only for JDBC connections whose spec needs to jump
   * to an arbitrary result; every other case reads forward only.
   */
  private int determineResultSetType(InternalListSpecification aListSpec, String aQuery, DataStoreConnection aConnection) throws DatabaseException {
    if (aConnection instanceof DatabaseConnectionImpl && aListSpec.jumpToArbitraryResult()){
      String dbName = aConnection.getDBName();
      return SQLSelector.getDbSpecificResultSetType(aQuery, ((DatabaseInformationImpl)this.dbInterface.getDBInfo(dbName)).getDatabaseTypeAsEnum(), ((DatabaseInformationImpl)this.dbInterface.getDBInfo(dbName)).getDBConfig());
    }
    else{
      return ResultSet.TYPE_FORWARD_ONLY;
    }
  }
  /**
   * Only the leading run of `PreparedStatementInsert` entries is scanned: the first entry of
   * another type stops the scan. The first non-input type found returns true. For example, [in,
   * out] gives true, while a plain value followed by out gives false. An empty list gives false.
   */
  private boolean doWeHaveOutputParams(List aInserts){
    boolean haveOutputParams = false;
    for (Iterator insertIter = aInserts.iterator(); insertIter.hasNext();) {
      Object insert = insertIter.next();
      if (insert instanceof PreparedStatementInsert) {
        if (!((PreparedStatementInsert) insert).getType().equals(PreparedStatementInsert.Type.oIn)) {
          haveOutputParams = true;
          break;
        }
      }
      else {
        break;
      }
    }
    return haveOutputParams;
  }
  /**
   * Runs only when the spec asks for it. Without an instance class the list proceeds unchecked
   * after a warning. Otherwise an empty page of the class is the target of the access check, and a
   * denial is logged and thrown as `AuthorizationException`.
   */
  private void checkSecurity(InternalListSpecification aListSpec) throws AuthorizationException {
    ClassDefinition instanceClass = aListSpec.getInstanceClass();
    if (aListSpec.checkSecurity()){
      if (instanceClass == null){
        oLog.warn("Trying to perform a list with security checking, but no instance class is given--security checking will not be performed");
      }
      else{
        String listClassName = instanceClass.getName();
        ClipboardPage dummyAccessEvalTarget = this.dbInterface.getThread().createPage(listClassName, null);
        if (!((IAuthorization)this.dbInterface.getThread().getAuthorization()).haveAccessWithFrame(this.dbInterface.getThread(), listClassName, 3, dummyAccessEvalTarget)){
          AuthorizationException ex = AuthorizationException.createCannotSearchException(listClassName);
          oLog.error("You are not authorized to list instances of class " + listClassName + "." );
          throw ex;
        }
      }
    }
  }
  /**
   * Each of the spec's PAL counters is incremented once per list. The timer uses recursive timing
   * and is returned for `stopPalTimerAndCounterAndRecordStats`; it is null without PAL or a timer
   * statistic.
   */
  private PALDuration startPalTimerAndCounter(InternalListSpecification aListSpec) {
    IPAL pal = getPalInterface();
    PALDuration timer = null;
    if (pal != null){
      PALStatistic[] counterStats = aListSpec.getPALCounters();
      for (int counterIdx = 0; counterIdx < counterStats.length; counterIdx++) {
        ((PALCount)pal.getStatVal(counterStats[counterIdx])).increment();
      }
      PALStatistic timerStat = aListSpec.getPALTimer();
      if (timerStat != null){
        timer = (PALDuration)pal.getStatVal(timerStat);
        timer.startRecursiveTiming();
      }
    }
    return timer;
  }
  /**
   * Null when `dbInterface` has no thread; callers skip PAL work in that case.
   */
  private IPAL getPalInterface() {
    return this.dbInterface.getThread() != null ? (IPAL)this.dbInterface.getThread().getPAL() : null;
  }

  /**
   * Only a value of 0 from the spec is replaced by 50; any other value is returned as the spec
   * gives it.
   */
  private int getFetchSize(ListSpecification aListSpec)
  {
    int fetchSize = DEFAULT_FETCH_SIZE;
    fetchSize = getFetchSizeFromListSpec(aListSpec);
    if (fetchSize == 0){
      fetchSize = DEFAULT_FETCH_SIZE;
    }
    return fetchSize;
  }


  /**
   * Rejects specs and packagers that are not the internal implementations, with
   * `IllegalArgumentException`.
   */
  private void validateSpecAndPackager(ListSpecification aListSpec, ResultPackager aResultPackager)
  {
    validateSpec(aListSpec);
    if (!(aResultPackager instanceof InternalResultPackager))
    {
      throw new IllegalArgumentException("The list(ListSpecification, ResultPackager) method must be used only with Pega-supplied ResultPackager classes");
    }
  }

  private void validateSpec(ListSpecification aListSpec)
  {
    if (!(aListSpec instanceof InternalListSpecification))
    {
      throw new IllegalArgumentException("The list(ListSpecification, ResultPackager) method must be used only with Pega-supplied ListSpecification classes");
    }
  }

  /**
   * Lists into a list page under its own reporter entry and returns the result count written to
   * that page.
   */
  static int list(DatabaseImpl aDBImpl, ClipboardPage aListPage, boolean aCheckSecurity) throws DatabaseException
  {
    Reporter reporter = aDBImpl.getReporterStack().push("list using Code-Pega-List page");
    try
    {
      return getResultPageFromDatabase(aDBImpl, aListPage, aCheckSecurity);
    }
    finally
    {
      aDBImpl.getReporterStack().pop(reporter);
    }
  }

  /**
   * The page spec is built with the given security flag, gets a tenant id in multi-tenant
   * environments, and is listed through `DatabaseImpl.list`. Rule resolution runs only when the
   * page asks for it. The count is parsed from `pxResultCount`, so a non-integer value throws
   * `NumberFormatException`. The packager is closed in every case.
   */
  private static Integer getResultPageFromDatabase(DatabaseImpl aDBImpl, ClipboardPage aListPage, boolean aCheckSecurity) throws DatabaseException
  {
    PageListSpecificationImpl listSpec = new PageListSpecificationImpl(aListPage, aCheckSecurity, true, aDBImpl);
    if (DataProviderBridge.get().isMultiTenantEnvironment()) {
      listSpec.fetchTenantId();
    }
    InternalResultPackager packager = listSpec.getPageResultPackager();
    try
    {
      aDBImpl.list(listSpec, packager);
      if (aListPage.getBoolean(PYRULE_RESOLVE_RESULTS))
      {
        RuleResolver.resolveResultsOnListPage(aListPage, aDBImpl.getThread(), aDBImpl);
      }
      return Integer.parseInt(aListPage.getString("pxResultCount"));
    }
    finally
    {
      packager.close();
    }
  }

  /**
   * Looks up the rule by class, access method and request type. `Rule-Connect-SQL` is tried first
   * when that class is defined, then `Rule-RDB-SQL`, and no match throws `BadInputException`. The
   * rule's browse SQL and handler flow are then run through `DBQueryExecutor`, whose result is
   * returned.
   */
  static int listRDB(DatabaseImpl aDBImpl, ClipboardPage aListPage, String aRequestType, String aAccessMethod, boolean aCheckSecurity) throws DatabaseException
  {
    ClipboardPage rdbRulePage = null;

    String className = aListPage.getString("pyObjClass");
    Reporter reporter = aDBImpl.getReporterStack().push(StringUtils.concat(0, "list RDB: ", className, " ", aRequestType, " ", aAccessMethod));

    boolean ruleConnectSQLExists = false;
    try
    {
      try
      {
        StringMap rdbKeys = new HashStringMap();
        //CLASS
        if (!ruleConnectSQLExists){
          ruleConnectSQLExists = DataProviderBridge.get().getClassMap().getDefOrNull("Rule-Connect-SQL") != null;
        }
        if (ruleConnectSQLExists){
          rdbKeys.putString(PX_OBJ_CLASS, "Rule-Connect-SQL");
          //PROPERTIES
          rdbKeys.putString("pyClassName", className);
          rdbKeys.putString("pyRWAccess", aAccessMethod);
          rdbKeys.putString("pyRequestType", aRequestType);
          rdbRulePage = aDBImpl.open(rdbKeys,false);
        }
        if (rdbRulePage == null)
        {
          debugLog(RULE_CONNECT_SQLRULE + className + " " + aRequestType + " " + aAccessMethod + NOTFOUND_LOOKUP_IN_RULE_RDBSQL);


          // Reuses the same key map; the `pxObjClass` key is overwritten and the other keys are
          // set again to the same values.
          rdbKeys.putString(PX_OBJ_CLASS, RULE_RDBSQL);
          //PROPERTIES
          rdbKeys.putString("pyClassName", className);
          rdbKeys.putString("pyRWAccess", aAccessMethod);
          rdbKeys.putString("pyRequestType", aRequestType);
          rdbRulePage = aDBImpl.open(rdbKeys,false);
        }
        if (rdbRulePage == null)
        {
          oLog.error(RULE_RDB_SQLRULE + className + " " + aRequestType + " " + aAccessMethod + NOTFOUND);
          throw new BadInputException(CANNOT_FIND_RDBRULE + className + " " + aRequestType + " " + aAccessMethod);
        }
      }
      catch (BadClassDefinitionException ex)
      {
        // Bad class definitions are logged with their own message before being rethrown.
        oLog.error(RDBOPEN_ON_BADCLASS + className, ex);
        throw ex;
      }
      catch (DatabaseException ex)
      {
        oLog.error(PROBLEM_TOOPEN_RDBRULE + className + ' ' + aRequestType + ' ' + aAccessMethod + ": " + ex.getMessage(), ex);
        throw ex;
      }
      final String handlerFlow = rdbRulePage.getString(PYHANDLER_FLOW);
      final String sql = rdbRulePage.getString("pyBrowseSQL");
      // Records on the list page that the SQL comes from `pyBrowseSQL`.
      aListPage.putString("pySQLSourcePropertyName", "pyBrowseSQL");
      return DBQueryExecutor.executeRDB(aDBImpl, sql, aListPage, handlerFlow, false, false, null);

    }
    finally
    {
      aDBImpl.getReporterStack().pop(reporter);
    }
  }

  /**
   * Without a ruleset list, the requestor's rulesets from authorization are used. The spec's
   * output properties are replaced with the fields rule resolution needs, and the list runs
   * through an iterator packager whose results `OldRuleResolver` puts into `aResultMap`. The date
   * it returns is passed back, and the packager is closed in every case.
   */
  static Date listRuleResolutionForAllCircumstances(DatabaseImpl aDBImpl, BasicListSpecification aListSpec, RulesetList aRuleSetList, Map aResultMap) throws DatabaseException
  {
    Reporter reporter = aDBImpl.getReporterStack().push(StringUtils.concat(0, "list Rule Resolution for all circumstances on class ", aListSpec.getInstanceClass().getName()));
    try
    {
      if (aRuleSetList == null)
      {
        aRuleSetList = ((IAuthorization)aDBImpl.getThread().getAuthorization()).getRuleSets();
      }
      aListSpec.setOutputProperties(new String[] { "pxInsName", PX_OBJ_CLASS, "pzInsKey", "pyRuleStarts", PYRULESET, "pyRuleSetVersion", "pyClassName", "pyRuleAvailable", "pyRuleEnds", "pyCircumstanceProp", "pyCircumstanceVal", "pyCircumstanceDateProp", "pyCircumstanceDate" });
      ResultIteratorResultPackager packager = aListSpec.getResultIteratorPackager();
      try
      {
        aDBImpl.list(aListSpec, packager);
        ResultPageIterator resultIter = packager.getResultIter();
        return OldRuleResolver.packageOldRuleResolutionResults(aResultMap, aListSpec, aRuleSetList, resultIter, aDBImpl);
      }
      finally
      {
        packager.close();
      }
    }
    finally
    {
      aDBImpl.getReporterStack().pop(reporter);
    }
  }

  /**
   * Converts each insert with `toString`, keeping the list's order, for error and alert messages.
   */
  private static String[] getInsertErrorMessages(List inserts)
  {
    String[] insertArray = new String[inserts.size()];
    Iterator insertIter = inserts.iterator();
    int insertIdx = 0;
    while (insertIter.hasNext())
    {
      insertArray[insertIdx] = insertIter.next().toString();
      insertIdx++;
    }
    return insertArray;
  }

  /**
   * Picks the fetch size by spec type. An RDB spec is used only when its value is positive, else
   * the later type checks apply; report definitions use their page size. Unknown types give 0,
   * which `getFetchSize` turns into the default.
   */
  private static int getFetchSizeFromListSpec(ListSpecification aListSpec)
  {
    if (aListSpec instanceof RDBListSpecificationImpl && ((RDBListSpecificationImpl)aListSpec).getFetchSize() > 0){
      return((RDBListSpecificationImpl)aListSpec).getFetchSize();
    }
    else if (aListSpec instanceof ReportDefinitionListSpecification){
      return ((ReportDefinitionListSpecification)aListSpec).getPageSize();
    }
    else if (aListSpec instanceof NativeSQLListSpecification)
    {
      return ((NativeSQLListSpecification)aListSpec).getFetchSize();
    }else if(aListSpec instanceof BasicListSpecification){
      return ((BasicListSpecification)aListSpec).getFetchSize();
    }
    else {
      return 0;
    }
  }

  /**
   * Writes the message only when debug logging is enabled.
   */
  private static void debugLog(String msg) {
    if (oLog.isDebugEnabled()) {
      oLog.debug(msg);
    }
  }
}
