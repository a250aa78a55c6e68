package com.lanritec.belvarex.data.internal.store;

import com.couchbase.client.core.BackpressureException;
import com.couchbase.client.core.CouchbaseException;
import com.couchbase.client.core.time.Delay;
import com.couchbase.client.java.Bucket;
import com.couchbase.client.java.document.JsonDocument;
import com.couchbase.client.java.document.json.JsonObject;
import com.couchbase.client.java.error.TemporaryFailureException;
import com.couchbase.client.java.util.retry.RetryBuilder;
import com.couchbase.client.java.util.retry.RetryWhenFunction;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.ClassSQL;
import com.lanritec.belvarex.data.external.access.DatabaseConfiguration;
import com.lanritec.belvarex.data.external.access.DatabaseConnection;
import com.lanritec.belvarex.data.external.access.DatabasePreparedStatement;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.access.TableInformation;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.data.external.dictionary.EngineClassDefinition;
import com.lanritec.belvarex.data.internal.DataProviderBridge;
import com.lanritec.belvarex.data.internal.access.CouchbaseExceptionInformation;
import com.lanritec.belvarex.data.internal.access.DatabaseImpl;
import com.lanritec.belvarex.data.internal.access.ExceptionInformation;
import com.lanritec.belvarex.data.internal.access.Opener;
import com.lanritec.belvarex.data.internal.access.PageDatabaseMapperImpl;
import com.lanritec.belvarex.data.internal.access.SQLGenerator;
import com.lanritec.belvarex.data.internal.access.SQLSelector;
import com.lanritec.belvarex.data.internal.dictionary.ClassMapImpl;
import com.lanritec.belvarex.data.internal.store.cassandra.CassandraConnection;
import com.lanritec.belvarex.data.internal.store.cassandra.CassandraTable;
import com.lanritec.belvarex.data.internal.store.couchbase.CouchbaseConnection;
import com.lanritec.belvarex.data.internal.store.couchbase.CouchbaseTable;
import com.lanritec.belvarex.data.internal.store.rdbms.JdbcConnectionManager;
import com.lanritec.belvarex.monitor.external.database.IAction;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.clipboard.PegaClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;
import com.lanritec.belvarex.pub.context.PRSessionContext;
import com.lanritec.belvarex.pub.context.ThreadInEtier;
import com.lanritec.belvarex.pub.database.BadInstanceDataException;
import com.lanritec.belvarex.pub.database.BadTableMappingException;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.ConfigurationException;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.JTAException;
import com.lanritec.belvarex.pub.database.MultipleInstancesWithKeyException;
import com.lanritec.belvarex.pub.database.NotSupportedException;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.transaction.UserTransaction;

import rx.Observable;
import rx.functions.Action4;
import rx.functions.Func1;

/**
 * This is a special wrapper class that wraps a transaction. This special
 * transaction class denotes that a transaction has actually been started to the
 * database (but not necessarily to the JDBC driver yet) and should hold open
 * connections for the scope of this transaction.
 */
public final class ManagedTransaction implements Transaction {

    private static final String VERSION = ModuleVersion.register("$Id: ManagedTransaction.java 207395 2016-08-08 21:50:33Z devuser $");

    /** Logging. */
    private static final LogHelper oLog = new LogHelper(ManagedTransaction.class);

    private static final int MAX_CLASSES = 3;

    /** Reference to our parent transaction */
    private final Transaction parent;

    /** This member denotes how many pending commits we need yet.*/
    private long mCommitNestCount = 0;

    /** Member indicating if we are performing critical operations */
    private boolean mPerformingCritical = false;
    private EngineDatabase dbInterface;

    /**
     * A map of all database names and their corresponding statement stores.
     */
    private final Map<DataSourceIdentity, ConnectionStatementStore> mConnectionMap = new HashMap<DataSourceIdentity, ConnectionStatementStore> ();

    private class CouchbaseSaveOperation {
      JsonDocument document;
      String className;
      boolean isUpsert;
    }

    private final Map<CouchbaseConnection, List<CouchbaseSaveOperation>> couchbasePendingOperations
            = new HashMap<CouchbaseConnection, List<CouchbaseSaveOperation>>();

    /**
     * Creates the new (thread-level) transaction
     *
     * @param aParent Parent transaction. (Null is usually okay.)
     * @param aIsCritical If true, all new connections obtained during the
     *        transaction will be marked as critical.
     * @param aDb Database interface to be used when this transaction
     *        is running.
     */
    public ManagedTransaction(Transaction aParent, boolean aIsCritical, EngineDatabase aDb) {
      dbInterface = aDb;
      parent = aParent;
      mPerformingCritical = aIsCritical;
    }

    public Transaction startNewTransaction(boolean needJTATransaction) throws com.lanritec.belvarex.pub.database.JTAException {
      // The child is created as non-critical and gets this transaction as its parent. Commit and
      // rollback on the child return this object, so the thread falls back to it afterwards.
      Transaction newTransaction = new ManagedTransaction (this, false, dbInterface);
      newTransaction.startTransaction(needJTATransaction);
      return newTransaction;
    }

    public Transaction startTransaction(boolean needJTATransaction) throws com.lanritec.belvarex.pub.database.JTAException {
      PRSessionContext oCtx = ThreadInEtier.getSession();

      // A nested start keeps the transaction that the outermost start began.
      if (oCtx != null && mCommitNestCount == 0) {
        if (oCtx.IsBeanManaged()) {
          if (needJTATransaction) {
            UserTransaction utx = null;
            try {
              oLog.debug("--> Starting UserTransaction");
              utx = oCtx.getUserTransaction();
              utx.begin();
              oCtx.setTransactionType(PRSessionContext.TransactionType.ETIER_BMT_JTA);
            }
            catch (Exception oExcep) {
              throw new com.lanritec.belvarex.pub.database.JTAException(oExcep, "Exception while attempting to start global transaction");
            }
          }
          else {
            oCtx.setTransactionType(PRSessionContext.TransactionType.ETIER_BMT_JDBC);
          }
        }
        else {
          oCtx.setTransactionTypeUsingTransactionAttribute();
        }
      }
      // Every start call adds one pending commit. Only the commit that brings the count back to
      // zero really commits the connections, so nested starts on the same object share one set of
      // connections.
      mCommitNestCount++;
      // A managed transaction keeps using itself, so null is returned rather than a new
      // transaction object.
      return null; //this was a managed transaction, so we don't have a new transaction to return
    }

