package com.lanritec.platform.datastore.id.internal;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datastore.DataStoreException;
import com.lanritec.platform.datastore.DataStoreListener;
import com.lanritec.platform.datastore.DuplicateKeyDataStoreException;
import com.lanritec.platform.datastore.Event;
import com.lanritec.platform.datastore.ExecuteStatementEvent;
import com.lanritec.platform.datastore.connection.Connection;
import com.lanritec.platform.datastore.connection.jdbc.JdbcDataStoreConnection;
import com.lanritec.platform.datastore.id.IDGenerationPersistanceService;
import com.lanritec.platform.datastore.id.IDGenerationSettings;
import com.lanritec.platform.datastore.id.QueryTargetInformation;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Persistence service that accesses the Unique ID table
 * for the purpose of inserting or updating records.
 */
@Singleton
public class IDGenerationPersistanceServiceImpl implements IDGenerationPersistanceService
{
  /**
   * Registers this file's version marker with the module version registry when the class loads.
   */
  private static final String VERSION = ModuleVersion.register("$Id$");

  /**
   * Shared by all instances; used here for upgrade preparation errors only.
   */
  static final LogHelper oLog = new LogHelper(IDGenerationPersistanceServiceImpl.class);
  /** The list dataStoreListeners. */
  protected final List<DataStoreListener> dataStoreListeners =
      new CopyOnWriteArrayList<DataStoreListener>();
  public static final String UNIQUE_ID_CLASS_NAME = "Data-UniqueID";
  public static final String FIELD_SEPARATOR = "\\?";
  /**
   * Added to the negated last reserved ID to produce pzServiceField, so a reserved value of 1000
   * stores 3796125 - 1000 = 3795125.
   */
  public static final int OFFSET_CONST = 3796125;
  public static final int DEFAULT_SERVICEFIELD_VALUE = 9999999;
  /**
   * Wait before retrying with UPDATE after a failed first INSERT, giving the competing insert time
   * to commit.
   */
  public static final int SLEEP_BEFORE_RETRY_TIME_MS = 1000;
  private IDGenerationSettings idGenerationSettings;

  protected IDGenerationDriftDetector idGenerationDriftDetector;
  protected IDGenerationLogger idGenerationLogger;
  protected IDGenerationQueryBuilder idGenerationQueryBuilder;
  protected NodeIdProvider nodeIdProvider;

  /**
   * no-arg constructor
   */
  public IDGenerationPersistanceServiceImpl()
  {

  }

  /**
   * Guice uses this constructor; the no-arg constructor leaves every collaborator null.
   */
  @Inject
  public IDGenerationPersistanceServiceImpl(
      IDGenerationDriftDetector idGenerationDriftDetector,
      IDGenerationLogger idGenerationLogger,
      IDGenerationSettings idGenerationSettings,
      IDGenerationQueryBuilder idGenerationQueryBuilder,
      NodeIdProvider nodeIdProvider)
  {
    this.idGenerationDriftDetector = idGenerationDriftDetector;
    this.idGenerationLogger = idGenerationLogger;
    this.idGenerationSettings = idGenerationSettings;
    this.idGenerationQueryBuilder = idGenerationQueryBuilder;
    this.nodeIdProvider = nodeIdProvider;
  }

  /**
   * Adds the specified DataStoreListener to the set of registered listeners for processing JDBC queries
   * @param aDataStoreListener Adds the specified DataStoreListener to the set of registered listeners
   */
  @Override
  public void registerListener(DataStoreListener aDataStoreListener)
  {
    dataStoreListeners.add(aDataStoreListener);
  }

  /**
   * Sends a message to the registered listeners that an event has occurred
   * @param aEvent the event that occurred
   */
  protected void sendEventToListeners(Event aEvent)
  {
    // Send a message to all listeners of the event that took place
    for (DataStoreListener listener : dataStoreListeners)
    {
      // Listeners run in registration order on the caller's thread, so an exception from one skips
      // the rest and reaches the caller.
      listener.processMessage(aEvent);
    }

  }

