/*
 * Serves database work in auto-commit mode: nothing is ever pending, so commit and rollback do
 * nothing, and the object's job is handing out data-store connections and running single-object
 * queries. getPrimaryConnections creates a child AutoCommitTransaction that holds one broker
 * connection per database name, keyed in lower case. performQuery reads through that child's
 * connection, and returnPrimaryConnections gives every connection back to the broker and yields
 * the parent. Starting a real transaction wraps this object as the parent of a ManagedTransaction.
 * The static getResultFromResultSet builds the page, times the packaging step and rejects external
 * opens that match several rows.
 */
package com.lanritec.belvarex.data.internal.store;

import com.couchbase.client.core.CouchbaseException;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.ClassSQL;
import com.lanritec.belvarex.data.external.access.DatabaseConnection;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.data.external.dictionary.EngineClassDefinition;
import com.lanritec.belvarex.data.internal.access.CouchbaseExceptionInformation;
import com.lanritec.belvarex.data.internal.access.DatabaseImpl;
import com.lanritec.belvarex.data.internal.access.ExceptionInformation;
import com.lanritec.belvarex.data.internal.access.InstanceName;
import com.lanritec.belvarex.data.internal.access.Opener;
import com.lanritec.belvarex.data.internal.access.PageDatabaseMapperImpl;
import com.lanritec.belvarex.monitor.external.database.IAction;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;
import com.lanritec.belvarex.pub.database.BadInstanceDataException;
import com.lanritec.belvarex.pub.database.BadTableMappingException;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.JTAException;
import com.lanritec.belvarex.pub.database.MultipleInstancesWithKeyException;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.sql.SQLException;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Used by DatabaseImpl to perform database operations in auto-commit mode. This class is used instead of a
 * Transaction object that is "started", i.e. uses performUpdate, commit, rollback, etc.
 */
public class AutoCommitTransaction implements Transaction
{
  private static final String VERSION = ModuleVersion.register("$Id: AutoCommitTransaction.java 207395 2016-08-08 21:50:33Z devuser $");
  private static final LogHelper oLog = new LogHelper(AutoCommitTransaction.class);

  private final Transaction parent;
  private final EngineDatabase mDB;
  private final IPRThread mThread;
  /**
   * Decides whether connections requested through this object ask the broker for critical ones;
   * children made by getPrimaryConnections take the flag passed there.
   */
  private boolean mPerformingCritical = false;
  /**
   * Primary connections of this transaction, keyed by lower-cased database name; filled only on a
   * child created by getPrimaryConnections.
   */
  private final Map<String, DataStoreConnection> connections = new HashMap<>(1);

  /**
   * The thread is taken from aDB once, so every connection this object requests is asked for on
   * behalf of that thread.
   */
  AutoCommitTransaction(Transaction aParent, boolean aIsCritical, EngineDatabase aDB)
  {
    mDB = aDB;
    mThread = aDB.getThread();
    parent = aParent;
    mPerformingCritical = aIsCritical;
  }

  @Override
  public Transaction startTransaction(boolean needJTATransaction) throws JTAException
  {
    Transaction newTransaction = new ManagedTransaction(this, false, mDB);
    newTransaction.startTransaction(needJTATransaction);
    return newTransaction;
  }

  @Override
  public Transaction startNewTransaction(boolean needJTATransaction) throws JTAException
  {
    return startTransaction(needJTATransaction);
  }

  /**
   * No work is held in auto-commit mode, so commit does nothing and returns null.
   */
  @Override
  public Transaction commit(Set aCommittedDBs) throws DatabaseException, InvalidStreamError
  {
    // Noop
    return null;
  }

  @Override
  public Transaction rollback() throws DatabaseException
  {
    // Noop
    return null;
  }

  /**
   * This method obtains a connection for each named data source. The connections are saved in a new auto-commit
   * transaction whose parent is this one.
   *
   * @param aDbNames
   *          the database resource ids.
   * @param aIsCritical
   *          true if obtaining a critical connection.
   * @return the transaction to be used for the work to be done.
   * @throws DatabaseException
   *           if there is an error with establishing a connection to any named database.
   */
  @Override
  public Transaction getPrimaryConnections(Set<String> aDbNames, boolean aIsCritical) throws DatabaseException
  {
    // Connections go into a fresh child rather than this object, so returnPrimaryConnections on
    // the child releases exactly this batch and hands back this transaction.
    AutoCommitTransaction newTransaction = new AutoCommitTransaction(this, aIsCritical, mDB);

    try
    {
      for (String dbName : aDbNames)
      {
        String adjustedDbName = adjustedName(dbName);
        // The child's critical flag, set from aIsCritical, governs the broker request.
        DataStoreConnection connection = newTransaction.getDataStoreConnection(dbName);
        newTransaction.connections.put(adjustedDbName, connection);
      }
    }
    catch (DatabaseException ex)
    {
      // Connections acquired before the failing name are returned to the broker so none are held,
      // and then the original exception propagates.
      newTransaction.returnPrimaryConnections();
      throw ex;
    }

    return newTransaction;
  }

