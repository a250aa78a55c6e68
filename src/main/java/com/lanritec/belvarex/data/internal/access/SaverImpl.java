/*
 * Inserts batches of instance maps into a relational table inside a new transaction, and can
 * replace a table's rows under a named lock. saveAllOrNone checks its save options and, for the
 * shared option, clears the requestor's tenant for the call before delegating to save. save reads
 * the first instance's class to choose one prepared insert statement, then reuses that statement
 * for every instance in the iterator. replaceAll runs the caller's SQL through a list query and
 * then inserts the new instances on the same connection. In both paths saveInstance fills and
 * executes the shared statement for one row at a time, and DataStoreManager runs the work as a
 * transaction action.
 */
package com.lanritec.belvarex.data.internal.access;

import com.google.common.base.Optional;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.ClassSQL;
import com.lanritec.belvarex.data.external.access.ConnectionManager;
import com.lanritec.belvarex.data.external.access.DatabaseConnection;
import com.lanritec.belvarex.data.external.access.DatabasePreparedStatement;
import com.lanritec.belvarex.data.external.access.EngineDatabaseTable;
import com.lanritec.belvarex.data.external.access.InternalListSpecification;
import com.lanritec.belvarex.data.external.access.ListInformationAPI;
import com.lanritec.belvarex.data.external.access.TransactionalSaver;
import com.lanritec.belvarex.data.internal.DataProviderBridge;
import com.lanritec.belvarex.data.internal.clipboard.ClipboardPageFactoryImpl;
import com.lanritec.belvarex.data.internal.dictionary.ClassDefinitionImpl;
import com.lanritec.belvarex.data.internal.store.DataStoreConnection;
import com.lanritec.belvarex.data.internal.store.DataStoreManager;
import com.lanritec.belvarex.data.internal.store.DataStorePreparedStatement;
import com.lanritec.belvarex.data.internal.store.DataStoreTableKey;
import com.lanritec.belvarex.data.internal.store.DatabaseConnectionImpl;
import com.lanritec.belvarex.data.internal.store.DatabasePreparedStatementImpl;
import com.lanritec.belvarex.data.internal.store.ResourceSet;
import com.lanritec.belvarex.data.internal.store.TransactionActionAdapter;
import com.lanritec.belvarex.data.internal.store.TransactionAttribute;
import com.lanritec.belvarex.monitor.external.pal.IPAL;
import com.lanritec.belvarex.monitor.external.pal.PALCount;
import com.lanritec.belvarex.monitor.external.pal.PALDuration;
import com.lanritec.belvarex.monitor.external.pal.PALStatisticFinder;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.PegaDatabase;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.ConfigurationException;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.DatabaseTable;
import com.lanritec.belvarex.pub.database.RuleSaveNotSupportedException;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * A class to save data to a relational database.
 *
 */
class SaverImpl implements TransactionalSaver {

    /**
     * Registered with ModuleVersion once, when the class is loaded.
     */
    private static final String VERSION = ModuleVersion.register("$Id: SaverImpl.java 206913 2016-08-04 17:12:23Z devuser $");

    /**
     * Supplies the thread, the lock manager, the list query and the table lookups; the constructor
     * needs it to be non-null because it calls getThread on it.
     */
    private DatabaseImpl dbImpl = null;
    /**
     * Captured once in the constructor and never refreshed; it may be null, and the shared-save
     * check, the statistics and the lock-free paths all test for that.
     */
    private IPRThread mThread = null;

    private static final String ERROR_SETTING_TRANSACTION = "Error setting transaction saver connection back to auto commit";
    private static final String PX_OBJ_CLASS = "pxObjClass";
    /**
     * The two %s slots are filled with the names of oSaveInShared and oNotSaveInShared when both
     * are passed.
     */
    private static final String SAVE_OPTION_MSG = "Only one of the SaveOption members %s or %s can be used at once.";

    /**
     * One logger shared by all instances; the anonymous transaction actions and the inner packager
     * also use it.
     */
    static final LogHelper oLog = new LogHelper(SaverImpl.class);