    private void endTransaction(boolean aCommit) throws com.lanritec.belvarex.pub.database.JTAException {
      PRSessionContext oCtx = ThreadInEtier.getSession();
      if (oCtx != null) {
        if (oCtx.IsBeanManaged()) {
          // Only a transaction begun as bean-managed JTA is committed or rolled back here; a
          // bean-managed JDBC transaction has no UserTransaction to end.
          if (oCtx.getTransactionType() == PRSessionContext.TransactionType.ETIER_BMT_JTA) {
            try {
              UserTransaction utx = oCtx.getUserTransaction();
              oLog.debug("<-- Ending UserTransaction");
              if (aCommit) {
                utx.commit();
              }
              else {
                utx.rollback();
              }
            }
            catch (Exception oExcep) {
              throw new com.lanritec.belvarex.pub.database.JTAException(oExcep, "Exception while attempting to start global transaction");
            }
          }
        }
        else {
          // A container-managed transaction cannot be rolled back directly, so a failed outcome is
          // signalled by marking the container transaction rollback-only. This is skipped when the
          // container runs no transaction at all.
          if (! oCtx.isContainerManagedButNoTransaction() && ! aCommit ) {
            oCtx.setRollbackOnly(new Exception());
          }
        }
        // The session context is told the transaction has ended on every path that reaches here,
        // whether committing or rolling back.
        oCtx.endTransaction();
      }
    }

    /**
     * Get ahold of the primary connections for the specified databases in
     * this database. We don't do this anymore as we get connections lazily now.
     */
    public Transaction getPrimaryConnections(Set<String> aDbNames, boolean aIsCritical) throws com.lanritec.belvarex.pub.database.DatabaseException {
      return null; //stick with ourself (as always)
    }

    public Transaction getPrimaryConnectionsInAuto(Set<String> aResources) throws com.lanritec.belvarex.pub.database.DatabaseException {
      // The auto-commit transaction keeps this one as its parent and takes over the critical flag
      // current at call time.
      Transaction newTxn = new AutoCommitTransaction (this, false, dbInterface);
      newTxn.getPrimaryConnections(aResources, mPerformingCritical);
      return newTxn;
    }

    /**
     * Executes any outstanding JDBC batches and pending Couchbase save operations.
     *
     * @throws com.lanritec.belvarex.pub.database.DatabaseException
     */
    public void executeOutstandingBatches() throws com.lanritec.belvarex.pub.database.DatabaseException {
      // JDBC batches are flushed first, then the queued Couchbase saves for each connection. A
      // failure in any batch stops the remaining flushes.
      Iterator<ConnectionStatementStore> oIter = mConnectionMap.values().iterator();

      while (oIter.hasNext()) {
        ConnectionStatementStore oStore = oIter.next();
        oStore.executeBatchForAllStatements();
      }
      for (Map.Entry<CouchbaseConnection, List<CouchbaseSaveOperation>> mEntry : couchbasePendingOperations.entrySet()) {
        executeCouchbasePendingOperations(mEntry.getKey(), mEntry.getValue());
      }
    }

    // Joins at most maxItems class names with ","; appends "..." when there are more class names.
    private String concatenateClassNames(List<String> classNames, int maxItems){
      final StringBuilder classesBuilder = new StringBuilder();
      int max = Math.min(classNames.size(), maxItems);
      for (int i = 0; i < max; i++) {
        classesBuilder.append(classNames.get(i));
        if (i < max - 1) {
          classesBuilder.append(",");
        }
      }
      if (max < classNames.size()) {
        classesBuilder.append("...");
      }
      return classesBuilder.toString();
    }

    private static final Class[] EXCEPTIONS_TO_RETRY = {BackpressureException.class, TemporaryFailureException.class};

    /**
     * Saves every queued Couchbase operation for one connection in a single blocking pass, timed
     * and recorded as one monitored action. The list is always cleared afterward, even on failure,
     * so a failed batch is dropped rather than retried by a later flush.
     */
    private void executeCouchbasePendingOperations(final CouchbaseConnection connection, final List<CouchbaseSaveOperation> operations)
            throws DatabaseException {

      if(operations.isEmpty()) {
        return;
      }

      // The monitor label names at most MAX_CLASSES distinct classes. For example, four classes A,
      // B, C and D give "A,B,C...". The order comes from a HashSet, so which classes appear is not
      // fixed.
      Set<String> uniqueClassNames = new HashSet<String>();
      for (int i = 0; i < operations.size(); i++) {
        uniqueClassNames.add(operations.get(i).className);
      }
      String classNames = concatenateClassNames(new ArrayList<String>(uniqueClassNames), MAX_CLASSES);
      final IAction action = connection.getReporter()
                            .createAction(connection.getID(),
                                          connection.getThread(),
                                          PREngineProvider.getMon()
                                                          .opFinder()
                                                          .getExecuteBucketSaveOperation(),
                                          -1,
                                          "NA",
                                          null,
                                          connection.getDBName(),
                                          connection.getBucket().name(),
                                          null,
                                          classNames,
                                          null);
      // Only backpressure and temporary-failure errors are retried, with an exponential delay
      // between attempts. Any other CouchbaseException fails the batch straight away.
      final RetryWhenFunction retryWhen = RetryBuilder.anyOf(EXCEPTIONS_TO_RETRY)
                        .delay(Delay.exponential(TimeUnit.MILLISECONDS, 1000, 10))
                        .doOnRetry(new Action4<Integer, Throwable, Long, TimeUnit>() {
                          @Override
                          public void call(Integer aT1, Throwable aT2, Long aT3, TimeUnit aT4) {
                            oLog.debug ("Retrying Couchbase save operation", aT2);
                          }
                        }).build();
      try {
        action.startTiming();
        // flatMap issues all the writes at once rather than one after another, so their completion
        // order is not defined. toBlocking().last() waits until every write has finished or one
        // has failed.
        rx.Observable.from(operations)
             .flatMap(new Func1<CouchbaseSaveOperation, Observable<JsonDocument>>() {
               @Override
               public Observable<JsonDocument> call(CouchbaseSaveOperation operation) {
                 final Bucket bucket = connection.getBucket();
                 // A closed bucket contributes an error stream, so the batch fails with a
                 // CouchbaseException rather than skipping that operation.
                 if (!bucket.isClosed()) {
                   if (operation.isUpsert) {
                     return bucket.async().upsert(operation.document)
                             .retryWhen(retryWhen);
                   }
                   else {
                     return bucket.async().insert(operation.document)
                             .retryWhen(retryWhen);
                   }
                 } else {
                   return Observable.error(new CouchbaseException("Bucket " + bucket.name() + " is closed"));
                 }
               }
             })
             .toBlocking()
             .last();
        action.stopTiming();
      }
      catch (CouchbaseException ex) {
        // The Couchbase failure is wrapped as an SQLException so the monitor action can record it
        // the same way as JDBC failures.
        action.setException(new SQLException(ex.getClass().getName(), ex.getMessage(), -1));
        DatabaseException dbEx = CouchbaseExceptionInformation.createExceptionDueToDBFailure(ex, "Exception in Couchbase save operation", 30, null);
        throw dbEx;
      }
      finally {
        connection.recordAction(action);
        action.record();
        operations.clear();
      }
    }