  /**
   * Reserves the next batch for the prefix in the Unique ID table
   * @return the batch value reserved
   */
  @Override
  public long reserveBatch(final String aPrefix, final Connection connection,
      final QueryTargetInformation queryTargetInformation, long batchSize)
  {
    // UPDATE comes first because the row usually exists; an empty result means no row matched for
    // this prefix.
    Optional<Long> id = updateRecord(aPrefix, connection, queryTargetInformation, batchSize);
    long retval = batchSize;

    if (id.isPresent())
    {
      //update was successful
      retval = id.get().longValue();
    }
    else
    {
      //no match was found to attempt to update, add record for this prefix
      retval = getFirstBatch(aPrefix, connection, queryTargetInformation, batchSize);
    }

    return retval;
  }

  /**
   * Inserts a record into the Unique ID table with the initial batch value provided.
   * If this fails because another thread or node has created the first batch,
   * re-attempt to UPDATE the Unique ID table instead.
   *
   * A node or thread that fails to INSERT is treated as a signal
   * that we should go back to the update code path.
   *
   * @param aPrefix
   * @param connection
   * @param queryTargetInformation
   * @param batchSize
   * @return first batch value reserved or retrieved
   */
  protected long getFirstBatch(final String aPrefix, final Connection connection,
      final QueryTargetInformation queryTargetInformation, long batchSize)
  {
    long retval = batchSize;

    // The INSERT and its COMMIT must run as one explicit transaction, so autocommit is switched
    // off here and restored in finally.
    final boolean autoCommitState = IDGenerationHelper.isAutocommitOn(connection);
    if (autoCommitState)
    {
      IDGenerationHelper.setAutocommit(false, connection);
    }

    try
    {
      // On success the reserved value equals batchSize, since the new row starts from zero.
      retval = insertFirstBatch(aPrefix, connection, queryTargetInformation, batchSize);
    }
    catch (DataStoreException dse)
    {
      // UPDATE code path when INSERT code path (first batch) fails
      try
      {
        // An interrupt ends the wait early; the flag is restored and the UPDATE retry still runs.
        Thread.sleep(SLEEP_BEFORE_RETRY_TIME_MS);
      }
      catch (InterruptedException ie)
      {
        Thread.currentThread().interrupt();
      }
      // If this retry also finds no row, the original insert failure is rethrown.
      final Optional<Long> id = updateRecord(aPrefix, connection, queryTargetInformation, batchSize);
      if (id.isPresent())
      {
        retval = id.get().longValue();
      }
      else
      {
        throw dse;
      }

      // Returns from inside catch, but finally still restores autocommit first.
      return retval;
    }
    catch (SQLException e)
    {
      // Kept for SQLExceptions thrown outside insertFirstBatch's own handling, which turns them
      // into DataStoreException.
      rollback(connection, queryTargetInformation);
      throw IDGenerationHelper.createDataStoreExceptionFromSqlException(e, (JdbcDataStoreConnection) connection);
    }
    finally
    {
      // Reset the autocommit setting back to what the original setting was
      if (autoCommitState)
      {
        IDGenerationHelper.setAutocommit(true, connection);
      }
    }

    return retval;
  }

  /**
   * Updates the Unique ID record for the given prefix
   * @param aPrefix the case type prefix to get next batch for.
   * @param connection the connection settings containing JDBC connection info, autocommit settings
   * @param queryTargetInformation the current table information
   * @param aPotentialDriftCaseCount the proposed last reserved id for case on this node
   * @return Optional of next batch value reserved in the Unique ID table. Or <code>empty</code>
   *         if no records were found with correct where clause.
   */
  protected Optional<Long> updateRecord(final String aPrefix, final Connection connection,
      final QueryTargetInformation queryTargetInformation, final long aPotentialDriftCaseCount)
  {
    return updateRecordAndValidateId(aPrefix, connection, queryTargetInformation, aPotentialDriftCaseCount);
  }