    /**
     * The thread is read from aDBImpl here, so a later change to the database object's thread is
     * not seen by this saver.
     */
    public SaverImpl(final DatabaseImpl aDBImpl) {
        dbImpl = aDBImpl;
        mThread = dbImpl.getThread();
    }

    /**
     * @see com.lanritec.belvarex.data.external.access.TransactionalSaver#saveAllOrNone(java.util.Iterator, com.lanritec.belvarex.priv.database.PegaDatabase.PegaSaveOption[])
     */
    @Override
    public boolean saveAllOrNone(final Iterator<StringMap> instances, final PegaDatabase.PegaSaveOption... aSaveOptions)
            throws ConfigurationException, DatabaseException {
    	// requestor and currentTenant are set only when oSaveInShared is passed; the finally block
    	// below needs both to restore the tenant.
    	IPRRequestor requestor = null;
    	String currentTenant = null;
    	Boolean saveShared = false;

    	// The set is rebuilt on every call. Any option outside it fails the call before any
    	// instance is read from the iterator.
    	Set<PegaDatabase.PegaSaveOption> supportedOptions = new HashSet<PegaDatabase.PegaSaveOption>();    
        supportedOptions.add(PegaDatabase.PegaSaveOption.oNotOnlyIfNew);
        supportedOptions.add(PegaDatabase.PegaSaveOption.oNotCheckSecurity);
        supportedOptions.add(PegaDatabase.PegaSaveOption.oNotWithErrors);
        supportedOptions.add(PegaDatabase.PegaSaveOption.oSetPxSaveDateTime); //accepted but ignored
        supportedOptions.add(PegaDatabase.PegaSaveOption.oSaveInShared);
        supportedOptions.add(PegaDatabase.PegaSaveOption.oNotSaveInShared);

        // Absent means neither shared option has been seen yet. Present means one has already been
        // seen, so any second one is rejected, including the same option twice. For example,
        // oSaveInShared followed by oSaveInShared throws on the second element, and so does
        // oNotSaveInShared followed by oSaveInShared.
        Optional<Boolean> saveInSharedOptional = Optional.absent();
		String errorMessage = SAVE_OPTION_MSG;

		for(PegaDatabase.PegaSaveOption option: aSaveOptions) {
    		if (!supportedOptions.contains(option)) {
	    		throw new IllegalArgumentException("Unsupported PegaSaveOption is passed.");
	    	}
    		if (option.equals(PegaDatabase.PegaSaveOption.oNotSaveInShared)) {
		        if (saveInSharedOptional.isPresent()) {
		          throw new IllegalArgumentException(String.format(errorMessage, 
		            PegaDatabase.PegaSaveOption.oSaveInShared, PegaDatabase.PegaSaveOption.oNotSaveInShared));
		        }
		        // oNotSaveInShared only records that a choice was made; it leaves saveShared
		        // false, so the tenant is not touched.
		        saveInSharedOptional = Optional.of(false);
		    }

		    if (option.equals(PegaDatabase.PegaSaveOption.oSaveInShared)) {
		        if (saveInSharedOptional.isPresent()) {
		          throw new IllegalArgumentException(String.format(errorMessage, 
		            PegaDatabase.PegaSaveOption.oSaveInShared, PegaDatabase.PegaSaveOption.oNotSaveInShared));
		        }
		        saveInSharedOptional = Optional.of(true);

		        // saveShared, not the Optional, decides later whether the tenant is cleared and
		        // restored.
		        saveShared = true;

		        // The thread and its requestor must both exist, because the tenant name is read
		        // from and written to the requestor.
		        IPRThread thread = mThread;
		        if (thread == null) {
		          throw new IllegalArgumentException("Initial context is not set yet, so SaveOption " +
		                                             PegaDatabase.PegaSaveOption.oSaveInShared.toString() +
		                                             " cannot be used.");
		        }

		        requestor = thread.getRequestor();
		        if (requestor == null) {
		           throw new IllegalArgumentException("Requestor information not available, so SaveOption " +
		                                              PegaDatabase.PegaSaveOption.oSaveInShared.toString() +
		                                              " cannot be used.");
		        }
		        // Saved so the finally block can put back exactly this value, even when it is
		        // null.
		        currentTenant = requestor.getTenantName();
		    }
	    }

        // Clearing the tenant name makes the whole save below run with no tenant set on the
        // requestor.
        if (saveShared && requestor != null) {
            requestor.setTenantName(null);
        }
        Boolean result = false;
        // The finally block restores the tenant whether save returns or throws, so the requestor
        // never keeps the cleared tenant after this call.
        try {
        	result = save(instances);
        } finally {
        	if (saveShared && requestor != null) {
        		requestor.setTenantName(currentTenant);
        	}
        }
        return result;
    }