    /**
     * Commits a transaction for this transaction.
     *
     * @param aCommittedDBs The set of database names that had changes committed.
     * @return The transaction to utilize for this thread now; has to be the
     *         parent.
     * @throws com.lanritec.belvarex.pub.database.DatabaseException
     * @throws InvalidStreamError
     */
    public Transaction commit(Set aCommittedDBs) throws com.lanritec.belvarex.pub.database.DatabaseException, InvalidStreamError {
      // commit must be matched to an earlier startTransaction. With assertions disabled, an
      // unmatched commit drives the count negative and no commit ever happens.
      assert (mCommitNestCount > 0);

      // Inner commits of a nested transaction only decrement the count. Returning null tells the
      // caller to keep using this transaction.
      if ((--mCommitNestCount) != 0) {
        return null;
      }
      /* Commit/rollback of our own connections is skipped when the session
       * context says we may not commit them (container managed transactions).
       */

      PRSessionContext oCtx = ThreadInEtier.getSession();
      // With no session context, this transaction owns its connections and commits them itself.
      boolean bCanWeCommitOurConnections = (oCtx != null) ? oCtx.canWeCommitOurConnections() : true;


      Iterator<Map.Entry<DataSourceIdentity, ConnectionStatementStore>> oIter = mConnectionMap.entrySet().iterator();
      JdbcConnectionManager connMgr = (JdbcConnectionManager) DataProviderBridge.get().getConnectionManager();
      while (oIter.hasNext()) {
        Map.Entry<DataSourceIdentity, ConnectionStatementStore> oEntry = oIter.next();
        ConnectionStatementStore oStore = oEntry.getValue();
        String oDb = oStore.getDbName();

        // The connection broker is obtained through DatabaseImpl, as it is not part of the EngineDatabase contract.
        DataStoreConfiguration dbConfig = DatabaseImpl.getConnectionBroker().getDataStoreConfiguration(oDb);
        DataSourceIdentity dbIdentity = dbConfig.getDataSourceIdentity();
        // A data source shared by several configurations is reported as committed under every name
        // that shares it. This keeps the caller's set of committed databases complete.
        List<DataStoreConfiguration> sharedConfigs = connMgr.getSharedDataStoreConfigs(dbIdentity);

        DataStoreConnection oConn = oStore.getDbConnection();
        try {
          // Statements are closed before the commit so any pending batch work is settled on this
          // connection first.
          oStore.closeAllStatements();
          if(bCanWeCommitOurConnections ){
            oConn.commit();
            DatabaseImpl.reportWarnings(oLog, oConn.getWarnings(), "committing a database update");
            // Auto-commit is restored before the connection goes back to the broker, so the next
            // user does not inherit an open transaction.
            oConn.setAutoCommit(true);
          }
          try{
          runPostCommitSQL(oConn);
          }catch (DatabaseException dbe){
            // post-commit SQL failures are ignored
          }
          // The connection is returned only after a successful commit. On failure it stays in the
          // map, is marked suspect, and a later rollback returns it.
          DatabaseImpl.getConnectionBroker().returnConnection(oConn);
          if (!sharedConfigs.isEmpty()) {
            for (DataStoreConfiguration c : sharedConfigs) {
              aCommittedDBs.add(c.getName());
            }
          }
          else {
            aCommittedDBs.add(oDb);
          }
          // The entry is removed through the iterator, so earlier connections committed before a
          // failure are not committed again.
          oIter.remove();
        }
        catch (SQLException oExcep) {
          String sMsg = "There was a problem committing a transaction on database " + oDb;
          DatabaseException dbExcep = ExceptionInformation.createExceptionDueToDBFailure(oExcep, 0, sMsg, oDb, null, null);
          oLog.error(sMsg, dbExcep);

          try {
            if(bCanWeCommitOurConnections){
              oConn.setAutoCommit(true);
            }
          }
          catch (SQLException oExcep2) {
            // already failing; ignore
          }
          // A connection whose commit failed is flagged suspect so the broker can treat it with
          // care, and the first failure stops the remaining commits.
          oConn.setSuspect(true);
          throw dbExcep;
        }
      }
      // The session-level end runs only after every connection committed; a thrown exception skips
      // it.
      endTransaction(true);
      return parent;
    }

    /**
     * Rolls back a transaction.
     *
     * @return The transaction to utilize for this thread now; has to be the
     *         parent.
     * @throws com.lanritec.belvarex.pub.database.DatabaseException
     */
    public Transaction rollback() throws com.lanritec.belvarex.pub.database.DatabaseException {
      try {
        // Each connection is rolled back, always returned to the broker, and removed from the map.
        // SQL failures are only logged, so one bad connection cannot keep the others from being
        // released.
        Iterator oIter = mConnectionMap.entrySet().iterator();
        PRSessionContext oCtx = ThreadInEtier.getSession();
        boolean bCanWeCommitOurConnections = (oCtx != null) ? oCtx.canWeCommitOurConnections() : true;
        while (oIter.hasNext()) {
          Map.Entry oEntry = (Map.Entry) oIter.next();
          ConnectionStatementStore oStore = (ConnectionStatementStore) oEntry.getValue();
          DataStoreConnection oConn = oStore.getDbConnection();
          try {
            oStore.closeAllStatements();
            if(bCanWeCommitOurConnections ){
              oConn.rollback();
              DatabaseImpl.reportWarnings(oLog, oConn.getWarnings(), "committing a database update");
              oConn.setAutoCommit(true);
            }
          }
          catch (SQLException oExcep) {
            // only logged, so that processing can continue
            oLog.error("There was a problem rolling back a transaction: " + oExcep.getMessage());
          }
          finally {
            DataProviderBridge.get().getConnectionBroker().returnConnection(oConn);
          }
          oIter.remove();
        }

        // Rollback discards every nesting level at once, unlike commit, which unwinds one level
        // per call.
        mCommitNestCount = 0;
      }
      finally {
        // The session-level rollback runs even if returning a connection throws.
        endTransaction(false);
      }
      return parent;
    }