  /**
   * Order matters: update, drift check, then trace, all before the result is returned.
   */
  private Optional<Long> updateRecordAndValidateId(final String aPrefix, final Connection connection,
      final QueryTargetInformation queryTargetInformation, final long aPotentialDriftCaseCount)
  {
    final IDGenerationInfo result = performUpdateRecord(aPrefix, connection, queryTargetInformation, aPotentialDriftCaseCount);
    //validate UID for drifted outlier below optimal based on aPotentialDriftCaseCount
    idGenerationDriftDetector.validateIdAndLog(result, aPrefix, aPotentialDriftCaseCount);
    traceUpdateRecordIfTracingEnabled(result, aPrefix, aPotentialDriftCaseCount);
    return result.getLastReservedId();
  }

  private void traceUpdateRecordIfTracingEnabled(IDGenerationInfo idGenerationInfo, String aPrefix, long aPotentialDriftCaseCount)
  {
    // Nothing is traced when the UPDATE matched no row.
    if (!idGenerationInfo.getLastReservedId().isPresent()) {
      return;// if no value was fetched
    }

    if (idGenerationSettings.isBatchGenerationTracingEnabled())
    {
      final String nodeId = nodeIdProvider.getNodeId();
      idGenerationLogger.log(new IdGenerationLogDTO(idGenerationInfo.getTimeStamp(), aPotentialDriftCaseCount,
          aPrefix,
          idGenerationInfo.getAggregatedFieldPyLastReservedField(),
          idGenerationInfo.getAggregatedFieldPxServiceFiled(),
          IDGenerationHelper.getInsKey(aPrefix),
          nodeId,
          "pylastreserved id has been updated"));
    }
  }

  protected IDGenerationInfo performUpdateRecord(final String aPrefix, final Connection connection,
      final QueryTargetInformation queryTargetInformation, final long aPotentialDriftCaseCount)
  {
    final String uniqueIDQuery = idGenerationQueryBuilder.buildUpdateQuery(queryTargetInformation, aPotentialDriftCaseCount);

    final ExecuteStatementEvent executeEvent = new ExecuteStatementEvent(
        null, uniqueIDQuery, ExecuteStatementEvent.SQLOperationType.UPDATE,
        GenericIDGenerationQueryBuilder.getJdbcConnection(connection), queryTargetInformation, UNIQUE_ID_CLASS_NAME);
    Savepoint savepoint = null;

    long timeStamp = System.currentTimeMillis();
    executeEvent.setStartTimeInMillis(timeStamp);

    // Only the first placeholder, the record key, is recorded for listeners; the batch size goes
    // into the query text itself.
    executeEvent.setStatementInsert(1, IDGenerationHelper.getInsKey(aPrefix));

    final boolean isAutocommit = IDGenerationHelper.isAutocommitOn(connection);

    IDGenerationInfo result;

    try
    {
      // A savepoint is only meaningful inside an open transaction, so none is taken under
      // autocommit.
      if (!isAutocommit)
      {
        savepoint = idGenerationQueryBuilder.setSavePoint(nodeIdProvider.getNodeId(), aPrefix,
            GenericIDGenerationQueryBuilder.getRawConnection(connection));
      }

      result = idGenerationQueryBuilder.performUpdateRecord(aPrefix, connection, uniqueIDQuery);
      // The timestamp is the start of the statement, not its end, and feeds the trace log.
      result.setTimeStamp(Optional.of(timeStamp));
    }
    catch (SQLException e)
    {
      // Rolling back to the savepoint undoes only this UPDATE and leaves earlier work in the
      // caller's transaction intact.
      if ((!isAutocommit) && (savepoint != null))
      {
        idGenerationQueryBuilder.rollbackToSavePoint(savepoint,
            GenericIDGenerationQueryBuilder.getRawConnection(connection));
      }
      executeEvent.setException(e);
      throw IDGenerationHelper.createDataStoreExceptionFromSqlException(e,
          GenericIDGenerationQueryBuilder.getJdbcConnection(connection));
    }
    finally
    {
      // The savepoint is released on both paths; after rollback the release still runs.
      if ((!isAutocommit) && (savepoint != null))
      {
        idGenerationQueryBuilder.releaseSavePoint(savepoint,
            GenericIDGenerationQueryBuilder.getRawConnection(connection));
      }
      executeEvent.setEndTimeInMillis(System.currentTimeMillis());
      // Listeners are told of every attempt, including failed ones, with the exception attached.
      sendEventToListeners(executeEvent);
    }

    return result;
  }