    /**
     * Returns true when the iterator is empty. Returns false when the first instance hits a
     * duplicate key, and in that case no row is inserted by this call. Otherwise it returns the
     * Boolean produced by the transaction action.
     */
    private boolean save(final Iterator<StringMap> instances) throws ConfigurationException, DatabaseException {

        // This return happens before any statistics are counted or any transaction is opened.
        if(!instances.hasNext()) {
            // nothing to save, just return now
            return true;
        }

        PALDuration timer = null;
        // Statistics are recorded only when a thread with a PAL exists. The counter goes up once
        // per call, not once per instance, and the recursive timer started here is stopped in the
        // finally block at the end.
        IPAL pal = (mThread == null) ? null : (IPAL)mThread.getPAL();
        if (pal != null) {
            PALStatisticFinder psf = PREngineProvider.getMon().getPALStatFinder();
            ((PALCount) pal.getStatVal(psf.getOtherIOCount())).increment();
            timer = (PALDuration) pal.getStatVal(psf.getOtherIOElapsed());
            timer.startRecursiveTiming();
        }

        // We need to obtain some information about this instance before attempting to save it because all
        // of the instances must be of the same "type". (One prepared insert statement is reused for all of
        // the instances, so its parameter list cannot vary from instance to instance).
        final StringMap firstInstance = instances.next();

        try {
        	
        	// Only the first instance's class is read. Every later instance is inserted with this
        	// class's SQL and column list, whatever its own pxObjClass says.
        	String className = firstInstance.getString(PX_OBJ_CLASS);
            // Any class that has the Rule- class as an ancestor is refused before a statement is
            // prepared or a transaction is begun.
            ClassDefinition classDef = (ClassDefinitionImpl)DataProviderBridge.get().getClass("Rule-");
            if (classDef.isAncestorOf(className)) {
            	// Use of custom sql for saving rules is not allowed. 
    			throw new RuleSaveNotSupportedException("Use of custom sql for saving rules is not allowed. Saving an instance of the class " +
        			    className + " failed");
            }
        	
        	// The class definition, the ClassSQL and the table are all looked up by the same
        	// className, so the insert statement, its column list and the target database agree
        	// with one another.
        	final ClassDefinition instanceClass = DataProviderBridge.get().getClassMap().getDef(className);

            // We want to save each instance's property in a uniform order. The way we achieve this is by using a ClassSQL to hold a
            // list of all of the properties on this class and subclass. Even though the instance we are now processing may not
            // have a value for each of these properties, we will use the same list as reference for all of the instances
            // we save.

            final ClassSQL classSQL = DataProviderBridge.get().getClassMap().getSQL(className, mThread); 
            // Lookups on this line and above can throw ConfigurationException, which the outer
            // catch wraps in a DatabaseException.
            final DatabaseTable dbTable = DataProviderBridge.get().getClassMap().getTableName(className, dbImpl);                
                
            // Resources can only be acquired once per transaction. 
            // Since we may need to acquire it for the database the user chose, that might have already been locked for
            // the thread for the general datastore, we establish our own temporary resource to lock
            String dbName = dbTable.getDBName();
            // The action runs inside the transaction that DataStoreManager opens below, and it
            // takes its connection from getTransaction() by dbName. The firstInstance it uses was
            // already taken from the iterator, and the action then drains the rest of it.
            TransactionActionAdapter<Boolean> retryOperation = new TransactionActionAdapter<Boolean>(){
                @Override
                public Boolean action() throws DatabaseException {
                    // create one insert statement for the instances
                    // set values using set method of given property and class
                    // execute
                    ConnectionManager connectionMgr = null;
                    DatabasePreparedStatement stmt = null;
                    DatabaseConnection connection = null;
                    Boolean saved;
                    try{
                        StringMap currentInstanceToSave =null;
                        try {
                            // The statement is prepared once with the class's insert SQL and is
                            // then reused for each row.
                            stmt = getTransaction().getConnection(dbName)
                                    .prepareStatement(classSQL.getInsertStatement(),
                                                      instanceClass.getName(),
                                                      DatabasePreparedStatementImpl.sSQLInsert,
                                                      classSQL.getTableName());
                                                      
                            try{
                                // Only a duplicate key on the first instance is treated as
                                // "already saved" and answered with false. Any other SQLException
                                // is rethrown to the catch below.
                                saveInstance( firstInstance, instanceClass, classSQL, stmt, dbTable);
                            } catch(SQLException sqlEx){
                                if (ExceptionInformation.isDuplicateKeyException(sqlEx)) {
                                    if (oLog.isDebugEnabled()) {
                                        oLog.debug("Skipping saveAllOrNone because the first instance is in the database: "+firstInstance, sqlEx);
                                    }
                                    // returns false because the first key was found to match an already inserted row
                                    return false;

                                } else {
                                    // rethrow
                                    throw sqlEx;
                                }
                            }
                            
                            // A failure on a later instance, including a duplicate key, is not
                            // treated this way; it reaches the catch below and becomes a
                            // DatabaseException.
                            while (instances.hasNext()) {
                                currentInstanceToSave = instances.next();
                                saveInstance( currentInstanceToSave, instanceClass, classSQL, stmt, dbTable);
                            }
                            
                            saved = true;
                        } catch(SQLException sqlEx) {
                            // A null stmt means preparing the statement failed, so there is no SQL
                            // or bind list to attach to the exception.
                            if (stmt == null) {
                                throw ExceptionInformation.createExceptionDueToDBFailure( sqlEx, 30, "", dbName, null, null);
                            }else{
                                String exMessage = "";
                                // currentInstanceToSave is still null when the failure came from
                                // the first instance, so the message stays empty. Otherwise the
                                // message names the pzInsKey of the row that failed.
                                if (currentInstanceToSave != null){
                                    exMessage = String.format("Unable to save instance with pzInsKey: %s", currentInstanceToSave.getString("pzInsKey"));    
                                }
                                throw ExceptionInformation.createExceptionDueToDBFailure( sqlEx, 30, exMessage, dbName, stmt.getPreparedStatementSQL(), stmt.getInserts());
                            }
                        }
                    } catch (DatabaseException dbEx){
                        // just set some database information on exception
                        dbEx.setDBName(dbTable.getDBName());
                        // The operation is added only when a statement exists; the database name
                        // is always set from the table.
                        if (stmt != null){
                            dbEx.setOperation(stmt.getSQLOperation());
                        }
                        throw dbEx;
                    }finally{
                        // A failure while closing the statement is only logged, so it never
                        // replaces the result or an exception that is already on its way out.
                        if (stmt != null){
                            try {
                                stmt.close();
                            } catch (SQLException e) {
                                oLog.error("Error when closing statement after saving instances ", e);
                            }
                        }
                    }
                    
                    return saved;
                }
            };
            // A NEW transaction is opened, with its own resource set holding only dbName, as the
            // comment above explains.
            return new DataStoreManager(dbImpl).doInTransaction(TransactionAttribute.NEW, retryOperation, new ResourceSet().add(dbName));
        }
        catch (ConfigurationException configException) {
            // The RuleSaveNotSupportedException above is not caught here; only
            // ConfigurationException is wrapped.
            throw new DatabaseException(configException, "Exception during transactional saver.");
        }
        finally {
            // The timer is stopped on every exit path, including exceptions, but only if it was
            // started.
            if (timer != null) {
                timer.stopTiming();
            }
        }
    }

