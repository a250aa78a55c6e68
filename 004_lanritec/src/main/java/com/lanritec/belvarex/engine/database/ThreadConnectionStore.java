/*
 * Tracks the database connections one thread holds during a transaction and drives their commit or
 * rollback. startTransaction marks the store as transactional. It begins a bean-managed JTA
 * UserTransaction when asked and adds a nesting level. getConnection and
 * getConnectionStatementStore then open at most one connection per database name, run any
 * pre-commit SQL and turn off auto-commit under JDBC transactions. commit acts only when the
 * nesting count falls back to zero; rollback acts at once and resets it. Both finish through
 * endTransaction, which closes any JTA transaction and clears the mode.
 */
package com.lanritec.belvarex.engine.database;

import com.lanritec.belvarex.engine.context.PRThreadImpl;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;
import com.lanritec.belvarex.pub.context.PRSessionContext;
import com.lanritec.belvarex.pub.context.ThreadInEtier;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.JTAException;

import java.sql.SQLException;

final class ThreadConnectionStore
{
    public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.",
            VERSION = com.lanritec.belvarex.priv.ModuleVersion.register("$Id: ThreadConnectionStore.java,v 1.30 2007/05/03 20:13:25 developer Exp $");


private final static com.lanritec.belvarex.priv.LogHelper oLog = new com.lanritec.belvarex.priv.LogHelper(ThreadConnectionStore.class);


private final DatabaseImpl mDB;
/**
 * Thread taken from the owning database facade once at construction; it is passed to the
 * connection manager on every connection fetch.
 */
private final PRThreadImpl mThread;
/**
 * Depth of nested startTransaction calls. commit does real work only when this returns to zero,
 * and rollback forces it to zero. Example: start, start, commit leaves 1 and commits nothing.
 */
private long mCommitNestCount = 0;

/**
 * Maps database name to its ConnectionStatementStore, one entry per name. Entries are added when a
 * connection is first needed and removed as each connection is committed, rolled back or returned.
 */
private final java.util.Map mConnectionMap = new java.util.HashMap();

/**
 * Transaction modes: none, a per-connection JDBC or container transaction, or a bean-managed JTA
 * UserTransaction spanning every database. isInTransaction treats any value above NO_TRANSACTION
 * as active.
 */
private static final int
    NO_TRANSACTION = 0,
    SINGLE_DB_TRANSACTION = 1,
    BMT_JTA_TRANSACTION = 2;
private int mTransaction = NO_TRANSACTION;
/**
 * When true, connections are requested from the manager as critical ones. The flag is read on each
 * fetch, so it affects only connections obtained after it is set.
 */
private boolean mPerformingCritical = false;

ThreadConnectionStore(DatabaseImpl aDB)
{
    mDB = aDB;
    mThread = aDB.getThread();
}

void startTransaction(boolean needJTATransaction) throws JTAException
{
    // A UserTransaction is begun only under bean-managed transactions, when the caller asks for
    // JTA, and when none is already open, so nested starts reuse the outer global transaction.
    if (DatabaseImpl.isBeanManaged() && needJTATransaction && mTransaction != BMT_JTA_TRANSACTION)
    {
        PRSessionContext ejbSessionContext = ThreadInEtier.getSession();

        javax.transaction.UserTransaction currentUserTransaction = null;
        try
        {
            oLog.debug("--> Starting UserTransaction");
            currentUserTransaction = ejbSessionContext.getUserTransaction();
            currentUserTransaction.begin();
            // The mode changes only after begin succeeds. If begin throws, the mode stays as it
            // was and the exception also skips the nesting increment below.
            mTransaction = BMT_JTA_TRANSACTION;
        }
        catch (Exception e)
        {
            throw new JTAException(e, "Exception while attempting to start global transaction");
        }
    }
    else if (mTransaction != BMT_JTA_TRANSACTION)
    {
        // An open JTA transaction is never downgraded here; otherwise the store only records that
        // connections must be held until commit or rollback.
        mTransaction = SINGLE_DB_TRANSACTION;
    }
    // Every successful start, JTA or not, adds one nesting level that a matching commit removes.
    ++mCommitNestCount;
}

void endTransaction(boolean commit) throws JTAException
{
    // Only JTA mode needs an explicit end, because commit and rollback have already handled each
    // connection for the other modes.
    if (mTransaction == BMT_JTA_TRANSACTION)
    {
        PRSessionContext ejbSessionContext = ThreadInEtier.getSession();

        javax.transaction.UserTransaction currentUserTransaction = null;
        try
        {
            currentUserTransaction = ejbSessionContext.getUserTransaction();
            oLog.debug("<-- Ending UserTransaction");
            if (commit)
            {
                currentUserTransaction.commit();
            }
            else
            {
                currentUserTransaction.rollback();
            }
        }
        catch (Exception e)
        {
            throw new JTAException(e, "Exception while attempting to end JTA transaction");
        }
        finally
        {
            // The finally resets the mode even when the JTA commit or rollback throws, so a failed
            // end still leaves the store outside any transaction.
            mTransaction = NO_TRANSACTION;
        }
    }

    mTransaction = NO_TRANSACTION;
}

void commit(java.util.Set aCommittedDBs) throws DatabaseException, InvalidStreamError
{
    // Inner commits only unwind one level. With start, start, commit, commit, the first commit
    // returns at count 1 and the second does the work at count 0.
    --mCommitNestCount;
    if (mCommitNestCount != 0)
    {
        return;
    }

    // commit each connection in the connection map and close all associated statements
    java.util.Iterator connectionIter = mConnectionMap.entrySet().iterator();
    while (connectionIter.hasNext())
    {
        java.util.Map.Entry connectionEntry = (java.util.Map.Entry)connectionIter.next();
        ConnectionStatementStore statementStore = (ConnectionStatementStore)connectionEntry.getValue();
        String db = statementStore.getDbName();
        DatabaseConnection connection = statementStore.getDbConnection();

        try
        {
            // Pending batched updates run before the statements are closed and before the commit,
            // so they become part of the committed work.
            statementStore.executeAllUpdates(mDB);  // This can throw InvalidStreamError
            statementStore.closeAllStatements();
            // If the container isn't controlling the transaction, execute the commit
            if (DatabaseImpl.isUsingJDBCTransaction())
            {
                // Auto-commit is restored after the commit so the connection goes back to the
                // manager in its default mode.
                connection.commit();
                DatabaseImpl.reportWarnings(oLog, connection.getWarnings(), "committing a database update");
                connection.setAutoCommit(true);
            }
            else if (DatabaseImpl.isContainerProvidingOurTransaction())
            {
                oLog.debug("Commit skipped because our EJB Container is managing the transaction for us.");
            }
            try
            {
                // Post-commit SQL runs after the commit is issued. Its DatabaseException is
                // swallowed, so a failure there neither stops the loop nor undoes the commit.
                runPostCommitSQL(connection);
            }
            catch (DatabaseException ex)
            {
                // post-commit SQL failures do not fail the commit
            }

            // Only a fully committed connection is returned, recorded in aCommittedDBs and removed
            // through the iterator, which avoids a concurrent modification error on the map.
            DatabaseImpl.getConnectionManager().returnConnection(connection, db);
            aCommittedDBs.add(db);
            connectionIter.remove();
        }
        catch (SQLException ex)
        {
            // On an SQL failure the loop stops. The failing connection is marked suspect and stays
            // in the map with any connections not yet reached, and endTransaction is not called.
            String msg = "There was a problem committing a transaction on database " + db;
            DatabaseException dbEx = ExceptionInformation.createExceptionDueToDBFailure(
                    ex, 30, msg, db, null, null);
            oLog.error(msg, dbEx);
            try
            {
                connection.setAutoCommit(true);
            }
            catch (SQLException autoCommitEx)
            {
                // ignored; the connection is marked suspect below
            }
            connection.setSuspect(true);
            throw dbEx;
        }
    }
    // Reached only after every held connection committed, so any global JTA transaction commits
    // last and the mode is then cleared.
    endTransaction(true);
}

void rollback() throws DatabaseException
{
    // issue a rollback on each connection in the connection map and close all associated statements
    java.util.Iterator connectionIter = mConnectionMap.entrySet().iterator();
    while (connectionIter.hasNext())
    {
        java.util.Map.Entry connectionEntry = (java.util.Map.Entry)connectionIter.next();
        ConnectionStatementStore statementStore = (ConnectionStatementStore)connectionEntry.getValue();
        String db = statementStore.getDbName();
        DatabaseConnection connection = statementStore.getDbConnection();
        try
        {
            // Statements are closed without executing pending updates, unlike commit.
            statementStore.closeAllStatements();
            // If the container isn't controlling the transaction, execute the rollback
            if (DatabaseImpl.isUsingJDBCTransaction())
            {
                connection.rollback();
                DatabaseImpl.reportWarnings(oLog, connection.getWarnings(), "committing a database update");
                connection.setAutoCommit(true);
            }
            else if (DatabaseImpl.isContainerProvidingOurTransaction())
            {
                oLog.debug("Rollback skipped because our EJB Container is managing the transaction for us - setting Rollback flag.");
                // Under container-managed transactions the connection itself is not rolled back,
                // so the session is marked rollback-only instead.
                PRSessionContext ejbSessionContext = ThreadInEtier.getSession();

                // Need to set the rollback flag here, since we aren't really handling a transaction, and we need to let
                // the container know that it should roll back on the next commit attempt
                ejbSessionContext.setRollbackOnly(new java.lang.Exception());  // Just use a generic exception
            }
            DatabaseImpl.getConnectionManager().returnConnection(connection, db);
        }
        catch (SQLException ex)
        {
            // A failed rollback still marks the connection suspect and hands it back, and the loop
            // carries on so every other connection is rolled back too.
            oLog.error("There was a problem rolling back a transaction: " + ex.getMessage(), ex);
            connection.setSuspect(true);
            // The manager checks auto-commit on a returned connection, which can fail again on a
            // broken one; that is logged so the other connections are still rolled back.
            try
            {
                DatabaseImpl.getConnectionManager().returnConnection(connection, db);
            }
            catch (RuntimeException rex)
            {
                oLog.error("There was a problem returning a connection after a failed rollback: " + rex.getMessage(), rex);
            }
        }
        // Each entry is removed whether its rollback succeeded or not, so the map is empty once
        // the loop completes.
        connectionIter.remove();
    }
    // Rollback discards all nesting levels at once, unlike commit, which removes one per call.
    mCommitNestCount = 0;
    endTransaction(false);
}

DatabaseConnection getConnection(String aDBName) throws DatabaseException
{
    try
    {
        ConnectionStatementStore connectionStore = null;
        DatabaseConnection connection = null;
        // Outside a transaction each call fetches a connection that is not tracked here; inside
        // one, the same connection is reused for each database name.
        if (isInTransaction())
        {
            connectionStore = (ConnectionStatementStore)mConnectionMap.get(aDBName);

            if (connectionStore == null)
            {
                connection =
                    DatabaseImpl.getConnectionManager().getConnection(aDBName, mThread,
                        mPerformingCritical);
                connectionStore = new ConnectionStatementStore(aDBName, connection);
                // The store is registered before pre-commit SQL runs, so if that SQL fails the
                // connection is still in the map for a later commit or rollback to release.
                mConnectionMap.put(aDBName, connectionStore);
                runPreCommitSQL(connection);
                if (DatabaseImpl.isUsingJDBCTransaction())
                {
                    // Under JDBC transactions auto-commit is turned off, so every statement joins
                    // the transaction until commit or rollback restores it.
                    connection.setAutoCommit(false);
                }
            }
            else
            {
                connection = connectionStore.getDbConnection();
            }
        }
        else
        {
            connection = DatabaseImpl.getConnectionManager().getConnection(aDBName, mThread,
                        mPerformingCritical);
        }
        return connection;
    }
    catch (SQLException ex)
    {
        // SQLExceptions raised here are wrapped in a DatabaseException that names the database.
        throw ExceptionInformation.createExceptionDueToDBFailure(ex, 30,
                "Cannot turn on auto-commit for a connection", aDBName, null, null);
    }
}

void setRequiresCriticalConnection(boolean aEnabled)
{
    mPerformingCritical = aEnabled;
}

boolean isObtainingCriticalConnetions()
{
    return mPerformingCritical;
}

/**
 * Unlike getConnection, this registers and prepares a connection even outside a transaction and
 * returns its statement store. SQLExceptions from turning off auto-commit propagate unwrapped.
 */
ConnectionStatementStore getConnectionStatementStore(String aDBName) throws DatabaseException, SQLException
{
    ConnectionStatementStore connectionStore = null;
    DatabaseConnection connection = null;

    connectionStore = (ConnectionStatementStore)mConnectionMap.get(aDBName);

    if (connectionStore == null)
    {
        connection =
               DatabaseImpl.getConnectionManager().getConnection(aDBName, mThread,
                    mPerformingCritical);
        connectionStore = new ConnectionStatementStore(aDBName, connection);
        mConnectionMap.put(aDBName, connectionStore);
        runPreCommitSQL(connection);
        if (DatabaseImpl.isUsingJDBCTransaction())
        {
            connection.setAutoCommit(false);
        }
    }

    return connectionStore;
}

void returnConnection(DatabaseConnection aConnection, String aDBName)
{
    // Inside a transaction this does nothing: the connection stays held until commit or rollback
    // returns it.
    if (!isInTransaction())
    {
        // Also drops any entry registered through getConnectionStatementStore outside a
        // transaction.
        mConnectionMap.remove(aDBName);
        DatabaseImpl.getConnectionManager().returnConnection(aConnection, aDBName);
    }
}

boolean isInTransaction()
{
    return mTransaction > NO_TRANSACTION;
}

public String toString()
{
    // For example, outside a transaction with one held database this gives "Connection Store not
    // in a transaction; databases [name]".
    return "Connection Store" +
        (isInTransaction() ? "" : " not") +
        " in a transaction; databases " + mConnectionMap.keySet();
}

/**
 * Run the pre-commit SQL configured for the connection's database,
 * if any, on the given connection.
 *
 * @param aConnection The connection to run the pre-commit
 * commands on.
 * @throws DatabaseException if there was a problem running sql on
 * the given connection, or if pre-commit SQL is configured while the
 * container manages the transaction.
 */
private void runPreCommitSQL(DatabaseConnection aConnection) throws DatabaseException
{
    DatabaseConfiguration dbConfig =
        DatabaseImpl.getConnectionManager().getDBConfig(aConnection.getDBName());

    String sql = dbConfig.getPreCommitSQL();
    try
    {
        // A null configured SQL means nothing runs, and the container-managed check below is
        // reached only when SQL is configured.
        if (sql != null)
        {
            if (DatabaseImpl.isContainerProvidingOurTransaction())
            {
                String errMsg = "pre-commit sql not supported in Container " +
                    "Managed Transactions";
                oLog.error(errMsg);
                throw new DatabaseException(errMsg);
            }
            DatabasePreparedStatement stmt =
                aConnection.prepareStatement(sql, null, null, null);
            try
            {
                stmt.execute();
            }
            finally
            {
                // Closing in finally releases the statement even when execute throws, before that
                // SQLException is wrapped below.
                stmt.close();
            }
        }
    }
    catch (SQLException ex)
    {
        // The wrapped exception carries the database name, the SQL text and an empty argument
        // list.
        DatabaseException dbException =
            ExceptionInformation.createExceptionDueToDBFailure(ex,
              30,
              "Problem running pre-commit SQL", aConnection.getDBName(), sql,
              new String[0]);
        oLog.error("Problem running pre-commit SQL", ex);
        throw dbException;
    }
}

/**
 * Run the post-commit SQL configured for the connection's database,
 * if any, on the given connection.
 *
 * @param aConnection The connection to run the post-commit
 * commands on.
 * @throws DatabaseException if there was a problem running the sql
 * on the given connection, or if post-commit SQL is configured while
 * the container manages the transaction.
 */
private void runPostCommitSQL(DatabaseConnection aConnection) throws DatabaseException
{
    DatabaseConfiguration dbConfig =
        DatabaseImpl.getConnectionManager().getDBConfig(aConnection.getDBName());

    String sql = dbConfig.getPostCommitSQL();
    try
    {
        // Same flow as pre-commit: null SQL runs nothing, and the container check applies only
        // when SQL is configured.
        if (sql != null)
        {
            if (DatabaseImpl.isContainerProvidingOurTransaction())
            {
                String errMsg = "post-commit sql not supported in Container " +
                    "Managed Transactions";
                oLog.error(errMsg);
                throw new DatabaseException(errMsg);
            }
            DatabasePreparedStatement stmt =
                aConnection.prepareStatement(sql, null, null, null);
            try
            {
                stmt.execute();
            }
            finally
            {
                stmt.close();
            }
        }
    }
    catch (SQLException ex)
    {
        // logged only as a warning; the caller ignores post-commit failures
        DatabaseException dbException =
            ExceptionInformation.createExceptionDueToDBFailure(ex,
               20,
              "Problem running post-commit SQL", aConnection.getDBName(), sql,
              new String[0]);
        // Rethrown after logging even though commit swallows it, so any other caller still sees
        // the failure.
        oLog.warn("Problem running post-commit SQL", ex);
        throw dbException;
    }
}

} // End of class ThreadConnectionStore
