package com.lanritec.belvarex.engine.database;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;
import com.lanritec.belvarex.pub.database.DatabaseException;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/** A store for all cached statements for one connection.  Cached statements are
 *  organized by returning a previously prepared statement given a SQL statement.
 */

final class ConnectionStatementStore
{
    public static final String COPYRIGHT =
        "Copyright (c) 2003  Acme Software";

    /** version of the file as known to the source repository */
    public static final String VERSION = ModuleVersion.register("$Id$");

    /** Log writing facility */
    private static final LogHelper oLog =
             new LogHelper(ConnectionStatementStore.ConnectionStatementStoreClass == null ? (ConnectionStatementStoreClass = classForName("com.lanritec.belvarex.engine.database.ConnectionStatementStore")) : ConnectionStatementStore.ConnectionStatementStoreClass);

    // Repository for the HashMap that will keep the prepared statements
    // indexed by their corresponding SQL expression 
    private final HashMap mStatementMap = new HashMap();
    
    // The connection used to create the statements in this hashmap
    private DatabaseConnection mDbConnection;
    
    // The name of the database represented
    private String mConnectionName;


    /** Creates a new statement store for a specific database connection 
     *
     */
    ConnectionStatementStore(String aDbName, DatabaseConnection aDbConnection) {
        mConnectionName = aDbName;
        mDbConnection = aDbConnection;
    }

    /** Returns a DatabasePreparedStatement object that already exists, or 
     *  prepares a new one if not yet present
     */

    DatabasePreparedStatement prepareStatement(
        String aSQL,
        String aClassName,
        String aSQLOperation,
        String aTableName,
        DatabaseConnection aConnection,
        DatabaseImpl aDb)
        throws DatabaseException, SQLException {
        StatementOperationStore operationStore = null;
        // The map is keyed only by the SQL text, so a cached statement is returned even if the
        // class name, operation, table, connection or database passed in differ from those it was
        // first prepared with.
        operationStore = (StatementOperationStore) mStatementMap.get(aSQL);
        
        if(operationStore == null) {
    	    // Preparation goes through the connection passed in, not the one this store was built
    	    // for; the new statement is cached under aSQL for later calls.
    	    DatabasePreparedStatement aPreparedStatement = aConnection.prepareStatement(aSQL, aClassName, aSQLOperation, aTableName, aDb);
    	    putPreparedStatement(aSQL, aPreparedStatement);
    	    return aPreparedStatement;
    	}
        return operationStore.getPreparedStatement();
    }

    /** Returns a DatabasePreparedStatement object that already exists.  If one
     *  is not present it will return null.
     */

    DatabasePreparedStatement getPreparedStatement(
        String aSQL,
        String aSQLOperation)
        throws DatabaseException, SQLException {
        StatementOperationStore operationStore =
            (StatementOperationStore) mStatementMap.get(aSQL);
        if(operationStore == null) {
        	return null;
        }
    	return operationStore.getPreparedStatement();
    }

    
    /**
     * Returns a StatementOperationStore given a sql statement
     * 
     * @param aSQL
     */
    StatementOperationStore getOperationStore(String aSQL) {
        return (StatementOperationStore) mStatementMap.get(aSQL);
    }

    /**
     * Adds a PreparedStatement to this store
     * 
     * @param aSQL
     * @param aStatement
     */
    void putPreparedStatement(
        String aSQL,
        DatabasePreparedStatement aStatement) {

        // The first statement stored for a given SQL text wins; a later put with the same text is
        // ignored and its statement is not cached here.
        if (!mStatementMap.containsKey(aSQL)) {
            mStatementMap.put(
                aSQL,
                new StatementOperationStore(aSQL, aStatement));
        }
    }

    /**
     * Returns the DatabaseConnection corresponding with the database this store was created to represent
     */
    DatabaseConnection getDbConnection() {
        return mDbConnection;
    }

    /**
     * Returns the name of the database this store represents
     */
    String getDbName() {
        return mConnectionName;
    }
    
    /** Flush all pending batch statements */
    void executeAllUpdates(DatabaseImpl aDB)
        throws DatabaseException, InvalidStreamError {
        // The map is keyed by SQL text, so the entry key read below is the SQL text, although it
        // is named and reported as the database.
        Iterator statementIter = mStatementMap.entrySet().iterator();
        while (statementIter.hasNext()) {
            Map.Entry statementEntry = (Map.Entry) statementIter.next();
            String db = (String)statementEntry.getKey();
            StatementOperationStore operationStore = (StatementOperationStore)statementEntry.getValue();
            DatabasePreparedStatement statement = operationStore.getPreparedStatement();

            try {
                statement.executeBatchUpdate(aDB);
            }
            catch (SQLException ex) {
                String msg = "There was a problem executing a batch on the database " + db;
                DatabaseException dbEx = ExceptionInformation.createExceptionDueToDBFailure(ex, 30, msg, db, null, null);
                oLog.error(msg, dbEx);
                throw dbEx;
            }
            // If a new statement was added while i was executing the
            //   statements then restart the prepared statementmap itarator
            if (operationStore.isModified()) {
                statementIter = mStatementMap.entrySet().iterator();
                // The flag is cleared after the restart so that the same store does not force
                // another restart on its next visit.
                operationStore.setModified(false);
            }            
        }
        
    }
    
    
    /** Close all prepared statements */
    void closeAllStatements() {
        
        Iterator statementIter = mStatementMap.entrySet().iterator();
        while (statementIter.hasNext()) {
            Map.Entry statementEntry = (Map.Entry) statementIter.next();
            String db = (String)statementEntry.getKey();
            StatementOperationStore operationStore = (StatementOperationStore)statementEntry.getValue();
            DatabasePreparedStatement statement = operationStore.getPreparedStatement();

            try {
                statement.close();
                operationStore.clearAllOperations();                
            }
            catch (SQLException ex) {
                String msg = "There closing statements for " + db;
                DatabaseException dbEx = ExceptionInformation.createExceptionDueToDBFailure(ex, 30, msg, db, null, null);
                oLog.error(msg, dbEx);
            }
        }
        
        mStatementMap.clear();
        
    }

    /** Clears all prepared statements */
    void clearAllStatements() {

        // Unlike closeAllStatements, this resets each operation store without closing its
        // statement.
        Iterator statementIter = mStatementMap.entrySet().iterator();
        while (statementIter.hasNext()) {
            Map.Entry statementEntry = (Map.Entry) statementIter.next();
            StatementOperationStore operationStore = (StatementOperationStore)statementEntry.getValue();
            operationStore.clearAllOperations();
        }
        
        mStatementMap.clear();
        
    }

    // Resolves a class by name, turning a missing class into a NoClassDefFoundError
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
    /**
     * Cache for this class object, filled lazily by the log field initializer through
     * classForName.
     */
    static Class ConnectionStatementStoreClass;

}