  @Override
  public Transaction getPrimaryConnectionsInAuto(Set<String> aResources) throws DatabaseException
  {
    // Reuses this transaction's own critical flag.
    return getPrimaryConnections(aResources, mPerformingCritical);
  }

  @Override
  public DatabaseConnection getConnection(String aDBName) throws DatabaseException
  {
    // The cast assumes the broker's connection is also a DatabaseConnection; the connection is not
    // recorded in the primary map, so the caller must return it.
    return (DatabaseConnection)getDataStoreConnection(aDBName);
  }

  @Override
  public DataStoreConnection getPrimaryConnection(String aDbName)
  {
    // Uses the same lower-casing as getPrimaryConnections, so "Rules" and "rules" find the same
    // entry; the result is null if no connection was obtained for that name.
    return connections.get(adjustedName(aDbName));
  }

  @Override
  public void setRequiresCriticalConnection(boolean aEnabled)
  {
    mPerformingCritical = aEnabled;
  }

  @Override
  public boolean isObtainingCriticalConnections()
  {
    return mPerformingCritical;
  }

  @Override
  public void returnConnection(DatabaseConnection aConnection, String aDBName)
  {
    returnDataStoreConnection((DataStoreConnection)aConnection, aDBName);
  }

  @Override
  public void returnDataStoreConnection(DataStoreConnection aConnection, String aDBName)
  {
    // The name is not used: the broker picks the manager from the connection's own type.
    DatabaseImpl.getConnectionBroker().returnConnection(aConnection);
  }


  @Override
  public Transaction returnPrimaryConnections()
  {
    // Removing through the iterator empties the map while each connection is returned, without a
    // concurrent-modification error.
    final Iterator<Map.Entry<String, DataStoreConnection>> entryIter = connections.entrySet().iterator();
    while (entryIter.hasNext())
    {
      final Map.Entry<String, DataStoreConnection> entry = entryIter.next();
      returnDataStoreConnection(entry.getValue(), entry.getKey());
      entryIter.remove();
    }
    // The parent is handed back so the caller continues with the enclosing transaction.
    return parent;
  }

  @Override
  public Transaction returnPrimaryConnectionsFromAuto()
  {
    return returnPrimaryConnections();
  }

  @Override
  public boolean isInTransaction()
  {
    return false;
  }

  public boolean hasConnections()
  {
    return false;
  }

  @Override
  public String toString()
  {
    return "Auto-commit transaction";
  }

  @Override
  public void assertNotInTransaction(String aTransactionInfo)
  {
  }

  private String adjustedName(String aDbName)
  {
    return aDbName.toLowerCase();
  }

  @Override
  public long getCommitNestCount()
  {
    return 0L;
  }

  /**
   * Don't let any DataStoreConnections be shared in this environment
   */
  @Override
  public DataStoreConnection getDataStoreConnection(String aDBName) throws DatabaseException
  {
    // The name is lower-cased before asking the broker, matching the keys of the primary map.
    String dbName = StringUtils.toLowerCase(null, aDBName);
    DataStoreConnection connection = DatabaseImpl.getConnectionBroker().getDataStoreConnection(dbName, mThread, mPerformingCritical);
    // Each call yields a fresh broker connection, marked with the name it was obtained for;
    // nothing is cached here.
    connection.obtainedFromThreadConnectionStore(dbName);
    return connection;
  }

  @Override
  public void performUpdate(String aStmt, String aStmtType, List aColumns, StringMap aInstancePage, byte[] aInstanceStreamForm, ClassDefinition aInstanceClass,
                            ClassSQL aSQL, DataStoreTableInformation aTableInfo, DataStoreConnection aConnection, EngineDatabase aDB, boolean aTriggerOp) throws DatabaseException,
      InvalidStreamError
  {
    throw new IllegalStateException("Need to implement");
  }