    /**
     * Writes one row. Each call fills the shared statement again from the instance and executes it
     * right away; nothing is batched.
     */
    private void saveInstance( StringMap instance,
                               ClassDefinition instanceClass,
                               ClassSQL classSQL,
                               DatabasePreparedStatement saveStmt,
                               DatabaseTable dbTable) throws SQLException, DatabaseException {
        // Sets the save-time properties on the instance map itself before its values are bound, so
        // the caller's map is changed by this step.
        Saver.setPropertiesOnSave( instanceClass, instance, true, true, dbImpl);
        DataStoreTableKey tableKey = new DataStoreTableKey((EngineDatabaseTable)dbTable);
        // Values are bound in the order of the ClassSQL insert column list, so every instance
        // fills the same parameters no matter which properties it holds.
        PageDatabaseMapperImpl.getInstance().fillInSaveStatementWithoutStream(instance,
                                                                  classSQL.getInsertColumnList(), 
                                                                  saveStmt, 
                                                                  false,
                                                                  tableKey, 
                                                                  classSQL,
                                                                  mThread);
        // Runs the single insert. An SQLException here goes to the caller's catch, which decides
        // between a duplicate-key result and an error.
        saveStmt.executeUpdate();

    }

    /**
     * A result packager for replaceAll's list query. It does not build result pages; it only keeps
     * the statement so close() can release it, and it hands out the transaction's connection.
     */
    class TransactionalResultPackager implements InternalResultPackager {
        private final InternalListSpecification listSpec;
        /**
         * Set only by packageResults; it stays null if the query never reaches that point, and
         * close() then does nothing.
         */
        DatabasePreparedStatement mStmt;
        DatabaseConnection mConnection;
        