  protected long insertFirstBatch(final String aPrefix,
      final Connection connection, final QueryTargetInformation queryTargetInformation, final long batchSize)
    throws SQLException
  {
    final java.sql.Connection rawConnection =
        GenericIDGenerationQueryBuilder.getRawConnection(connection);
    final JdbcDataStoreConnection jdbcConnection =
        GenericIDGenerationQueryBuilder.getJdbcConnection(connection);
    // Unlike the UPDATE path, a savepoint is always requested here, since the caller has switched
    // autocommit off.
    final Savepoint savepoint = idGenerationQueryBuilder.setSavePoint(nodeIdProvider.getNodeId(),
        aPrefix, rawConnection);

    final String organization = "";
    final String uniqueIDQuery = String.format("INSERT INTO %s (pxInsName, pxObjClass, "
        + "pyLastReservedID, pyOrganization, pyPrefix, pzServiceField, pzInsKey) "
        + "VALUES (?, ?, ?, ?, ?, ?, ?)", queryTargetInformation.getFullyQualifiedTableName());

    final ExecuteStatementEvent executeEvent = new ExecuteStatementEvent(null,
        uniqueIDQuery, ExecuteStatementEvent.SQLOperationType.UPDATE, jdbcConnection, queryTargetInformation,
        UNIQUE_ID_CLASS_NAME);
    executeEvent.setStartTimeInMillis(System.currentTimeMillis());
    try (PreparedStatement ps = rawConnection.prepareStatement(uniqueIDQuery))
    {
      final String handle = IDGenerationHelper.getInsName(aPrefix);
      final String className = UNIQUE_ID_CLASS_NAME;
      final String insKey = IDGenerationHelper.getInsKey(aPrefix);

      ps.setString(1, handle);
      ps.setString(2, className);
      ps.setLong(3, batchSize);
      ps.setString(4, organization);
      ps.setString(5, aPrefix);
      // The service field follows the same formula as the upgrade path: batchSize 100 gives
      // 3796125 - 100 = 3796025.
      ps.setLong(6, (batchSize * (-1)) + OFFSET_CONST);
      ps.setString(7, insKey);

      // The listener copy mirrors the bound values so the event shows the same parameters as the
      // statement.
      executeEvent.setStatementInsert(1, handle);
      executeEvent.setStatementInsert(2, className);
      executeEvent.setStatementInsert(3, Long.toString(batchSize));
      executeEvent.setStatementInsert(4, organization);
      executeEvent.setStatementInsert(5, aPrefix);
      executeEvent.setStatementInsert(6, Long.toString((batchSize * (-1)) + OFFSET_CONST));
      executeEvent.setStatementInsert(7, insKey);

      ps.executeUpdate();
    }
    catch (SQLException e)
    {
      if (savepoint != null)
      {
        // A duplicate-key failure from a concurrent insert ends here and reaches getFirstBatch as
        // a DataStoreException.
        idGenerationQueryBuilder.rollbackToSavePoint(savepoint, rawConnection);
      }
      executeEvent.setException(e);
      throw IDGenerationHelper.createDataStoreExceptionFromSqlException(e, jdbcConnection);
    }
    finally
    {
      if (savepoint != null)
      {
        idGenerationQueryBuilder.releaseSavePoint(savepoint, rawConnection);
      }
      executeEvent.setEndTimeInMillis(System.currentTimeMillis());
      sendEventToListeners(executeEvent);
    }
    // Runs only after a successful insert, because the catch above always rethrows.
    commit(connection, queryTargetInformation);
    return batchSize;
  }