  /**
   * Perform a query to retrieve a single object.
   *
   * @param aDbName
   *          the database resource id whose primary connection is used
   * @param aInstanceClass
   *          the internal class of the object
   * @param aRequestedColumns
   *          the explicitly requested columns. If not null, the result is marked as a shortcut.
   * @param aSql
   *          a ClassSQL instance containing information about the SQL statements for the class of the object
   * @param aHandle
   *          the PZINSKEY
   * @param aKeys
   *          StringMap of the keys for a lookup of external data. If the object is internal, then this should be null.
   * @param aOpenQuery
   *          the statement required to open the object.
   * @param aResult
   *          a ClipboardPage that is a target of the Instance whose open triggered this call.
   * @param aTableKey
   *          the table key
   * @return the page read from the result set
   */
  @Override
  public ClipboardPageAPI performQuery(String aDbName, EngineClassDefinition.I aInstanceClass, String[] aRequestedColumns, ClassSQL aSql, String aHandle, StringMap aKeys, String aOpenQuery,
                                       ClipboardPageAPI aResult, DataStoreTableKey aTableKey) throws DatabaseException, BadTableMappingException,
      BadInstanceDataException, MultipleInstancesWithKeyException
  {
    DataStorePreparedStatement stmt = null;
    try
    {

      // getPrimaryConnections must already have been called for aDbName on this transaction;
      // otherwise the lookup yields null and this line throws NullPointerException.
      stmt = this.getPrimaryConnection(aDbName).prepareDataStoreStatement(aOpenQuery, aInstanceClass.getName(), DatabasePreparedStatementImpl.sSQLSelect, aSql.getTableName(),
          aHandle);
      try
      {
        // Internal classes keyed by pzInsKey are opened by handle; external classes, or classes
        // without that key, are bound from aKeys through the page mapper.
        if (!aSql.isExternal() && aSql.supportsPzInsKey())
        {
          Opener.fillInInternalOpenStatement(aSql, mDB, stmt, aHandle, aInstanceClass);
        }
        else
        {
          PageDatabaseMapperImpl.getInstance().fillInDataStoreSelectStatement(aSql, aKeys, aHandle, stmt, aTableKey, mDB);
        }

        if (oLog.isDebugEnabled())
        {
          oLog.debug("Submitting a query to open an instance: " + aOpenQuery);
        }

        DataStoreResultSet resultSet = stmt.executeDataStoreQuery();
        try
        {
          // The handle is passed only when there is no key map, so a duplicate-row error names
          // whichever identifier the lookup used.
          aResult = (ClipboardPageAPI)getResultFromResultSet(aInstanceClass, aKeys, aKeys == null ? aHandle : null, aSql, stmt, resultSet, mDB);
          if (aRequestedColumns != null && aResult != null)
          {
            aResult.setIsShortcut(true);
          }
        }
        finally
        {
          // Close failures are logged, not thrown, so they never replace the result or an earlier
          // exception; the result set closes before the statement.
          try
          {
            resultSet.close();
          }
          catch (Exception ex)
          {
            oLog.warn("Problem closing a result set: " + ex.getMessage(), ex);
          }
        }
      }
      finally
      {
        try
        {
          stmt.close();
        }
        catch (SQLException ex)
        {
          oLog.warn("Problem closing a statement after opening an instance: " + ex.getMessage(), ex);
        }
      }
      return aResult;
    }
    catch (CouchbaseException ex)
    {
      // Couchbase failures are wrapped into a DatabaseException that carries the database name.
      DatabaseException dbEx = CouchbaseExceptionInformation.createExceptionDueToDBFailure(ex, "There was a problem opening couchbase", 0, aDbName);
      throw dbEx;
    }
    catch (SQLException ex)
    {
      String msg = "There was a problem opening a database instance " + aHandle;
      // Bind values are included only when the statement was prepared; if preparing failed, stmt
      // is still null.
      DatabaseException dbEx = ExceptionInformation.createExceptionDueToDBFailure(ex, 0, msg, aDbName, aOpenQuery, (stmt == null ? null : stmt.getInserts()));
      throw dbEx;
    }
  }

  private String stripTenantIdFromHandle(String aHandle, String aTenantId) throws DatabaseException
  {
    String handle = aHandle.toUpperCase();
    String tenantId = aTenantId.toUpperCase();
    if (!tenantId.isEmpty() && handle.contains("!" + tenantId))
    {
      handle = handle.substring(0, handle.indexOf("!" + tenantId));
    }
    return handle;
  }