    /**
     * Returns a DataStoreConnection to the specified database.
     *
     * @param aDBName The name of the database to lookup.
     * @return The DatabaseConnection to the specified database.
     * @throws com.lanritec.belvarex.pub.database.DatabaseException
     */
    public DataStoreConnection getDataStoreConnection(String aDBName) throws com.lanritec.belvarex.pub.database.DatabaseException {
      try {
        DataStoreConnection oConn = null;
        // Database names are lower-cased, so lookups ignore the letter case used by callers.
        String oDb = StringUtils.toLowerCase(null, aDBName);
        ConnectionStatementStore oStore = getConnectionStatementStore(oDb);
        oConn = oStore.getDbConnection();
        oConn.obtainedFromThreadConnectionStore(oDb);
        return oConn;

      }
      catch (SQLException oExcep) {
        // The failure surfaced here comes from acquiring the statement store, which may switch off
        // auto-commit on a new connection.
        throw ExceptionInformation.createExceptionDueToDBFailure(oExcep, 30, "Cannot turn on auto-commit for a connection", aDBName, null, null);
      }
    }

    /**
     * Return the specified connection back to the pool.
     *
     * @param aConnection The connection to return.
     * @param aDbName The name of the database to return it for.
     */
    public void returnDataStoreConnection(DataStoreConnection aConnection, String aDbName) {
      // ignore - this transaction holds and locks connections for the scope of the transaction.
    }

    /**
     * Returns connections back to the pool.
     */
    public Transaction returnPrimaryConnections() {
      return null;
    }

    /**
     * Returns connections back to the pool. This is done when we are coming out
     * of auto-commit mode. This should never happen when we are in
     * transactional mode.
     */
    public Transaction returnPrimaryConnectionsFromAuto() {
      // A managed transaction never enters auto-commit mode, so reaching this method is a
      // programming error.
      throw new IllegalStateException("We should not ever be able to get here!");
    }

    /**
     * Are we in a transaction -- this will always return true for this class.
     *
     * @return True always, as we are in a transaction.
     */
    public boolean isInTransaction() {
      return true;
    }

    /**
     * Have we got connections bound up?
     *
     * @return True if we think we have connections, false otherwise.
     */
    public boolean hasConnections() {
      return (!mConnectionMap.isEmpty());
    }

    /**
     * Returns a string that specifies what this transaction is.
     */
    public String toString() {
      return "Managed transaction; databases " + mConnectionMap.keySet().toString();
    }

    /**
     * Go and fetch the specified connection.
     *
     * @param aDBName The name of the primary table in the operation.
     * @return ConnectionStatementStore The statement store for the current connection.
     */
    public ConnectionStatementStore getConnectionStatementStore(String aDBName) throws com.lanritec.belvarex.pub.database.DatabaseException, SQLException {
      String oDb = StringUtils.toLowerCase(null, aDBName);
      ConnectionStatementStore oStore = null;
      DataStoreConnection oConn = null;

      // The connection broker is obtained through DatabaseImpl, as it is not part of the EngineDatabase contract.
      DataStoreConfiguration dbConfig = DatabaseImpl.getConnectionBroker().getDataStoreConfiguration(oDb);
      DataSourceIdentity dbDSIdentity = dbConfig.getDataSourceIdentity();

      // Stores are keyed by data-source identity rather than name, so two database names sharing
      // one data source share one connection within the transaction.
      oStore = mConnectionMap.get(dbDSIdentity);
      if (oStore == null) {
        ConnectionBroker connectionBroker = DatabaseImpl.getConnectionBroker();
        oConn = connectionBroker.getDataStoreConnection(oDb, dbInterface.getThread(), mPerformingCritical);
        oStore = new ConnectionStatementStore(oDb, oConn);
        mConnectionMap.put(dbDSIdentity, oStore);
        // Pre-commit SQL runs on the fresh connection before auto-commit is switched off. If it
        // fails, the store is already in the map, so commit or rollback still releases the
        // connection.
        runPreCommitSQL(oConn);
        PRSessionContext oCtx = ThreadInEtier.getSession();
        boolean bCanWeCommitOurConnections = (oCtx != null) ? oCtx.canWeCommitOurConnections() : true;
        // Under container-managed transactions auto-commit is left alone, because the container
        // controls the connection's transaction.
        if(bCanWeCommitOurConnections ){
          oConn.setAutoCommit(false);
        }
      }
      else if (dbConfig instanceof DatabaseConfiguration) {
        // Custom properties are checked only for reused connections; a newly opened one is assumed
        // to have been set up by the broker.
        applyCustomProperties(aDBName, oStore, (DatabaseConfiguration) dbConfig);
      }
      return oStore;
    }

/**
 * This method checks whether Custom Properties are applied for this Connection or not.
 * If the Custom Properties are not applied for this connection then, will be set.
 * @throws com.lanritec.belvarex.pub.database.DatabaseException
 */
    private void applyCustomProperties(String aDBName, ConnectionStatementStore aConnectionStore, DatabaseConfiguration aDbConfig) throws com.lanritec.belvarex.pub.database.DatabaseException{

      DataStoreConnection oDbConnection = aConnectionStore.getDbConnection();
      if(oDbConnection instanceof DatabaseConnectionImpl){
         // Properties are applied when no status has been recorded yet or the status says they are
         // not applied, so they are applied once per connection.
         if((((DatabaseConnectionImpl) oDbConnection).getCustomPropertiesStatusInfo()==null || (!((DatabaseConnectionImpl) oDbConnection).getCustomPropertiesStatusInfo().isCustomPropertiesApplied()))){
            if(oLog.isDebugEnabled()){
              oLog.debug("Custom Properties are not applied for given DB Session. Updating Custom Properties in Session ");
            }
            applyCustomProperties(aDBName, aDbConfig, (DatabaseConnectionImpl) oDbConnection, dbInterface.getThread());
          }
      }
    }