        public TransactionalResultPackager(InternalListSpecification aListSpec, DatabaseConnection aConnection) {
            listSpec = aListSpec;
            mConnection = aConnection;
        }
        
        @Override
        public void close() throws DatabaseException{
            if (mStmt != null){
                try {
                    mStmt.close();
                } catch (SQLException sqlEx){
                    throw ExceptionInformation.createExceptionDueToDBFailure( sqlEx, 30, "", mConnection.getDBName(), null, null);
                }
            }
        }
        
        public void packageDataStoreResults(DataStorePreparedStatement aStmt, ListInformationAPI.I aListInfo) throws DatabaseException{
            // Casts to the concrete statement class; a DataStorePreparedStatement of any other
            // type would fail here with a ClassCastException.
            packageResults((DatabasePreparedStatementImpl) aStmt, aListInfo);
        }
        /**
         * Only keeps the statement, so aListInfo is ignored and no rows are read.
         */
        public void packageResults(DatabasePreparedStatement aStmt, ListInformationAPI.I aListInfo) throws DatabaseException{
            this.mStmt = aStmt;
        }
        /**
         * Statistics and error reporting are deliberately left empty for this packager.
         */
        public void recordStats() throws DatabaseException{}
        public void reportError(Throwable aEx){}
        /**
         * Hands back the same connection object, cast to DatabaseConnection.
         */
        public DatabaseConnection getConnection() throws DatabaseException{
            return (DatabaseConnection) getDataStoreConnection();
        }
        
        /**
         * Both getters go through here, so the schema name is set from the list spec on each call
         * when the spec is an RDBListSpecificationImpl.
         */
        public DataStoreConnection getDataStoreConnection() throws DatabaseException{
            if (listSpec instanceof RDBListSpecificationImpl){
                // Keep the same behavior as other queries that are done on the connection
                ((DatabaseConnectionImpl)mConnection).setSchemaName(listSpec.getDBName());
            }
            return (DataStoreConnection) mConnection;
        }
        
        public DatabasePreparedStatement getStmt(){
            return mStmt;
        }
        
        /**
         * Always throws; callers must not use this packager with retry or rollback behaviour that
         * needs the current connection.
         */
        public DataStoreConnection getCurrentConnection(){
            // internal error - this isn't meant to be used for retry operations
            throw new IllegalStateException("TransactionalResultPackager cannot be use with rollback on exception.");
        }
        
    }