  /**
   * Commit the insert. No validation needed on this transaction
   * @param connection
   */
  protected void commit(final Connection connection, final QueryTargetInformation queryTargetInformation )
  {
    final java.sql.Connection rawConnection = ((JdbcDataStoreConnection) connection).rawConnection();
    final JdbcDataStoreConnection jdbcConnection = (JdbcDataStoreConnection) connection;

    String uniqueIDQuery = "COMMIT";

    ExecuteStatementEvent executeEvent = new ExecuteStatementEvent(null,
        uniqueIDQuery, ExecuteStatementEvent.SQLOperationType.UPDATE, jdbcConnection, queryTargetInformation,
        UNIQUE_ID_CLASS_NAME);

    executeEvent.setStartTimeInMillis(System.currentTimeMillis());

    try(PreparedStatement ps = rawConnection.prepareStatement(uniqueIDQuery))
    {
      // Some drivers return a result set for COMMIT; it is opened and closed so the statement
      // frees it.
      if (ps.execute())
      {
        //Clean up any results that may have been returned
        try(ResultSet resultSet = ps.getResultSet())
        {

        }
      }
    }
    catch (SQLException e)
    {
      executeEvent.setException(e);
      throw IDGenerationHelper.createDataStoreExceptionFromSqlException(e, jdbcConnection);
    }
    finally
    {
      executeEvent.setEndTimeInMillis(System.currentTimeMillis());
      sendEventToListeners(executeEvent);
    }
  }

  /**
   * Discard any transaction not yet committed. No validation needed on this transaction
   * @param connection
   */
  protected void rollback(final Connection connection, final QueryTargetInformation queryTargetInformation )
  {
    final java.sql.Connection rawConnection = ((JdbcDataStoreConnection) connection).rawConnection();
    final JdbcDataStoreConnection jdbcConnection = (JdbcDataStoreConnection) connection;

    String uniqueIDQuery = "ROLLBACK";
    ExecuteStatementEvent executeEvent = new ExecuteStatementEvent(null,
        uniqueIDQuery, ExecuteStatementEvent.SQLOperationType.UPDATE, jdbcConnection, queryTargetInformation,
        UNIQUE_ID_CLASS_NAME);

    executeEvent.setStartTimeInMillis(System.currentTimeMillis());
    try(PreparedStatement ps = rawConnection.prepareStatement(uniqueIDQuery))
    {

      ps.execute();
    }
    catch (SQLException e)
    {
      executeEvent.setException(e);
      throw IDGenerationHelper.createDataStoreExceptionFromSqlException(e, jdbcConnection);
    }
    finally
    {
      executeEvent.setEndTimeInMillis(System.currentTimeMillis());
      sendEventToListeners(executeEvent);
    }
  }