    private void applyCustomProperties(String aDBName, DatabaseConfiguration dbConfig, DatabaseConnectionImpl connection,
        final IPRThread aThread) throws com.lanritec.belvarex.pub.database.DatabaseException {

      SQLGenerator sqlGen = SQLSelector.getSQLGenerator(DatabaseInformationMapImpl.getDBInfoMap().get(aDBName, null, null));

      try {
        sqlGen.applyCustomProperties(connection, dbConfig, aThread);
      } catch(NotSupportedException nse){
        // A database that cannot apply custom properties is reported as a configuration problem
        // rather than a database failure.
        throw new ConfigurationException(nse.getMessage(), "");
      }
    }

    /*
     * Returns the connection for the database as a DatabaseConnection.
     */
    public DatabaseConnection getConnection(String aDBName) throws com.lanritec.belvarex.pub.database.DatabaseException {
      return (DatabaseConnection)getDataStoreConnection(aDBName);
    }

    /*
     * Hands the connection to returnDataStoreConnection.
     */
    public void returnConnection(DatabaseConnection aConnection, String aDBName) {
      returnDataStoreConnection((DataStoreConnection) aConnection, aDBName);
    }

    /*
     * Returns the connection for the database as a DataStoreConnection.
     */
    public DataStoreConnection getPrimaryConnection(String aDbName) throws com.lanritec.belvarex.pub.database.DatabaseException  {
      return (DataStoreConnection)getConnection(aDbName);
    }

    /**
     * Sets up this transaction so that it will require the opening of critical
     * connections. These connections will subsequently be marked as critical.
     *
     * @param aEnabled If true, then critical connections are required. If
     *        false, then no critical connections are required.
     */
    public void setRequiresCriticalConnection(boolean aEnabled) {
      mPerformingCritical = aEnabled;
    }

    /**
     * Returns if this transaction has been labeled critical or not.
     *
     * @return TRUE is this transaction is marked critical, FALSE otherwise.
     * See also {@link #setRequiresCriticalConnection(boolean)}
     */
    public boolean isObtainingCriticalConnections() {
      return mPerformingCritical;
    }

    /**
     * Runs the configured pre-commit SQL, if any, on a newly obtained connection.
     */
    private void runPreCommitSQL(DataStoreConnection aConnection) throws com.lanritec.belvarex.pub.database.DatabaseException {
      DataStoreConfiguration dbConfig = DatabaseImpl.getConnectionBroker().getDataStoreConfiguration(aConnection.getDBName());
      String sql = dbConfig.getPreCommitSQL();
      try {
        if (sql != null) {
          PRSessionContext oCtx = ThreadInEtier.getSession();
          boolean bCanWeCommitOurConnections = (oCtx != null) ? oCtx.canWeCommitOurConnections() : true;
          // Pre-commit SQL needs this transaction to own the connection's commit, so it is refused
          // under container-managed transactions.
          if (!bCanWeCommitOurConnections) {
            oLog.error("pre-commit sql not supported in Container Managed Transactions");
            throw new DatabaseException("pre-commit sql not supported in Container Managed Transactions");
          }
          DatabasePreparedStatement stmt = aConnection.prepareStatement(sql, null, null, null);
          try {
            stmt.execute();
          }
          finally {
            stmt.close();
          }
        }
      }
      catch (SQLException ex) {
        DatabaseException dbException = ExceptionInformation.createExceptionDueToDBFailure(ex, 30, "Problem running pre-commit SQL",
            aConnection.getDBName(), sql, new String[0]);
        oLog.error("Problem running pre-commit SQL", ex);
        throw dbException;
      }
    }

    /**
     * Runs the configured post-commit SQL, if any, after a commit.
     */
    private void runPostCommitSQL(DataStoreConnection aConnection) throws com.lanritec.belvarex.pub.database.DatabaseException {
      DataStoreConfiguration dbConfig = DatabaseImpl.getConnectionBroker().getDataStoreConfiguration(aConnection.getDBName());
      String sql = dbConfig.getPostCommitSQL();
      try {
        if (sql != null) {
          PRSessionContext oCtx = ThreadInEtier.getSession();
          boolean bCanWeCommitOurConnections = (oCtx != null) ? oCtx.canWeCommitOurConnections() : true;
          // The same refusal as for pre-commit SQL. commit swallows this exception, so here it
          // only produces the error log.
          if (!bCanWeCommitOurConnections) {
            oLog.error("post-commit sql not supported in Container Managed Transactions");
            throw new DatabaseException("post-commit sql not supported in Container Managed Transactions");
          }
          DatabasePreparedStatement stmt = aConnection.prepareStatement(sql, null, null, null);
          try {
            stmt.execute();
          }
          finally {
            stmt.close();
          }
        }
      }
      catch (SQLException ex) {
        DatabaseException dbException = ExceptionInformation.createExceptionDueToDBFailure(ex, 20, "Problem running post-commit SQL",
            aConnection.getDBName(), sql, new String[0]);
        oLog.warn("Problem running post-commit SQL", ex);
        // commit catches and ignores this exception. The warning log is the only trace of a failed
        // post-commit statement.
        throw dbException;
      }
    }

    public void assertNotInTransaction(String aTransactionInfo) throws com.lanritec.belvarex.pub.database.DatabaseException {
      // isInTransaction always returns true here, so this method always throws the first exception
      // for a managed transaction.
      if (isInTransaction()) {
        throw new DatabaseException("Still processing transaction for \"" + aTransactionInfo + "\".");
      }
      if (hasConnections()) {
        throw new DatabaseException("Connections still retained by transaction \"" + aTransactionInfo + "\".");
      }
    }

    public long getCommitNestCount() {
      return mCommitNestCount;
    }

    /************************************************************************************************************************/