    /**
     * A mutable holder that lets the anonymous action report its result; a plain local boolean
     * could not be assigned from inside the anonymous class.
     */
    private static class BooleanHolder{
        private boolean value;
    }
    /**
     * @see com.lanritec.belvarex.data.external.access.TransactionalSaver#replaceAll(java.util.Iterator, java.lang.String, java.lang.String)
     */
    @Override
    public boolean replaceAll(final Iterator<StringMap> instances,final String aSQL,final String aLockInstanceName)
        throws DatabaseException{
        // Not final, because it may be replaced below by the database name of the list query.
        String dbName;
        final ClassDefinition instanceClass;
        final StringMap firstInstance;
        final DatabaseTable dbTable;
        final ClassSQL classSQL;
        final InternalListSpecification listSpec;
        {
            // prepare some class & table information for the first of the instances
            ClassDefinition aInstanceClass = null; 
            StringMap aFirstInstance = null; 
            DatabaseTable aDBTable = null;
            ClassSQL aClassSQL = null;
            String aDBName = null;
            try {
                // With an empty iterator, every value from the first instance stays null. Only the
                // list query then runs, and dbName comes from the list spec.
                if (instances.hasNext()) {
                    aFirstInstance = instances.next();
                    String className = aFirstInstance.getString(PX_OBJ_CLASS);
                    aDBTable = DataProviderBridge.get().getClassMap().getTableName(className, dbImpl);                
                    aClassSQL = DataProviderBridge.get().getClassMap().getSQL(className, mThread); 
                    aInstanceClass = DataProviderBridge.get().getClassMap().getDef(className);
                    aDBName = aDBTable.getDBName();
                }
            } catch (ConfigurationException configException) {
                throw new DatabaseException(configException, "Exception during transactional saver.");
            }
            
            // Copied into final locals so the transaction action below can capture them.
            instanceClass = aInstanceClass;
            firstInstance = aFirstInstance;
            dbTable = aDBTable;
            classSQL = aClassSQL;
            dbName = aDBName;
            
            // Build our own list object so that we can make sure we delete from the same database where the objects are in.
            ClipboardPage listPage = ClipboardPageFactoryImpl.acquire();
            listPage.putString(PX_OBJ_CLASS, "Code-Pega-List");
            // pyObjClass is set only when there is a first instance to supply a class.
            if (instanceClass != null){
                listPage.putString("pyObjClass", instanceClass.getName());
            }
            listSpec = new RDBListSpecificationImpl(aSQL, listPage, dbImpl);
            ClassDefinition listInstanceClass = listSpec.getInstanceClass();
            String listDbName = null;
            // The list's database comes from the table of the list spec's instance class when it
            // has one, and otherwise from the spec itself.
            if (listInstanceClass != null){
                DatabaseTable listDbTable = DataProviderBridge.get().getClassMap()
                    .getTableName(listInstanceClass.getName(), dbImpl);                
                listDbName = listDbTable.getDBName();
            } else {
                listDbName = listSpec.getDBName();
            }
            
            // For example, instances stored in database A with a list query on database B throw
            // here, before any lock is taken or any transaction is opened.
            if (dbName != null){
                if (!dbName.equals(listDbName)){
                    throw new IllegalStateException("TransactionalSaver.replaceAll cannot delete from one database and insert into another.");
                }
            } else {
                // use the one where we are deleting from
                dbName = listDbName;
            }
        }
        // result.value stays false unless the action finishes both the list query and every
        // insert.
        final BooleanHolder result = new BooleanHolder();
        final ClassDefinition instanceClassForRetry =instanceClass;
        final StringMap firstInstanceForRetry = firstInstance;
        final DatabaseTable dbTableForRetry = dbTable;
        final ClassSQL classSQLForRetry = classSQL;
        final String dbNameForRetry = dbName;
        // One action object carries gotLock and stmt from before() through action() to after().
        TransactionActionAdapter<Boolean> retryOperation = new TransactionActionAdapter<Boolean>(){
            boolean gotLock = false;
            DatabasePreparedStatement stmt = null;
            @Override
            public Optional<Boolean> before() throws DatabaseException {
                if (oLog.isDebugEnabled()) {
                    oLog.debug("acquiring lock " + aLockInstanceName);
                }
                // acquireLock counts as success only when it returns exactly 1; any other return
                // leaves gotLock false.
                gotLock = dbImpl.getLockManager().acquireLock(aLockInstanceName, 
                                                              false, 
                                                              new HashStringMap()) == 1;
                Optional<Boolean> beforeState =null;
                
                // Without the lock, before() returns a present false instead of absent.
                if (gotLock){
                    return Optional.absent();
                }else{    
                    return Optional.of(false);
                }
            }
            @Override
            public Boolean action() throws DatabaseException {
                Boolean saved;
                try {
                    // A second check, so nothing is run and nothing is inserted if the lock was
                    // not obtained.
                    if (!gotLock) {
                        return false;
                    }
                    try{
                        // delete all existing rows for this list
                        final InternalResultPackager resultPackager = new TransactionalResultPackager(listSpec, getTransaction().getConnection(dbNameForRetry));
                        try {
                            // Runs the caller's SQL through the list path; the packager is closed
                            // in the finally block so the query's statement is released even when
                            // list throws.
                            dbImpl.list(listSpec, resultPackager, false, false, dbNameForRetry);
                        } finally {
                            resultPackager.close();
                        }
                        // With no instances, only the list query runs and no insert statement is
                        // prepared.
                        if (firstInstanceForRetry != null) {
                            stmt = getTransaction().getConnection(dbNameForRetry)
                                   .prepareStatement( classSQLForRetry.getInsertStatement(), 
                                                      instanceClassForRetry.getName(),
                                                      DatabasePreparedStatementImpl.sSQLInsert,
                                                      classSQLForRetry.getTableName());                    
                            StringMap instance = firstInstanceForRetry;
                            // The first instance is inserted before the iterator is checked again.
                            // The loop stops when the iterator is empty or returns a null element.
                            do {
                                saveInstance( instance, instanceClassForRetry, classSQLForRetry, stmt, dbTableForRetry);
                            } while(instances.hasNext() && (instance = instances.next()) != null);
                        }
                        // Set only after every insert has succeeded.
                        result.value = true;
                        saved = true;
                    } catch (SQLException sqlEx){
                        if (stmt == null) {
                            throw ExceptionInformation.createExceptionDueToDBFailure( sqlEx, 30, 
                                                                                      "", dbNameForRetry, null, null);
                        } else {
                            throw ExceptionInformation.createExceptionDueToDBFailure( sqlEx, 30, 
                                                                                      "", dbNameForRetry,
                                                                                      stmt.getPreparedStatementSQL(), 
                                                                                      stmt.getInserts());
                        }
                    }
                } catch (DatabaseException dbEx) {
                    oLog.error("Encountered problem replacing instances in the database", dbEx);
                    // The database name and the operation are added only when the transaction
                    // still gives a connection for this database; either way the exception is
                    // rethrown.
                    if (getTransaction().getConnection(dbNameForRetry) != null) {
                        // just set some database information on exception
                        dbEx.setDBName(dbNameForRetry);
                        if (stmt != null){
                            dbEx.setOperation(stmt.getSQLOperation());
                        }
                    }
                    throw dbEx;
                }finally{
                    // A failure while closing the statement is only logged, so it cannot hide the
                    // result or an earlier exception.
                    if (stmt != null){
                        try {
                            stmt.close();
                        } catch (SQLException e) {
                            oLog.error("Error when closing statement after saving instances ", e);
                        }
                    }
                }
                
                return saved;
            }
            @Override
            public void after() throws DatabaseException {
                // The lock is released only if before() obtained it, so a failed acquisition never
                // leads to an unlock.
                if(gotLock) {
                    dbImpl.getLockManager().unlock(aLockInstanceName, false);
                    if (oLog.isDebugEnabled()) {
                        oLog.debug("released lock " + aLockInstanceName);
                    }
                }
            };
        };
        // The Boolean returned by doInTransaction is ignored; the result is read from the holder,
        // which only action() sets.
        new DataStoreManager(dbImpl).doInTransaction(TransactionAttribute.NEW, retryOperation, new ResourceSet().add(dbNameForRetry));
        return result.value;
    }

}