  /*
   * Executes an upsert query against pc_data_uniqueid to update the drift outlier when doing upgrade to volume ID generation.
   * Will return false if any problems are detected. Successful execution should only affect one row, which will be reported as true
   */
  @Override
  public boolean prepareCaseTypeForUpgrade(String prefix, long lastReservedId, Connection connection,
      QueryTargetInformation queryTargetInformation)
  {
    String mergeQuery = idGenerationQueryBuilder.buildUpgradePrepQuery(prefix, queryTargetInformation);

    java.sql.Connection rawConnection = ((JdbcDataStoreConnection) connection).rawConnection();
    final JdbcDataStoreConnection jdbcConnection = (JdbcDataStoreConnection) connection;

    final String nodeId = nodeIdProvider.getNodeId();
    final String handle = IDGenerationHelper.getInsName(prefix);
    final String className = UNIQUE_ID_CLASS_NAME;
    final String insKey = IDGenerationHelper.getInsKey(prefix);
    // Same service field formula as a first insert, so upgraded rows match newly created ones.
    final Long serviceField = (lastReservedId * (-1)) + OFFSET_CONST;

    ExecuteStatementEvent executeEvent = new ExecuteStatementEvent(null,
        mergeQuery, ExecuteStatementEvent.SQLOperationType.MERGE, jdbcConnection, queryTargetInformation,
        UNIQUE_ID_CLASS_NAME);

    executeEvent.setStartTimeInMillis(System.currentTimeMillis());

    try(PreparedStatement ps = rawConnection.prepareStatement(mergeQuery))
    {

      // set values for merge
      // substitutions for match and update
      ps.setLong(1, serviceField);
      ps.setLong(2, lastReservedId);
      executeEvent.setStatementInsert(1, Long.toString(serviceField));
      executeEvent.setStatementInsert(2, Long.toString(lastReservedId));

      // insert values for match and update
      ps.setString(3, handle);
      ps.setString(4, className);
      ps.setLong(5, lastReservedId);
      ps.setString(6, prefix);
      ps.setLong(7, serviceField);
      ps.setString(8, insKey);
      executeEvent.setStatementInsert(3, handle);
      executeEvent.setStatementInsert(4, className);
      executeEvent.setStatementInsert(5, Long.toString(lastReservedId));
      executeEvent.setStatementInsert(6, prefix);
      executeEvent.setStatementInsert(7, Long.toString(serviceField));
      executeEvent.setStatementInsert(8, insKey);

      int affectedRows = ps.executeUpdate();

      // Exactly one affected row counts as success; zero or several return false without throwing.
      if (affectedRows == 0)
      {
        oLog.error("No rows affected by upgrade preparation query. This should not happen, but may indicate manual tampering with unique ID table.");
        idGenerationLogger.log(new IdGenerationLogDTO(System.currentTimeMillis(), 0, prefix, lastReservedId, serviceField, insKey, nodeId,
            "No rows affected by upgrade preparation query. This should not happen."));
        return false;
      }
      else if (affectedRows > 1)
      {
        oLog.error("Multiple rows affected by upgrade preparation query. This should never happen, verify query.");
        idGenerationLogger.log(new IdGenerationLogDTO(System.currentTimeMillis(), 0, prefix, lastReservedId, serviceField, insKey, nodeId,
            "No rows affected by upgrade preparation query. This should not happen."));
        return false;
      }
      else
      {
        idGenerationLogger.log(new IdGenerationLogDTO(System.currentTimeMillis(), 0, prefix, lastReservedId, serviceField, insKey, nodeId,
            "Updated pc_data_uniqueid for upgrade to volume ID generation"));
        return true;
      }
    }
    catch (SQLException e)
    {
      final DataStoreException ex = IDGenerationHelper.createDataStoreExceptionFromSqlException(e, jdbcConnection);

      // A duplicate key is logged as a modified pzServiceField before the exception is rethrown.
      if (ex instanceof DuplicateKeyDataStoreException)
      {
        oLog.error("Upgrade preparation for ID Generation failed: pzServiceField has been manually modified, aborting");
        idGenerationLogger.log(new IdGenerationLogDTO(System.currentTimeMillis(), 0, prefix, lastReservedId, serviceField, insKey, nodeId,
            "Upgrade preparation for ID Generation failed: pzServiceField has been manually modified, aborting"));
      }
      executeEvent.setException(e);
      throw ex;
    }
    finally
    {
      executeEvent.setEndTimeInMillis(System.currentTimeMillis());
      sendEventToListeners(executeEvent);
    }
  }
}