    /**
     * Performs an update/insert/delete operation. The update will be done in the appropriate way based upon the kind
     * of data store behind the connection and the configured batch size.
     *
     * @param aStmt The SQL statement specifying the command to run.
     * @param aStmtType The operation type (insert/update/delete).
     * @param aColumns The list of columns to populate (ahead of any keys).
     * @param aInstancePage The corresponding instance page for this operation.
     * @param aInstanceStreamForm The corresponding instance stream form for
     *        this operation.
     * @param aInstanceClass The class type of the instance being inserted.
     * @param aSQL The statement generation details for insert command.
     * @param aTableInfo The corresponding table info structure.
     * @param aConnection The connection to use.
     * @param aDB A particular EngineDatabase interface that is being used in the current transaction.
     * @param aTriggerOp True if operation is due to triggers, false otherwise.
     * @throws com.lanritec.belvarex.pub.database.DatabaseException
     * @throws InvalidStreamError
     */
    public void performUpdate(String aStmt, String aStmtType, List aColumns, StringMap aInstancePage, byte[] aInstanceStreamForm,
        ClassDefinition aInstanceClass, ClassSQL aSQL, DataStoreTableInformation aTableInfo, DataStoreConnection aConnection, EngineDatabase aDB, boolean aTriggerOp)
        throws com.lanritec.belvarex.pub.database.DatabaseException, InvalidStreamError {

      // dispatch on the kind of data store: Couchbase, Cassandra or a relational database
      String ttl = null;
      boolean isUpsert = false;
      if (aConnection instanceof CouchbaseConnection) {
        // The tenant hash is written into the page before it is serialised, so the stored JSON
        // carries pzTenantId.
        if(aSQL.usesTenantIDColumn()) {
          String thHash = aDB.getThread().getRequestor().getTenantIDHash();
          aInstancePage.putString("pzTenantId", thHash);
        }
        // The TTL comes from the table mapping of the instance class; a null class means no TTL.
        ttl = (aInstanceClass == null) ? null : ((CouchbaseTable) DataProviderBridge.get().getClassMap().getDataStoreTableName(aInstanceClass.getName(), aDB)).getTTL();
        // A merge becomes a Couchbase upsert; every other statement type becomes an insert, which
        // fails if the document already exists.
        isUpsert = DatabasePreparedStatementImpl.sSQLMerge.equals(aStmtType);
        saveToCouchbase(aInstancePage, (CouchbaseConnection) aConnection, aDB, isUpsert, ttl);
      }
      else if(aConnection instanceof CassandraConnection){
          ttl = (aInstanceClass == null) ? null : ((CassandraTable) DataProviderBridge.get().getClassMap().getDataStoreTableName(aInstanceClass.getName(), aDB)).getTTL();
          isUpsert = DatabasePreparedStatementImpl.sSQLMerge.equals(aStmtType);
          saveToCassandra(aStmt, aStmtType, aColumns, aInstancePage, aInstanceStreamForm, aInstanceClass, aSQL, aTableInfo, aConnection, aDB, isUpsert , ttl);
      }
      else {
        assert aConnection instanceof DatabaseConnection;
        addBatchRdbms(aStmt, aStmtType, aColumns, aInstancePage, aInstanceStreamForm, aInstanceClass, aSQL, aTableInfo, aConnection, aDB, aTriggerOp);
      }
    }

    private void saveToCouchbase(StringMap aInstancePage, CouchbaseConnection aConnection, EngineDatabase aDB, boolean isUpsert, String aTTL) throws com.lanritec.belvarex.pub.database.DatabaseException {
      String couchbasePegaJsonPage = ((PegaClipboardPage) aInstancePage).getJSON(null, false, false, true);
      Bucket bucket = aConnection.getBucket();
      int ttlInSeconds = 0;
      long tmpTTL = 0;
      try {
        // A missing, empty, zero or negative TTL means the document never expires. A non-numeric
        // TTL fails with a DatabaseException.
        ttlInSeconds = ((aTTL != null) && (!aTTL.isEmpty()) && (Integer.parseInt(aTTL) > 0)) ? Integer.parseInt(aTTL) : 0;
        // to avoid integer overflow for ttlInSeconds
        if (ttlInSeconds > 0) {
          // A positive TTL is turned into an absolute expiry in epoch seconds. For example, a TTL
          // of 3600 at epoch second 1,500,000,000 gives 1,500,003,600. If the sum passes
          // Integer.MAX_VALUE, the save is rejected.
          tmpTTL = System.currentTimeMillis() / 1000 + ttlInSeconds;
          if (tmpTTL > Integer.MAX_VALUE) {
            ttlInSeconds = 0;
            throw new NumberFormatException ("TTL too large (exceeds the size of an int)");
          }
          else {
            ttlInSeconds = (int) tmpTTL;
          }
        }
      }
      catch (NumberFormatException ex) {
        // tmpTTL is non-zero only when the overflow check threw, which tells the two causes of
        // failure apart.
        if (tmpTTL > Integer.MAX_VALUE) {
          throw new com.lanritec.belvarex.pub.database.DatabaseException("Invalid TTL > Integer.MAX_VALUE " + aTTL + " defined for bucket " + bucket.name());
        }
        else {
          throw new com.lanritec.belvarex.pub.database.DatabaseException("Invalid nonumeric TTL " + aTTL + " defined for bucket " + bucket.name());
        }
      }
      String handle = aInstancePage.getString("pzInsKey");
      String tenantId = aInstancePage.getString("pzTenantId");
      String className = aInstancePage.getString("pxObjClass");
      boolean isMT = tenantId != null && !tenantId.isEmpty();
      JsonObject couchbaseJsonPage = JsonObject.fromJson(couchbasePegaJsonPage);

      if (isMT) {
        // String.concat returns a new string and the result is discarded, so the document key is
        // always digested from pzInsKey alone.
        handle.concat("!" + tenantId);
      }
      // The document id is a digest of the handle, so saving the same handle again targets the
      // same document.
      JsonDocument document = JsonDocument.create(PREngineProvider.getExec().getPRCryptoUtils().digestString(handle), ttlInSeconds, couchbaseJsonPage);

      int batchSize = aDB.getBatchSize(aConnection.getDBName());
      // Saves are queued, and the queue is flushed early only when it reaches a positive batch
      // size. Otherwise the saves wait for executeOutstandingBatches.
      addCouchbasePendingOperation(aConnection, className, document, isUpsert, batchSize);
    }

