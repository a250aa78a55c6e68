/*
 * Runs caller-supplied TransactionActionAdapter operations against the thread's current
 * Transaction, which is always read from DatabaseImpl via getConnectionStore and replaced via
 * swapInNewTransaction whenever a Transaction method returns a non-null successor.
 * readInTransaction acquires primary connections for a resource set, drives the operation through
 * before, setTransaction, action and after, then returns the connections. doInTransaction starts
 * or joins a transaction, opens a connection to each named database, runs the action and commits,
 * rolling back on any failure. Both retry under a RetryPolicy chosen from the database of the last
 * reported DatabaseException, and both turn an escaping TransactionFailure into a
 * DatabaseException built from its cause.
 */
package com.lanritec.belvarex.data.internal.store;

import com.google.common.base.Optional;
import com.lanritec.belvarex.data.internal.DataProviderBridge;
import com.lanritec.belvarex.data.internal.access.DatabaseImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;
import com.lanritec.belvarex.pub.database.BadDatabaseDefinitionException;
import com.lanritec.belvarex.pub.database.BadInstanceDataException;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.JTAException;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class DataStoreManager {
    private static final String VERSION = ModuleVersion.register("$Id: DataStoreManager.java 207395 2016-08-08 21:50:33Z devuser $");
    private static final LogHelper oLog = new LogHelper(DataStoreManager.class);

    /**
     * Source of the thread's current Transaction and the place successors are installed; helpers
     * re-read getConnectionStore after each step because any swap replaces the current object.
     */
    private final DatabaseImpl dbInterface;


    public DataStoreManager(DatabaseImpl aDbInterface) {
        this.dbInterface = aDbInterface;
    }

    /**
     * Creates a root auto-commit transaction with no parent.
     */
    public Transaction newRootTransaction() {
        // The null parent makes this the top of the parent chain that rollback walks up through
        // getParent, so rolling it back swaps nothing in.
        return new AutoCommitTransaction(null,false,dbInterface);
    }


    /**
     * Executes the supplied TransactionActionAdapter instance for a read, handing it the current Transaction.
     *
     * @param <T> The return type of the operation
     * @param aAttribute A transaction attribute value defining the use of a transaction (options are auto_or_join and auto).
     * @param aOperation The TransactionActionAdapter that will be executed.  The 'action' method will be
     * given a Transaction by this implementation.
     * @param aResources The set of resources that determine which SQL statements can be executed inside the block.
     * @param aIsCritical Passed on when acquiring the primary connections in the auto_or_join case.
     * @throws DatabaseException if an error occurs and the retry policy gives up.
     * @return T An instance of the generic type.
     */
    public <T> T readInTransaction(TransactionAttribute aAttribute, TransactionActionAdapter<T> aOperation, ResourceSet aResources, boolean aIsCritical) throws DatabaseException {
        // AUTO_OR_JOIN only acquires and returns primary connections around the action; nothing is
        // started or committed here.
        if(aAttribute == TransactionAttribute.AUTO_OR_JOIN) {
            try {

                // Collects each DatabaseException reported by a failed attempt; the database of
                // the last one picks the retry policy in the loop condition.
                RetryContext retryContext = new RetryContext();
                Transaction currentTransaction = null;
                Transaction lastTransaction = null;

                T returnValue = null;

                do {

                    try {

                    try {
                        // lastTransaction is captured on the first pass only, so on every retry it
                        // still holds the transaction current before any attempt; the AUTO branch
                        // instead refreshes it on each pass.
                        if(lastTransaction == null) {
                            lastTransaction = dbInterface.getConnectionStore();
                        }

                        Optional<T> beforeState = aOperation.before();

                        // A present before result is not supported here; the
                        // UnsupportedOperationException goes to the dedicated catch below, and
                        // after() still runs through the outer finally.
                        if (beforeState.isPresent()) {
                            throw new UnsupportedOperationException(String.format("doInTransaction with transaction attribute %s does not yet support a return value other than Optional.absent() from the before method", aAttribute));
                        }
                        
                        // This may swap in a new transaction, which is why currentTransaction is
                        // read only after it.
                        retrievePrimaryConnections(aResources, aIsCritical);

                        currentTransaction = dbInterface.getConnectionStore();

                        aOperation.setTransaction(currentTransaction);

                        returnValue = aOperation.action();

                        // Returning from inside the try still runs returnPrimaryConnections and
                        // then after(), in that order, before the value reaches the caller.
                        return returnValue;

                    }
                    catch (UnsupportedOperationException ex) {
                        // This catch must stay ahead of the RuntimeException catch, since
                        // UnsupportedOperationException is a RuntimeException and would otherwise
                        // be unreachable here.
                        oLog.infoForced("Encountered a problem performing a \"read\" operation in a transaction");
                        // Logs each stack frame as its own forced info line, then rethrows without
                        // retrying.
                        StackTraceElement[] elementList = ex.getStackTrace();
                        for (StackTraceElement element : elementList) {
                            oLog.infoForced(element.toString());
                        }
                        throw ex;
                    }
                    catch (RuntimeException ex) {
                        oLog.error("Error occurred performing a \"read\" operation in a transaction", ex);
                        throw ex;
                    }
                    catch (Error ex) {
                        oLog.error("Error occurred performing a \"read\" operation in a transaction", ex);
                        throw ex;
                    }
                    catch(DatabaseException ex) {
                        oLog.error("Error occurred performing a \"read\" operation in a transaction", ex);
                        // Only DatabaseException is swallowed; it is recorded so the loop
                        // condition can decide whether to run another attempt, while runtime
                        // exceptions and errors propagate immediately.
                        retryContext.reportException(ex);
                    }
                    finally {
                        // Connections are handed back on every exit path, success included, before
                        // after() runs.
                        returnPrimaryConnections();
                    }

                    }
                    finally {
                        aOperation.after();
                    }
                }while(getRetryPolicy(retryContext.getDbForLastException()).tryAgainOrFail(retryContext, dbInterface.getThread(), currentTransaction, lastTransaction));

                // Reached only when tryAgainOrFail returns false after a recorded
                // DatabaseException; a successful attempt returns from inside the loop.
                throw new IllegalStateException("tryAgainOrFail returned false?");

            }

            catch (TransactionFailure ex) {
                // The TransactionFailure wrapper is dropped and only its cause is carried into the
                // DatabaseException.
                throw new DatabaseException(ex.getCause(),"Database transaction failed");
            }
        }
        else if(aAttribute == TransactionAttribute.AUTO){
            // AUTO differs from AUTO_OR_JOIN in using the auto variants for acquiring and
            // returning connections, ignoring aIsCritical, and logging an
            // UnsupportedOperationException as a plain runtime error.
            try {

                RetryContext retryContext = new RetryContext();
                Transaction currentTransaction = null;
                Transaction lastTransaction = null;

                T returnValue = null;

                do {

                    try {

                        try {
                            // Refreshed on every pass, so a retry hands the policy the transaction
                            // current at the start of that attempt.
                            lastTransaction = dbInterface.getConnectionStore();

                            Optional<T> beforeState = aOperation.before();

                            if (beforeState.isPresent()) {
                                throw new UnsupportedOperationException(String.format("doInTransaction with transaction attribute %s does not yet support a return value other than Optional.absent() from the before method", aAttribute));
                            }

                            retrievePrimaryConnectionsInAuto(aResources);

                            currentTransaction = dbInterface.getConnectionStore();

                            aOperation.setTransaction(currentTransaction);

                            returnValue = aOperation.action();

                            return returnValue;

                        }
                        catch (RuntimeException ex) {
                            oLog.error("Error occurred performing a \"read\" operation in a transaction", ex);
                            throw ex;
                        }
                        catch (Error ex) {
                            oLog.error("Error occurred performing a \"read\" operation in a transaction", ex);
                            throw ex;
                        }
                        catch(DatabaseException ex) {
                            oLog.error("Error occurred performing a \"read\" operation in a transaction", ex);
                            retryContext.reportException(ex);
                        }
                        finally {
                            returnPrimaryConnectionsFromAuto();
                        }

                    }
                    finally {
                        aOperation.after();
                    }
                }while(getRetryPolicy(retryContext.getDbForLastException()).tryAgainOrFail(retryContext, dbInterface.getThread(), currentTransaction, lastTransaction));

                throw new IllegalStateException("tryAgainOrFail returned false?");

            }

            catch (TransactionFailure ex) {
                throw new DatabaseException(ex.getCause(),"Database transaction failed");
            }
        }

        else {
            // Any attribute other than the two above, NEW included, is rejected before anything is
            // touched.
            throw new UnsupportedOperationException(String.format("readInTransaction does not yet support transaction attribute %s", aAttribute));
        }
    }

    /**
     * Same pattern as the helpers below: ask the current transaction for a successor and install
     * it only when one is returned; null leaves the current transaction in place.
     */
    private void retrievePrimaryConnectionsInAuto(ResourceSet aResources) throws DatabaseException {
        Transaction txn = dbInterface.getConnectionStore();
        Transaction newTxn = txn.getPrimaryConnectionsInAuto(aResources.getResources());
        if(newTxn != null) {
            dbInterface.swapInNewTransaction(newTxn);
        }
    }

    private void retrievePrimaryConnections(ResourceSet aResources, boolean aIsCritical) throws DatabaseException {
        Transaction txn = dbInterface.getConnectionStore();
        Transaction newTxn = txn.getPrimaryConnections(aResources.getResources(), aIsCritical);
        if(newTxn != null) {
            dbInterface.swapInNewTransaction(newTxn);
        }
    }

    
    private void returnPrimaryConnections() {
        Transaction newTxn = dbInterface.getConnectionStore().returnPrimaryConnections();
        if(newTxn != null) {
            dbInterface.swapInNewTransaction(newTxn);
        }
    }

    private void returnPrimaryConnectionsFromAuto() {

        Transaction newTxn = dbInterface.getConnectionStore().returnPrimaryConnectionsFromAuto();
        if(newTxn != null) {
            dbInterface.swapInNewTransaction(newTxn);
        }
    }
    
    /**
     * Executes the supplied TransactionActionAdapter instance
     * @param <T> The return type of the operation
     * @param aAttribute A transaction attribute value defining handling of the transaction (options are new, new_or_join, auto_or_join)
     * @param aOperation The TransactionActionAdapter that will be executed inside a transaction.
     * @param aResources The set of resources that determine which SQL statements can be executed inside the block.
     * @throws DatabaseException if an error occurs, such as an SQLException on commit()
     * @return T An instance of the generic type.
     */
    public <T> T doInTransaction(TransactionAttribute aAttribute, TransactionActionAdapter<T> aOperation, ResourceSet aResources) throws DatabaseException {
        // operationId serves only to tag the debug lines of this call.
        String operationId = aOperation.toString();

        if(aAttribute == TransactionAttribute.NEW) {
            oLog.debug(operationId + ": operation performed in NEW transaction");
            try {
                RetryContext retryContext = new RetryContext();
                Transaction currentTransaction = null;
                Transaction lastTransaction = null;

            
                // Counts attempts for the log lines only; the first pass logs iteration 1.
                int iteration = 0;
                T returnValue = null;
                // Leaves only by returning or by throwing; a DatabaseException caught below loops
                // again when tryAgainOrFail returns true.
                while(true) {
                    iteration++;
                    try {
                    try {
                        oLog.debug(operationId + ": execute before operation, iteration: " + iteration);
                        lastTransaction = dbInterface.getConnectionStore();
                        Optional<T> beforeState = aOperation.before();
                        try {
                            // In NEW mode a present before result short-circuits: it is returned
                            // without starting a transaction, connecting or committing, and
                            // after() still runs.
                            if (beforeState.isPresent()) {
                                returnValue = beforeState.get();
                                return returnValue;
                            }
                            else {
                                oLog.debug(operationId + ": execute main action, iteration: " + iteration);
                                // The transaction must be started and its connections opened
                                // before setTransaction, so the action sees the new transaction
                                // rather than the one that was current on entry.
                                startTransactionInThreadConnectionStoreAndGetConnections(aResources, aAttribute);
            
                                aOperation.setTransaction(dbInterface.getConnectionStore());

                                currentTransaction = dbInterface.getConnectionStore();
                                returnValue = aOperation.action();

                                // Commits only after the action returns, passing the databases the
                                // operation reports; commit may install a successor transaction.
                                commit(aOperation.getCommittedDbsForUpdate());
                                oLog.debug(operationId + ": main action execution successful, iteration: " + iteration);
                            }

                            return returnValue;

            
                        }
                        catch(DatabaseException ex) {
                            // If rollback itself throws a DatabaseException, that exception
                            // propagates in place of ex.
                            oLog.debug(operationId + ": DatabaseException Exception forcing rollback, iteration: " + iteration, ex);
                            rollback();
                            throw ex;
                        }
                        catch(TransactionFailure ex) {
                            oLog.debug(operationId + ": TransactionFailure Exception forcing rollback, iteration: " + iteration, ex);
                            rollback();
                            // TransactionFailure is not caught by the DatabaseException retry
                            // handler below, so it is never retried and is wrapped at the outer
                            // catch instead.
                            throw ex;
                        }
                        catch(RuntimeException ex) {
                            oLog.debug(operationId + ": RuntimeException Exception forcing rollback, iteration: " + iteration, ex);
                            rollback();
                            throw ex;
                        }
                        catch (Error ex) {
                            oLog.debug(operationId + ": Error Exception forcing rollback, iteration: " + iteration, ex);
                            rollback();
                            throw ex;
                        }
            
                    } 
                    finally {
                        oLog.debug(operationId + ": execute after action if defined, iteration: " + iteration);
                        aOperation.after();
                    }
                    }
                    catch(DatabaseException ex) {
                        // By this point after() has already run, so every attempt gets its own
                        // before and after pair before the retry decision is made.
                        retryContext.reportException(ex);
                        if(!getRetryPolicy(retryContext.getDbForLastException()).tryAgainOrFail(retryContext, dbInterface.getThread(), currentTransaction, lastTransaction)) {
                            throw new IllegalStateException("tryAgainOrFail returned false?");
                        }
                    }
                }
            
            }
            catch (TransactionFailure ex) {
                throw new DatabaseException(ex.getCause(),"Database transaction failed");
            }
        }
        else if(aAttribute == TransactionAttribute.NEW_OR_JOIN) {
            oLog.debug(operationId + ": operation performed NEW_OR_JOIN transaction");
            try {
                RetryContext retryContext = new RetryContext();
                Transaction currentTransaction = null;
                Transaction lastTransaction = null;

            
                int iteration = 0;
                T returnValue = null;
                while(true) {
                    iteration++;
                    try {
                    try {
                        oLog.debug(operationId + ": execute before operation if defined, iteration: " + iteration);
            
                        lastTransaction = dbInterface.getConnectionStore();

                        Optional<T> beforeState = aOperation.before();

                        try {

                            if (beforeState.isPresent()) {
                                // Unlike NEW, a present before result is rejected; the exception
                                // passes through the RuntimeException catch, so rollback runs, and
                                // rollback acts only if a transaction is active.
                                throw new UnsupportedOperationException(String.format("doInTransaction with transaction attribute %s does not yet support a return value other than Optional.absent() from the before method", aAttribute));
                            }
                            else {
                                oLog.debug(operationId + ": execute main action, iteration: " + iteration);
            
                                // Passing NEW_OR_JOIN makes the start helper call startTransaction
                                // instead of startNewTransaction.
                                startTransactionInThreadConnectionStoreAndGetConnections(aResources, aAttribute);
                                
                                aOperation.setTransaction(dbInterface.getConnectionStore());

                                currentTransaction = dbInterface.getConnectionStore();

                                returnValue = aOperation.action();

                                commit(aOperation.getCommittedDbsForUpdate());
                                oLog.debug(operationId + ": main action execution successful, iteration: " + iteration);
                            }

                            return returnValue;

            
                        }
                        catch(DatabaseException ex) {
                            oLog.debug(operationId + ": DatabaseException Exception forcing rollback, iteration: " + iteration, ex);
                            rollback();
                            throw ex;
                        }
                        catch(TransactionFailure ex) {
                            oLog.debug(operationId + ": TransactionFailure Exception forcing rollback, iteration: " + iteration, ex);
                            rollback();
                            throw ex;
                        }
                        catch(RuntimeException ex) {
                            oLog.debug(operationId + ": RuntimeException Exception forcing rollback, iteration: " + iteration, ex);
                            rollback();
                            throw ex;
                        }
                        catch (Error ex) {
                            oLog.debug(operationId + ": Error Exception forcing rollback, iteration: " + iteration, ex);
                            rollback();
                            throw ex;
                        }

                    }
                    finally {
                        oLog.debug(operationId + ": execute after action if defined, iteration: " + iteration);
                        aOperation.after();
                    }
                    }
                    catch(DatabaseException ex) {
                        retryContext.reportException(ex);
                        if(!getRetryPolicy(retryContext.getDbForLastException()).tryAgainOrFail(retryContext, dbInterface.getThread(), currentTransaction, lastTransaction)) {
                            throw new IllegalStateException("tryAgainOrFail returned false?");
                        }
                    }
                }
            
            }
            catch (TransactionFailure ex) {
                throw new DatabaseException(ex.getCause(),"Database transaction failed");
            }
            
        }
        else if(aAttribute == TransactionAttribute.AUTO_OR_JOIN) {
            oLog.debug(operationId + ": operation performed in AUTO_OR_JOIN transaction");
            oLog.debug(operationId + ": perform ReadInTransaction");
            // Delegates to the read path with aIsCritical false, so no commit or rollback happens
            // in this mode.
            return readInTransaction(TransactionAttribute.AUTO_OR_JOIN, aOperation, aResources, false);
        }

        else  {
            throw new UnsupportedOperationException(String.format("doInTransaction does not yet support transaction attribute %s", aAttribute));
        }
    }

    /**
     * Acts only when the current transaction reports isInTransaction; the finally installs the
     * parent even when the rollback throws, and a RuntimeException is logged rather than rethrown.
     * The value returned by tcsRef.rollback() is not used here.
     */
    private void rollback() throws DatabaseException {
        Transaction tcsRef = dbInterface.getConnectionStore();
        if(tcsRef.isInTransaction()) {
            try {
                try {
                    tcsRef.rollback();
                }
                finally {
                    Transaction newTransaction = tcsRef.getParent();
                    if (newTransaction != null) {
                        dbInterface.swapInNewTransaction(newTransaction);
                    }

                }
            }
            catch(RuntimeException ise) {
                oLog.error("There was a problem rolling back a transaction", ise);
            }
        }
    }

    /**
     * Returns its argument unchanged; an InvalidStreamError raised during commit is reported as
     * BadInstanceDataException carrying the original message.
     */
    private Set<String> commit(Set<String> aCommittedDbs) throws DatabaseException {
        try {
            Transaction newTransaction = dbInterface.getConnectionStore().commit(aCommittedDbs);
            if(newTransaction != null) {
                dbInterface.swapInNewTransaction(newTransaction);
            }
            return aCommittedDbs;
        }
        catch(InvalidStreamError ex) {
            throw new BadInstanceDataException(ex, "problem saving a page: " + ex.getMessage());
        }
    }


    /**
     * After starting the transaction, opens a connection for each resource name in iteration
     * order; on the first DatabaseException it rolls back, installs any transaction the rollback
     * returns, logs a failed rollback at info level and rethrows the original exception.
     */
    private Transaction startTransactionInThreadConnectionStoreAndGetConnections(ResourceSet aDBNames, TransactionAttribute aTransactionAttribute) throws BadDatabaseDefinitionException, DatabaseException, JTAException {
        Transaction tcsRef = startTransactionInThreadConnectionStore(aDBNames, aTransactionAttribute);

        Iterator uniqueDBNamesIter = aDBNames.getResources().iterator();
        try {
            while (uniqueDBNamesIter.hasNext()) {
                String dbName = (String) uniqueDBNamesIter.next();
                if (oLog.isDebugEnabled()) {
                    oLog.debug("\tEnsuring we have connection to database " + dbName);
                }

                // Establish the connection
                tcsRef.getDataStoreConnection(dbName);
            }
            return tcsRef;
        }
        catch(DatabaseException ex) {
            try {
                Transaction newTransaction = tcsRef.rollback();
                if (newTransaction != null) {
                    dbInterface.swapInNewTransaction(newTransaction);
                }
            }
            catch(DatabaseException rollbackEx) {
                oLog.info(rollbackEx);
            }
            throw ex;
        }

    }


    /**
     * The boolean passed to the start call is true only when the resources map to two or more
     * distinct data source identities; e.g. databases A and B both on identity X give a set of
     * size 1 and false, while B on identity Y gives true. Zero or one resource gives false without
     * reading any configuration. A null start result keeps the current transaction, which is then
     * returned.
     */
    private Transaction startTransactionInThreadConnectionStore(ResourceSet aDBNames, TransactionAttribute aTransactionAttribute) throws BadDatabaseDefinitionException, DatabaseException, JTAException {
        Transaction tcsRef = dbInterface.getConnectionStore();

        if (aDBNames.getResources().size() > 1) {
            Set uniqueDataSourceIdentifiers = new HashSet();

            Iterator dbResourceIterator = aDBNames.getResources().iterator();
            while ( dbResourceIterator.hasNext() ) {
                String dbName = ( String ) dbResourceIterator.next();
                DataStoreConfiguration dbConfig = DatabaseImpl.getConnectionBroker().getDataStoreConfiguration(dbName);

                uniqueDataSourceIdentifiers.add(dbConfig.getDataSourceIdentity());
            }

            Transaction newTransaction = null;

            if(aTransactionAttribute == TransactionAttribute.NEW) {
                newTransaction = tcsRef.startNewTransaction(uniqueDataSourceIdentifiers.size() > 1);
            }
            else {
                newTransaction = tcsRef.startTransaction(uniqueDataSourceIdentifiers.size() > 1);
            }
            if(newTransaction == null) {
                return tcsRef;
            }
            dbInterface.swapInNewTransaction(newTransaction);
            return newTransaction;

        }
        else {

            Transaction newTransaction = null;
            if(aTransactionAttribute == TransactionAttribute.NEW) {
            newTransaction = tcsRef.startNewTransaction(false);
            }
            else {
                newTransaction = tcsRef.startTransaction(false);
            }
            if(newTransaction == null) {
                return tcsRef;
            }
            dbInterface.swapInNewTransaction(newTransaction);
            return newTransaction;
        }

    }

    /**
     * With no database name from the last exception the default RetryPolicy is used; otherwise the
     * limit comes from that database's configured maximum retry attempts.
     */
    private static RetryPolicy getRetryPolicy(String aDbName) throws DatabaseException {
        if(aDbName == null) {
            return new RetryPolicy();
        }
        return new RetryPolicy(DataProviderBridge.get().getConnectionManager(true,true,null).getDBConfig(aDbName).getMaxRetryAttempts(), aDbName);
    }

}