  /**
   * This method creates the ClipboardPage from the given ResultSet and performs timing and alerting.
   */
  static ClipboardPage getResultFromResultSet(EngineClassDefinition.I aInstanceClass, StringMap aKeys, String aHandle, ClassSQL aSQL, DataStorePreparedStatement aStmt, DataStoreResultSet aResultSet,
                                              EngineDatabase aDB) throws SQLException, BadInstanceDataException, DatabaseException, MultipleInstancesWithKeyException
  {
    // Only the packaging in createPageFromResultSet is timed, not the query's execution.
    IAction action = null;
    long startPackageTime = 0;
    // With a database, timing goes through a monitoring action; without one, the alert calls it a
    // cached read and plain wall-clock milliseconds are used.
    if (aDB != null)
    {
      action = aDB.getReporter().createAction(0, aDB.getThread(), PREngineProvider.getMon().opFinder().getPackageResult(), -1, aStmt.getPreparedStatementSQL(), aStmt.getSQLOperation(),
          null, aStmt.getTableName(), null, null, "openData");
      action.startTiming();
    }
    else
    {
      startPackageTime = System.currentTimeMillis();
    }

    // A cached read with no database gets null for both the date format and the database.
    ClipboardPage result = PageDatabaseMapperImpl.getInstance().createPageFromResultSet(aResultSet, aInstanceClass, false, !aSQL.isExternal(), aDB == null ? null : aDB.getDateFormat(),
        aDB);

    double pkgTimeMS = 0.0;
    if (action != null)
    {
      // The action's timing is multiplied by 1000 to give milliseconds; e.g. 0.25 becomes 250 ms.
      pkgTimeMS = action.stopTiming() * 1000.0;
      action.record();
    }
    else
    {
      pkgTimeMS = System.currentTimeMillis() - startPackageTime;
    }
    // Alerts at or above the threshold, so with 500 ms a 500 ms packaging alerts; grouping makes
    // 1234 print as 1,234 in an English locale.
    if (pkgTimeMS >= DatabaseImpl.getPackageTimeThreshold() && oLog.isAlertEnabled())
    {
      NumberFormat nf = NumberFormat.getInstance();
      nf.setMaximumFractionDigits(0);
      nf.setGroupingUsed(true);
      StringBuilder alertLine = StringBuilderFactory.acquire();
      alertLine.append("Packaging of database ").append(aDB == null ? "cached read" : "query").append(" took more than threshold of ")
          .append(nf.format(DatabaseImpl.getPackageTimeThreshold())).append(" ms: ").append(nf.format(pkgTimeMS)).append(" ms").append("\tSQL: ").append(aStmt.getPreparedStatementSQL());
      // Unless inserts are suppressed, each bind value is appended as <value> followed by a space.
      if (!DatabaseImpl.suppressInserts())
      {
        alertLine.append("\tinserts: ");
        Iterator insertIter = aStmt.getInsertList().iterator();
        while (insertIter.hasNext())
        {
          alertLine.append("<").append(insertIter.next()).append("> ");
        }
      }
      // The packaging time is cast to a long here, so fractions of a millisecond are dropped.
      oLog.alert("PEGA0042", StringBuilderFactory.exchangeForString(alertLine), (long)pkgTimeMS, DatabaseImpl.getPackageTimeThreshold(), null, null);
    }

    // Determine if an multiple instance external opens
    if ((aSQL.isExternal() || !aSQL.supportsPzInsKey()) && result != null)
    {
      // Only external classes, or those without pzInsKey, get a computed pzInsKey and the
      // duplicate check, since a key lookup can match several rows.
      result.putString("pzInsKey", InstanceName.getInstance().getHandle(result, aInstanceClass, aDB));
      // A further row after the page was built means the keys matched more than one record.
      if (aResultSet.next())
      {
        // More than one record so throw exception
        String keyString;
        if (aKeys == null)
        {
          keyString = aHandle;
        }
        else
        {
          // The key map is rendered as text so the exception names the keys that were used.
          keyString = DatabaseImpl.generateKeyListStatic(aKeys);
        }
        // The exception carries the key text, the prepared SQL and its bind values.
        throw new MultipleInstancesWithKeyException(null, "Database-MultipleInstancesWithKey-External", new String[] { keyString }, 30, aStmt.getPreparedStatementSQL(),
            aStmt.getInserts());
      }
    }
    return result;
  }

  @Override
  public Transaction getParent()
  {
    return parent;
  }
}