    private void addCouchbasePendingOperation(CouchbaseConnection aConnection, String className, JsonDocument document, boolean isUpsert, int batchSize)
            throws com.lanritec.belvarex.pub.database.DatabaseException {
      List<CouchbaseSaveOperation> pendingOperations = couchbasePendingOperations.get(aConnection);
      if (pendingOperations == null) {
        pendingOperations = new ArrayList<CouchbaseSaveOperation>();
        couchbasePendingOperations.put(aConnection, pendingOperations);
      }
      CouchbaseSaveOperation saveOperation = new CouchbaseSaveOperation();
      saveOperation.document = document;
      saveOperation.isUpsert = isUpsert;
      saveOperation.className = className;
      pendingOperations.add(saveOperation);

      // A batch size of zero or below never triggers an early flush.
      if (batchSize > 0 && pendingOperations.size() >= batchSize) {
        executeCouchbasePendingOperations(aConnection, pendingOperations);
      }
    }

    private void saveToCassandra(String aStmtPREL, String aStmtType, List aColumns, StringMap aInstancePage, byte[] aInstanceStreamForm,
                                 ClassDefinition aInstanceClass, ClassSQL aSQL, DataStoreTableInformation aTableInfo, DataStoreConnection aConnection, EngineDatabase aDB,
                                 boolean isUpsert, String aTTL) throws DatabaseException, InvalidStreamError
    {
      String stmtCql = aStmtPREL;
      int ttlInSeconds = 0;
      try {
        // Unlike the Couchbase path, a non-numeric TTL here is only logged and the row is written
        // without a TTL.
        ttlInSeconds = ((aTTL != null) && (!aTTL.isEmpty()) && (Integer.parseInt(aTTL) > 0)) ? Integer.parseInt(aTTL) : 0;
      }
      catch (NumberFormatException ex) {
        oLog.error("Invalid nonumeric TTL " + aTTL + " defined for Cassandra keySpace " + ((CassandraConnection) aConnection).getKeyspace());
      }
      if(!isUpsert) {
        // Plain inserts get "IF NOT EXISTS" so they do not overwrite an existing row; merges keep
        // plain upsert behaviour.
        stmtCql += " IF NOT EXISTS";
      }
      if (ttlInSeconds > 0) {
        stmtCql += " USING TTL " + ttlInSeconds;
      }
      try {
        DataStorePreparedStatement stmt = this.getStatementWithDataStorePrepValues(stmtCql, aStmtType, aColumns, aInstancePage, aInstanceStreamForm, aInstanceClass,
                aSQL, aTableInfo, aConnection, aDB);
        stmt.execute();
      } catch (SQLException e) {
        oLog.error("SQLException when saving to Cassandra: ", e.getMessage());
        throw new DatabaseException(e.getMessage());
      }
    }

    private void addBatchRdbms(String aStmtPREL, String aStmtType, List aColumns, StringMap aInstancePage, byte[] aInstanceStreamForm,
                               ClassDefinition aInstanceClass, ClassSQL aSQL, DataStoreTableInformation aTableInfo, DataStoreConnection aConnection, EngineDatabase aDB,
                               boolean aTriggerOp) throws com.lanritec.belvarex.pub.database.DatabaseException, InvalidStreamError {
      DatabasePreparedStatementImpl stmt = null;
      try {
        stmt = this.getStatementWithPrepValues(aStmtPREL, aStmtType, aColumns, aInstancePage, aInstanceStreamForm, aInstanceClass, aSQL,
                (TableInformationImpl) aTableInfo, aConnection, aDB, aTriggerOp);


        // A batch size of -1 means no batching, so each update runs immediately. 0 means
        // statements accumulate until the outstanding batches are executed. A positive N executes
        // the batch once N statements are queued.
        if (aDB.getBatchSize(aConnection.getDBName()) == -1) {
          stmt.executeUpdate();
        
        } else {
          // The batch count must stay below the limit before adding, because the batch is executed
          // exactly when it reaches the limit.
          assert aDB.getBatchSize(aConnection.getDBName()) == 0
              || stmt.getBatchCount() < aDB.getBatchSize(aConnection.getDBName());

          stmt.addBatch();
 
          if (aDB.getBatchSize(aConnection.getDBName()) != 0 && stmt.getBatchCount() == aDB.getBatchSize(aConnection.getDBName())) {
            stmt.executeBatch();
          }
        }
      } catch (SQLException ex) {
        // dump the statement replay to help diagnose the failure
        if ( stmt != null ) {
          String replay = stmt.getJavaReplay();
          if ( replay != null ) {
            System.err.println("********************* REPLAY ********************** ");
            System.err.println(replay);
          }
        }

        // add some info to help us figure out what was happening to cause this exception
        String handle = aInstancePage.getString("pzInsKey");
        // aInstanceClass is dereferenced here, so this path expects a non-null class.
        oLog.debug(ex, "Received error when attempting to save instance %s of class %s",
            StringUtils.isBlank(handle) ? "<unknown>" : handle, aInstanceClass.getName());

        throw ExceptionInformation.createExceptionDueToDBFailure(ex, 30, "Problem saving instance of class "
            + aInstanceClass.getName(), aConnection.getDBName(), stmt == null ? null : stmt.getPreparedStatementSQL(), stmt == null ? null
            : stmt.getInserts());
      }
    }

    /**
     * Sets up a new JDBC prepared statement with the page values in the
     * requested form based on the fact if its a stream (cursor) or instream and
     * the type of update operation.
     *
     * @param aQuery The statement to use.
     * @param aStmtType The type of statement (insert/update/merge).
     * @param aColumns The list of columns to add
     * @param aInstancePage The instance page for the operation.
     * @param aInstanceStreamForm Packed form of the instance.
     * @param aInstanceClass The instance class for the operation.
     * @param aSQL The corresponding SQL information for the instance; note that
     *        this could be a mapping for class A, we could be saving class B;
     *        use aInstanceClass NOT TABLE INFO etc.
     * @param aTableInfo The corresponding table information.
     * @param aConnection The connection to utilize.
     * @param aDB A particular EngineDatabase interface that is being used in the current transaction.
     * @param aTriggerOp True if operation is due to triggers, false otherwise.
     * @return The prepared statement.
     * @throws com.lanritec.belvarex.pub.database.DatabaseException
     * @throws SQLException
     * @throws InvalidStreamError
     */
    private DatabasePreparedStatementImpl getStatementWithPrepValues(String aQuery, String aStmtType, List aColumns, StringMap aInstancePage,
        byte[] aInstanceStreamForm, ClassDefinition aInstanceClass, ClassSQL aSQL, TableInformation aTableInfo, DataStoreConnection aConnection, EngineDatabase aDB, boolean aTriggerOp)
        throws com.lanritec.belvarex.pub.database.DatabaseException, SQLException, InvalidStreamError {

      DatabasePreparedStatementImpl stmt = null;

      // Statements are prepared through the transaction bound to aDB, so they share its cached
      // connection and statement store.
      ManagedTransaction oCurTxn = (ManagedTransaction)aDB.getConnectionStore();
      ConnectionStatementStore connectStmtStore = oCurTxn.getConnectionStatementStore(aConnection.getDBName());
      stmt = connectStmtStore.prepareStatement(aQuery, aInstanceClass.getName(), aStmtType, aSQL.getTableName(), aConnection, aDB);

      PageDatabaseMapperImpl oUtilities = PageDatabaseMapperImpl.getInstance();
      // Stream columns are filled only for internal tables; external tables are always filled
      // column by column without a stream.
      if (aTableInfo.hasStream() && !aSQL.isExternal()) {
        oUtilities.fillInStatementFromPageWithStream((ClipboardPage) aInstancePage, aInstanceStreamForm, aInstanceClass, aColumns, aTableInfo, stmt,
            aDB.getThread());
      }
      else {
        oUtilities.fillInSaveStatementWithoutStream(aInstancePage, aColumns, stmt, !aTriggerOp, ((TableInformationImpl) aTableInfo).getKey(), aSQL, aDB.getThread());
      }

      return stmt;
    }

    /**
     * Sets up a new data store prepared statement with the page values of the
     * instance, including its stream form.
     */
    private DataStorePreparedStatement getStatementWithDataStorePrepValues(String aQuery, String aStmtType, List aColumns, StringMap aInstancePage,
                                                            byte[] aInstanceStreamForm, ClassDefinition aInstanceClass, ClassSQL aSQL, DataStoreTableInformation aTableInfo,
                                                            DataStoreConnection aConnection, EngineDatabase aDB)
    throws DatabaseException, SQLException, InvalidStreamError
    {
      DataStorePreparedStatement stmt = null;

      ManagedTransaction oCurTxn = (ManagedTransaction)aDB.getConnectionStore();
      ConnectionStatementStore connectStmtStore = oCurTxn.getConnectionStatementStore(aConnection.getDBName());
      stmt = connectStmtStore.prepareDataStoreStatement(aQuery, aInstanceClass.getName(), aStmtType, aSQL.getTableName(), aConnection, aDB);

      PageDatabaseMapperImpl oUtilities = PageDatabaseMapperImpl.getInstance();
      oUtilities.fillInDataStoreStatementFromPageWithStream((ClipboardPage) aInstancePage, aInstanceStreamForm, aInstanceClass, aColumns, aTableInfo, stmt,
                                              aDB.getThread());

      return stmt;
    }

    /***********************************************************************************************************************************************************/

    /**
     * performQuery: NOTE this only support queries for supporting the opening
     * of instances internally.
     *
     */
    public ClipboardPageAPI performQuery(String aDbName, EngineClassDefinition.I aInstanceClass, String[] aRequestedColumns, ClassSQL aSql, String aHandle, StringMap aKeys,
        String aOpenQuery, ClipboardPageAPI aResult, DataStoreTableKey aTableKey) throws com.lanritec.belvarex.pub.database.DatabaseException, com.lanritec.belvarex.pub.database.BadTableMappingException, com.lanritec.belvarex.pub.database.BadInstanceDataException, com.lanritec.belvarex.pub.database.MultipleInstancesWithKeyException{

      DataStorePreparedStatement stmt = null;
      try{
        // The connection comes from this transaction, so the read sees uncommitted changes made
        // earlier in it.
        stmt = getDataStoreConnection(aDbName).prepareDataStoreStatement(aOpenQuery, aInstanceClass.getName(), DatabasePreparedStatementImpl.sSQLSelect, aSql.getTableName(), aHandle);
        try{
          if ( aSql.isExternal ()) {
            (PageDatabaseMapperImpl.getInstance()).fillInSelectStatement(aSql,
                                                                         aKeys,
                                                                         aHandle,
                                                                         (DatabasePreparedStatement)stmt,
                                                                         aTableKey,
                                                                         dbInterface);
          }
          else {
            // Set class name in the statement in addition to the handle.
            Opener.fillInInternalOpenStatement(aSql, dbInterface, stmt, aHandle, aInstanceClass);
          }

          if ( oLog.isDebugEnabled() ) {
            oLog.debug ( "Submitting a query to open an instance: " + aOpenQuery);
          }

          DataStoreResultSet oResults = stmt.executeDataStoreQuery ();
          try {
            // With explicit keys, the handle is not passed for matching; without keys, the handle
            // identifies the instance.
            aResult = (ClipboardPageAPI) AutoCommitTransaction.getResultFromResultSet(aInstanceClass, aKeys, (aKeys == null) ? aHandle : null,
                                                                   aSql, stmt, oResults, dbInterface);
            // Loading only the requested columns marks the result as a shortcut, so it is known to
            // be a partial page.
            if ( aRequestedColumns != null && aResult != null) {
              aResult.setIsShortcut(true);
            }
          }
          finally {
            // Failures closing the result set and the statement are only logged, so they never
            // hide the query result or its original exception.
            try{
              oResults.close ();
            }
            catch (Exception oExcep2){
              oLog.warn ( "Problem closing a result set: " + oExcep2.getMessage(), oExcep2);
            }
          }
        }
        finally{
          try{
            stmt.close();
          }catch (SQLException ex) {
            oLog.warn ( "Problem closing a statement after opening an instance: " + ex.getMessage(), ex);
          }
        }

        return aResult;
      }
      catch (CouchbaseException ex) {
        throw CouchbaseExceptionInformation.createExceptionDueToDBFailure(ex, "There was a problem opening couchbase", 0, aDbName);
      }
      catch(SQLException oExcep){
        final String sMsg = "There was a problem opening a database instance " + aHandle;
        throw ExceptionInformation.createExceptionDueToDBFailure(oExcep, 0, sMsg, aDbName, aOpenQuery,
            stmt==null?null:stmt.getInserts());
      }
    }

    public Transaction getParent(){
      return this.parent;
    }
}
