package com.lanritec.belvarex.data.external.access;

import com.lanritec.belvarex.exec.external.basic.RulesetList;
import com.lanritec.belvarex.monitor.external.database.Reporter;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.context.PegaNode;
import com.lanritec.belvarex.priv.database.PegaDatabase;
import com.lanritec.belvarex.priv.database.RDBListSpecification;
import com.lanritec.belvarex.priv.database.RuleChooser;
import com.lanritec.belvarex.priv.database.RuleResolutionCandidates;
import com.lanritec.belvarex.priv.rulemgmt.schema.DDLWrapper;
import com.lanritec.belvarex.priv.sqlgeneration.ISQLSelectQuery;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.InvalidConfigurationException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.BadClassDefinitionException;
import com.lanritec.belvarex.pub.database.BadInputException;
import com.lanritec.belvarex.pub.database.BadInstanceDataException;
import com.lanritec.belvarex.pub.database.BadTableMappingException;
import com.lanritec.belvarex.pub.database.CacheException;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.ConfigurationException;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.DatabaseTable;
import com.lanritec.belvarex.pub.database.LockManager;
import com.lanritec.belvarex.pub.database.MultipleCircumstancePropertiesException;
import com.lanritec.belvarex.pub.database.NotSupportedException;
import com.lanritec.belvarex.pub.database.RuleResolutionInformation;
import com.lanritec.belvarex.pub.database.RulesetContext;
import com.lanritec.belvarex.pub.util.RuleSetSpecification;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.platform.schemageneration.ddl.IDDLExecutionWrapper;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;

/**
 * Engine interface object to access the database
 */
public interface EngineDatabase extends PegaDatabase
{
    /**
     * Registers this file's revision string with ModuleVersion when the interface is first
     * initialized, so the running module can report which source revision it carries.
     */
    public static final String VERSION = ModuleVersion.register("$Id: EngineDatabase.java 183948 2016-03-28 08:56:19Z AlexMorgan $");
    
    /**
     * SimpleDateFormat pattern with a literal T between date and time, milliseconds after a
     * literal dot, and a trailing zone; for example 20160328T085619.000 GMT.
     */
    public static final String sDateFormat = "yyyyMMdd'T'HHmmss'.'SSS z";

    /**
     * Setting name for whether declarative triggers may fire from inside other triggers.
     */
    public static final String SETTING_DECLARATIVES_NESTED_TRIGGERS_ENABLED = "declaratives/nestedTriggersEnabled";
    
    /**
     * Returns the database host name
     */
    String getHostName();

    /**
     * Returns the DateFormat used by the database
     * @return The DateFormat
     */
    DateFormat getDateFormat();

    /**
     * Returns the DateFormat used by the database for local timezone
     * @return The DateFormat
     */
    DateFormat getLocalTimeZoneDateFormat();

    /**
     * @return whether connection requires locking
     */
    boolean requireLocksForCommit();

    /**
     * Returns the Reporter associated with this database
     * @return the Reporter
     */
    Reporter getReporter();

    /**
     * Indicates whether an update operation is in progress
     * @return true if update in progress
     */
    boolean executingUpdate();

    /**
     * Method used when a database instance is being discarded
     */
    void diagnosticDestroy();

    /**
     * Clears caches in the database code
     */
    @Override
    void clearCache();

    /**
     * Returns the lock manager
     * @return The lock manager
     */
    @Override
    LockManager getLockManager();

    /**
     * Commit data
     * @exception CacheException
     * @exception ConfigurationException
     * @exception BadInstanceDataException
     */
    @Override
    void commit() throws CacheException, ConfigurationException, BadInstanceDataException, DatabaseException;

    /**
     * Commit data
     * @exception CacheException
     * @exception ConfigurationException
     * @exception BadInstanceDataException
     * @param locked
     */
    @Override
    void commit(boolean locked) throws CacheException, ConfigurationException, BadInstanceDataException, DatabaseException;

    /**
     * Clears caches in the database
     */
    void clearCachesInDatabase();

    /**
     * Rolls back the current transaction
     * @throws DatabaseException
     */
    @Override
    void rollback() throws DatabaseException;

    /**
     * Flush deferred operations
     * @param aReleaseLocks execute immediately (true) or wait until the transaction is ready to commit.
     * @exception DatabaseException
     */
    void flushDeferredOps( boolean aReleaseLocks ) throws DatabaseException;

    /**
     * Opens data instance
     * @param query specifications for the requested data instance
     *        (The <code>InsKey</code> field of <code>StringMap</code> object is mandatory)
     * @param lock data on open
     * @return ClipboardPage if data found, null otherwise
     * @exception BadInputException
     */
    @Override
    ClipboardPage open( StringMap query, boolean lock ) throws DatabaseException;

    /**
     * Create a lock and open it if necessary, so lock is in the <code>Lock</code> page group
     * @param aKeys request information (requires a pzInsKey)
     * @param aLock
     * @param aUnlockOnCommit
     * @param aCheckSecurity
     * @param aLockInfo
     * @throws DatabaseException
     */
    @Override
    ClipboardPage open( StringMap aKeys, boolean aLock, boolean aUnlockOnCommit,
                        boolean aCheckSecurity, StringMap aLockInfo ) throws DatabaseException;

    /**
     * Opens data instance
     * @param query specifications for the requested data instance
     *        (The <code>pzInsKey</code> field of the StringMap is not required for this method)
     * @param rs specifications of the rulesets to be applied to the lookup
     * @param lock the data on open
     * @return ClipboardPage if data found, null otherwise
     * @exception BadInputException
     */
    ClipboardPage open( StringMap query, RulesetList rs, String className, boolean lock ) throws DatabaseException;

    /**
     * Opens data instance if the supplied page is stale
     * @param aPage page identifying the requested data instance
     * @param aUnlockOnCommit data on open
     * @return ClipboardPage if data found, null otherwise
     * @exception BadInputException
     */
    @Override
    ClipboardPage openIfStale( ClipboardPage aPage, boolean aLock, boolean aUnlockOnCommit, boolean aCheckSecurity, StringMap aLockInfo ) throws DatabaseException;

    /**
     * Opens data instance
     * @param handle specifies the requested data instance
     * @param lock data on open
     * @return ClipboardPage if data found, null otherwise
     * @exception DatabaseException from the database
     */
    @Override
    ClipboardPage open( String handle, boolean lock ) throws DatabaseException;

    /**
     * Opens data instance
     * @param handle specifies the requested data instance
     * @param lock data on open
     * @param aUnlockOnCommit
     * @param aCheckSecurity
     * @param aLockInfo
     * @return ClipboardPage if data found, null otherwise
     * @exception DatabaseException from the database
     */
    @Override
    ClipboardPage open( String handle, boolean lock, boolean aUnlockOnCommit, boolean aCheckSecurity, StringMap aLockInfo ) throws DatabaseException;

    /**
     * Opens data instance
     * @param handle specifies the requested data instance
     * @param lock data on open
     * @return ClipboardPage if data found, null otherwise
     * @exception DatabaseException from the database
     */
    @Override
    ClipboardPage open( String handle, boolean lock, boolean aUnlockOnCommit, boolean aCheckSecurity, boolean aReturnHistory, StringMap aLockInfo) throws DatabaseException;

    /**
     * Opens data instance
     * @param aInstanceClass specifies the requested data instance
     * @param aInstanceName
     * @param aCheckSecurity data on open
     * @return ClipboardPage if data found, null otherwise
     * @exception DatabaseException from the database
     */
    @Override
    ClipboardPage open( String aInstanceClass, String aInstanceName, boolean aCheckSecurity ) throws DatabaseException;

    /**
     * Open history data instance
     * @param aClass
     * @param pyHistoryReferenceInsKey
     * @return ClipboardPage if data found, null otherwise
     */
    @Override
    ClipboardPage openHistory( String aClass, String pyHistoryReferenceInsKey );

    /**
     * Open Field Audit data instance
     * @param aClass
     * @param pyFieldAuditReferenceInsKey
     * @return ClipboardPage if data found, null otherwise
     */
    @Override
    ClipboardPage openFieldAuditInstances( String aClass, String pyFieldAuditReferenceInsKey );

    /**
     * Open Attachment data instance
     * @param aClass
     * @param pyAttachmentReferenceInsKey
     * @return ClipboardPage if data found, null otherwise
     */
    @Override
    ClipboardPage openAttachments( String aClass, String pyAttachmentReferenceInsKey );
    
    /**
     * Open Attachment data instance (if we know the ID rather than the ref)
     * @param aClass
     * @param pyAttachmentReferenceInsKey
     * @param aFileNames
     * @return ClipboardPage if data found, null otherwise
     */
    @Override
    ClipboardPage openAttachments( String aClass, String pyAttachmentReferenceInsKey, String aFileNames );

    /**
     * Download the Attachment Data
     * @param pyAttachmentReferenceInsKey
     * @param pyAttachmentsInsKey
     * @return ClipboardPage of attachment if found, null otherwise
     */
    @Override
    ClipboardPage downloadAttachment( String pyAttachmentReferenceInsKey, String pyAttachmentsInsKey );

    /**
     * Open Social Message data instance
     * @param aClass
     * @param pyClipboardReferenceInsKey
     * @return ClipboardPage if data found, null otherwise
     */
    @Override
    ClipboardPage openSocialMessages( String aClass, String pyClipboardReferenceInsKey );

    /**
     * Opens data instance, populating fields that default
     * @param query specifications mapping properties to requested values
     *        (The <code>InsKey</code> field of <code>StringMap</code> object is mandatory)
     * @param aCheckSecurity
     * @return ClipboardPage
     */
    @Override
    ClipboardPage openDefault( StringMap query, boolean aCheckSecurity ) throws DatabaseException;

    /**
     * Opens one instance for each circumstance value that the resolution information allows,
     * returning them as a map rather than as a single page.
     */
    @Override
    Map openForAllCircumstanceVals( StringMap map, RuleResolutionInformation ri ) throws DatabaseException;

    /**
     * Opens Relational Data Base instance
     * @param aObjectClass
     * @param aRequestType
     * @param aAccessMethod
     * @param aCheckSecurity
     * @exception BadInputException
     * @exception ConfigurationException
     */
    @Override
    ClipboardPage openRDB( String aObjectClass, String aRequestType, String aAccessMethod, boolean aCheckSecurity )
        throws DatabaseException;

    /**
     * Marks a page as being somewhere in this process after open and before save; normally defers save
     * until commit; when not, the page is saved locally
     * @param pg page to save
     * @exception BadInputException
     */
    @Override
    void saveDeferred( ClipboardPage pg, boolean aOnlyIfNew, boolean aCheckSecurity ) throws DatabaseException;
    
    /**
     * Marks a page as being somewhere in this process after open and before save; normally defers save
     * until commit; when not, the page is saved locally
     * @param pg page to save
     * @exception BadInputException
     */
    @Override
    void saveDeferred( ClipboardPage pg, boolean aOnlyIfNew, boolean aCheckSecurity, boolean aWithErrors ) throws DatabaseException;

    /**
     * Saves the supplied page into the external data source and/or enqueues updates if not already done
     * @param pg page to save
     * @exception BadInputException
     * @exception BadClassDefinitionException
     * @exception BadInstanceDataException
     */
    @Override
    void save( ClipboardPage pg, boolean aOnlyIfNew, boolean aCheckSecurity ) throws BadInputException, 
                    BadClassDefinitionException, BadInstanceDataException, BadTableMappingException, DatabaseException;
    
    /**
     * Saves the supplied page into the external data source and/or enqueues updates if not already done
     * @param pg page to save
     * @exception BadInputException
     * @exception BadClassDefinitionException
     * @exception BadInstanceDataException
     */
    @Override
    void save( ClipboardPage pg, boolean aOnlyIfNew, boolean aCheckSecurity, boolean aWithErrors ) throws BadInputException, 
                    BadClassDefinitionException, BadInstanceDataException, BadTableMappingException, DatabaseException;

    /**
     * Saves the supplied page into the external data source and/or enqueues updates if not already done
     * @param pg page to save
     * @exception BadInputException
     * @exception BadClassDefinitionException
     * @exception BadInstanceDataException
     */
    void save( ClipboardPage pg, boolean aOnlyIfNew, boolean aCheckSecurity, boolean aWithErrors, boolean aIgnoreSystemUpdatesCache ) throws BadInputException, 
                    BadClassDefinitionException, BadInstanceDataException, BadTableMappingException, DatabaseException;

    /**
     * Saves the supplied page into the external data source and/or enqueues updates if not already done
     * @param pg page to save
     * @exception BadInputException
     * @exception BadClassDefinitionException
     * @exception BadInstanceDataException
     */
    void save( ClipboardPage pg, boolean aOnlyIfNew, boolean aCheckSecurity, boolean aWithErrors, boolean aIgnoreSystemUpdatesCache,
             Boolean aSkipHistorySaving ) throws BadInputException, 
                    BadClassDefinitionException, BadInstanceDataException, BadTableMappingException, DatabaseException;
    
    /**
     * Saves relational database information 
     * @param aObjectClass
     * @param aRequestType
     * @param aAccessMethod
     * @param aCheckSecurity
     * @exception BadInputException
     */
    @Override
    void saveRDB( String aObjectClass, String aRequestType, String aAccessMethod, boolean aCheckSecurity ) throws DatabaseException;

    /**
     * Returns the transactional saver for this database connection
     * @return The transactional saver.  If no transactional saving is available, null is returned, callers
     * must check for null every time.
     */
    TransactionalSaver getTransactionalSaver();

    /**
     * Marks a page for deletion; when transaction completes, any pages so marked will
     * be deleted, as well.
     * @param pg page to delete
     * @exception ConfigurationException 
     */
    @Override
    void deleteDeferred( ClipboardPage pg, boolean aCheckSecurity ) throws BadClassDefinitionException, ConfigurationException, DatabaseException;

    /**
     * Delete a page from the database
     * @param pg the Page with the User Object Reference
     * @param aCheckSecurity should we allow TransientDBObject to be assembled
     * @return true if delete operation is success, false otherwise
     * @exception ConfigurationException 
     */
    @Override
    boolean delete( ClipboardPage pg, boolean aCheckSecurity ) throws BadClassDefinitionException, ConfigurationException, DatabaseException;

    /**
     * Delete a page from the database
     * @param pg the Page with the User Object Reference
     * @param aCheckSecurity boolean
     * @param aSkipHistorySaving
     * @return true if delete operation is success, false otherwise
     * @exception ConfigurationException 
     */
    @Override
    boolean delete( ClipboardPage pg, boolean aCheckSecurity, Boolean aSkipHistorySaving ) throws BadClassDefinitionException, ConfigurationException, DatabaseException;

    /**
     * Deletes relational data base instance
     * @param aObjectClass
     * @param aRequestType
     * @param aAccessMethod
     * @exception DatabaseException
     */
    @Override
    void deleteRDB( String aObjectClass, String aRequestType, String aAccessMethod, boolean aCheckSecurity ) throws DatabaseException;

    /**
     * Executes list request
     * @param pg
     * @param aCheckSecurity
     * @exception DatabaseException from database
     */
    @Override
    int list( ClipboardPage pg, boolean aCheckSecurity ) throws DatabaseException;

    /**
     * Executes relational database instances list request
     * @param pg - required for in-page arguments
     * @param aRequestType - may be null when using an <code>RDBListSpecification</code>
     * @param aAccessMethod - may be null when using an <code>RDBListSpecification</code>
     * @param aCheckSecurity - should list be frozen?
     * @exception DatabaseException from database
     */
    @Override
    int listRDB( ClipboardPage pg, String aRequestType, String aAccessMethod, boolean aCheckSecurity ) throws DatabaseException;

    /** 
     * Executes relational database instances list request
     * @param aSQL - type of query specification to be used to do the search
     * @param pg ClipboardPage
     *@exception DatabaseException from database
     */
    @Override
    public int executeRDB( String aSQL, ClipboardPage pg ) throws BadInputException, ConfigurationException, BadInstanceDataException, BadClassDefinitionException, DatabaseException;

    /** 
     * Execute a relational database instances list request
     * @param aSQL Type of query specification to be used to do the search
     * @param pg ClipboardPage to store the results
     * @param aRollbackOnError
     * @exception DatabaseException from database
     */
    int executeRDB( String aSQL, ClipboardPage pg, boolean aRollbackOnError ) throws BadInputException, ConfigurationException, BadInstanceDataException, BadClassDefinitionException, DatabaseException;
    
    /** 
     * Execute a relational database instances list request
     * @param aSQL Type of query specification to be used to do the search
     * @param pg ClipboardPage to store the results
     * @param aRollbackOnError
     * @param aDisableMT
     * @exception DatabaseException from database
     */
    int executeRDB( String aSQL, ClipboardPage pg, boolean aRollbackOnError, boolean aDisableMT ) throws DatabaseException;

    /**
     * Cancels all database operations (not yet generated SQL)
     * @exception BadInputException
     */
    void cancelDeferredOps() throws DatabaseException;

    /**
     * Cancels specific update action
     * @param pg page containing update
     * @exception BadInputException
     */
    @Override
    void cancelDeferredUpdate( ClipboardPage pg ) throws DatabaseException;

    /**
     * Gets ruleset context information for this portal
     * @return data element having ruleset context information
     * @exception DatabaseException
     */
    @Override
    RulesetContext getRulesetContext( ClipboardPage runtimeInfo ) throws DatabaseException;

    /**
     * Builds the ruleset context as getRulesetContext(runtimeInfo) does, but with the access-group
     * and application rulesets supplied directly by the caller.
     */
    @Override
    RulesetContext getRulesetContext( ClipboardPage runtimeInfo, String aRuleSetNameProperty, String aRuleSetVersionProperty ) throws DatabaseException;
    
    /**
     * Determine if rule type is a handle type. If so, return the handle for it, else, return it's Belvarex key
     * @param params
     * @throws DatabaseException
     */
    @Override
    String getHandle( StringMap params ) throws DatabaseException;

    /**
     * Get a database class definition for a normalized class name
     * @param className normalized pega class name
     * @return ClassDefinition or null if not found
     */
    @Override
    ClassDefinition getClassDef( String className );

    /**
     * Get the name of the database column for the specified property
     * @param aClassName
     * @param propertyName
     * @return database column associated with the property
     * @throws DatabaseException
     */
    @Override
    String getColumnForProperty(final String aClassName, final String propertyName ) throws DatabaseException;

    /**
     * Gets a copy of the property to column map for the specified class
     * @param className
     */
    @Override
    Map getPropertyToColumnMap(String className);

    /**
     * Gets concrete descendant classes
     * @param pClass - class we want to get descendants for
     * @return String array of class names in the current application
     */
    @Override
    String[] getConcreteDescendantsInCurrentApplication( String pClass ) throws InvalidConfigurationException;

    /**
     * Obtain the nearest definition associated with a class
     * @param className class to inspect
     * @return real class associated with className; null if none is found
     */
    @Override
    ClassDefinition getFirstRealPatternAncestor( String className );

    /**
     * Converts a page query (old style) to sql (new style)
     * @param pg
     * @exception BadClassDefinitionException
     * @exception BadInputException
     */
    @Override
    void convertListCriteria( ClipboardPage pg ) throws BadClassDefinitionException, BadInputException, DatabaseException;

    /**
     * Returns collection of classes in table
     * @param aTableName
     * @param aDBName
     * @return collection of class names
     */
    @Override
    Collection getClassesInTable( String aTableName, String aDBName ) throws DatabaseException;

    /**
     * Lists the classes stored in a table, narrowed by target, staging area and base class rather
     * than by a post filter.
     */
    @Override
    public Collection getClassesInTable( String aDBName, String aCatalog, String aSchema, String aTableName ) throws DatabaseException;

    /**
     * Execute index deploy request
     * @param aIndexName
     * @param aTableName
     * @param aProperties
     * @param aSQL
     */
    boolean executeDBAddIndex( String aIndexName, String aTableName, List aProperties, Appendable aSQL );

    /**
     * Execute index deploy request
     * @param aIndexName
     * @param aProperties
     * @param aSQL
     */
    boolean executeDBAddIndexColumns( String aIndexName, List aProperties, Appendable aSQL );

    /**
     * Schema synchronization for one class, with no synchronization stage given; the overload
     * below takes the stage explicitly.
     */
    Boolean executeExtract( String aTreePage, String aTreeProperty, int iSchemeCode, String sClassName, String pzValidateDefinition, String pzInspectDB );

    /**
     * Synchronize the selected class with the schema
     * @param aTreePage
     * @param aTreeProperty
     * @param iSchemeCode
     * @param sClassName
     * @param pzValidateDefinition
     * @param pzInspectDB
     * @param pzStageOfSynchronization can be one of "preSynchronization", "doSynchronization", or "postSynchronization"
     */
    Boolean executeExtract( String aTreePage, String aTreeProperty, int iSchemeCode, String sClassName, String pzValidateDefinition, String pzInspectDB, String pzStageOfSynchronization );

    /**
     * Executes the extraction command line
     * @param args - The arguments supplied on the command line
     */
    void executeCommandLineExtract( String[] args );

    /**
     * Execute schema DDL command request
     * @param pCommandList
     * @param aDBName
     * @param aUserName
     * @throws DatabaseException
     */
    boolean executeDBSchemaDDL( List<IDDLExecutionWrapper> pCommandList, String aDBName, String aUserName, String aPassword) throws DatabaseException;

    /**
     * Execute schema DDL command request
     * @param pCommandList
     * @param aDBName
     * @param aUserName
     * @exception BadInputException
     */
    boolean executeDBSchemaDDL( List<IDDLExecutionWrapper> pCommandList, String aDBName, String aUserName,
    		                    String aPassword, String aClassName, String aTableName ) throws DatabaseException;

    /**
     * Convert metadata to DDL
     * @param ddlCommands
     * @param aDBName
     * @param pDatabaseTable
     * @param aUserName
     * @param aPassword
     */
    void executeDBSchemaDDL( List<DDLWrapper> ddlCommands, String aDBName, DatabaseTable pDatabaseTable,
           String aUserName, String aPassword ) throws DatabaseException;

    /**
     * Builds an instance name for the page's values in terms of the given class definition.
     */
    @Override
    String getInstanceName( StringMap aKeys, ClassDefinition objClass );

    /**
     * Returns database information for this type of database
     * @param dbconn
     * @return IDBInfo
     * @exception DatabaseException
     */
    IDatabaseInformation getIDBInfo( String dbconn ) throws DatabaseException;

    /**
     * Gets the Database Schemas
     * @param pzDataBaseConnectionName
     * @throws DatabaseException
     */
    @Override
    List<String> getDBSchemas( String pzDataBaseConnectionName ) throws DatabaseException;

    /**
     * Obtain a list of database tables in the connection
     * @param databaseConnectionName Connection id we are interested in
     * @param catalogName 
     * @param schemaNameFilterText 
     * @param tableEntityTypes 
     * @return collection of tables
     * @exception DatabaseException
     */
    @Override
    Collection getDBTables( String databaseConnectionName, String catalogName, String schemaNameFilterText,
            String[] tableEntityTypes ) throws DatabaseException;

    /**
     * Gets the Columns for a Table
     * @param aDBName
     * @param aTableName
     * @throws DatabaseException
     */
    @Override
    SortedSet getColumnsForTable( String aDBName, String aTableName ) throws DatabaseException;

    /**
     * Connect to a database using this connection information
     * @param aURL
     * @param aDriver
     * @param aUser
     * @param aPassword
     * @param aSchema
     * @param aCatalog
     * @param coreAPI
     * @exception DatabaseException
     */
    @Override
    void testConnection( String aURL, String aDriver, String aUser, String aPassword, String aSchema,
                         String aCatalog, PegaAPI coreAPI ) throws DatabaseException;

    /**
     * Validates data instances
     */
    void validateInstances( boolean forceValidation );

    /**
     * Check if instances validation request has been placed
     */
    boolean areInstancesValidated();

    /**
     * Retrieve unique request identifier 
     * @param aPrefix ex PCORE
     * @param aOrganization ;ex- Rules
     * @param aSuffix ex- Data-Portal
     * @exception DatabaseException
     */
    @Override
    String getDataUniqueID( String aPrefix, String aOrganization, String aSuffix ) throws DatabaseException;

    /**
     * Assign a node an operational state
     * @param state
     * @throws DatabaseException
     */
    boolean setDataNodeState( PegaNode.RunState state ) throws DatabaseException;

    /**
     * Perform asynchronous pulse request operation on updates cache
     * @param aDeltaMinutes pageCount for updating into database
     * @exception DatabaseException
     */
    @Override
    void flushUpdatesCache( int aDeltaMinutes ) throws DatabaseException, BadInputException;

    /**
     * Perform synchronous pulse request operation on updates cache
     */
    @Override
    Hashtable performSystemPulse() throws DatabaseException, NotSupportedException;

    /**
     * Perform system index request
     */
    @Override
    Map performSystemIndex() throws DatabaseException, NotSupportedException;

    /**
     * adds changed pages to the tail entry of changes in cache
     * @param aClearType
     * @param pg
     * @param ownerNodeID
     * @param aOnThisNode
     * @param aOnAllSystems
     * @exception DatabaseException
     */
    @Override
    void addToUpdatesCache( String aClearType, ClipboardPage pg, String ownerNodeID, boolean aOnThisNode, boolean aOnAllSystems )
        throws DatabaseException;

    /**
     * Adds entry into the updates cache
     * @param aClearType
     * @param aObjClass
     * @param aInsKey
     * @param aParameters
     * @param aOnThisNode
     * @param aOnAllSystems
     * @exception DatabaseException
     */
    @Override
    void addToUpdatesCache( String aClearType, String aObjClass, String aInsKey, String aParameters, boolean aOnThisNode, boolean aOnAllSystems )
        throws DatabaseException;

    /**
     * adds changes from last PULSE to node cache
     * @param changes - changes returned from the server
     */
    @Override
    void processChangesFromPulse( List changes );
    
    /**
     * Remove any cache entries for instance 
     * @param className
     * @param aInsKey
     **/
    @Override
    @Deprecated
    void removeFromNodeCache ( String className, String aInsKey );  
    
    /**
     * Remove any cache entries for instance 
     * @param pageToRemove
     **/
    @Override
    void removeFromNodeCache ( ClipboardPage pageToRemove );  

    /**
     * Logs the class changes to a collection
     * @param addedClasses
     * @param deletedClasses
     */
    @Override
    @SuppressWarnings("rawtypes")
    void noteConfigChangesInClassMap( Collection addedClasses, Collection deletedClasses ) throws DatabaseException;

    /**
     * Returns the ruleset prerequisites for the given work id.
     */
    Collection getRuleSetPrerequisites( String aRuleSetName ) throws DatabaseException;

    /**
     * Maps each ruleset specification to the specifications it depends on, limited to the class,
     * ruleset name and version given.
     */
    Map<RuleSetSpecification, Collection<RuleSetSpecification>> getRuleSetPrerequisites( String className, String rulesetname, String rulesetversion ) throws DatabaseException;
    
    /**
     * Requestor thread that owns this database session.
     */
    IPRThread getThread();
    
    /**
     * Save used while the system is still starting, before the full save path can be used; it
     * takes no lock argument.
     */
    void bootstrapSave( ClipboardPage pg, boolean validate ) throws DatabaseException;
    
    /**
     * Commits the saves made through bootstrapSave.
     */
    void bootstrapCommit() throws CacheException, ConfigurationException, BadInstanceDataException, DatabaseException;
    
    /**
     * Retrieve RDB information from the database
     * @param type Property name for which to do the lookup
     * @return ClipboardProperty
     */
    ClipboardProperty getRDBProperty( final String type );       
    
    /**
     * Get all rules identified as Type and added to param Page
     * @param spec
     * @param ruleSets
     * @param aResults
     * @exception DatabaseException
     */
    Date listRuleResolutionForAllCircumstances( BasicListSpecification spec, RulesetList ruleSets, Map aResults ) throws DatabaseException;
    
    /**
     * Returns RDB information from the database
     * @param type Property name for which to do the lookup
     * @param aPage
     * @return ClipboardProperty
     */
    ClipboardProperty getRDBProperty( final String type, final ClipboardPage aPage );
    
    /**
     * List all versions for a rule
     * @param data contains <code>RuleResolutionSpecification</code> data
     * @return RuleResolutionCandidates
     */
    @Override
    RuleResolutionCandidates openAllVersionsWithStats( StringMap data ) throws DatabaseException;
    
    /**
     * List all versions for a rule
     * @param aClassName
     * @param aInstanceName The rules insKey we are looking for to match
     */
    @Override
    @SuppressWarnings("rawtypes")
    public Collection openAllVersions( String aClassName, String aInstanceName ) throws DatabaseException;
    
    /**
     * List all versions for a rule
     * @param aClassName
     * @param aInstanceName The rules insKey we are looking for to match
     * @param ruleSetList
     */
    @Override
    @SuppressWarnings("rawtypes")
    public Collection openAllVersions( String aClassName, String aInstanceName, List ruleSetList ) throws DatabaseException;
    
    /**
     * List all versions for a rule
     * @param aClassName
     * @param aInstanceName The rules insKey we are looking for to match
     * @param rsl
     */
    @SuppressWarnings("rawtypes")
    public Collection openAllVersions( String aClassName, String aInstanceName, RulesetList rsl ) throws DatabaseException;
    
    /**
     * List all versions for a rule
     * @param query 
     */
    @Override
    @SuppressWarnings("rawtypes")
    public Collection openAllVersions( StringMap query ) throws DatabaseException;
    
    /**
     * Builds a rule chooser for the given requestor, resolving rules as of the date given.
     */
    @Override
    RuleChooser getRuleChooser( Date aDate, PRThread aThread );
    
    /**
     * Builds a rule chooser from the resolution parameters in info rather than from a date.
     */
    @Override
    RuleChooser getRuleChooser( StringMap info, PRThread aThread );
    
    /**
     * Validates if any attr are trying to overwrite actual table keys
     * @param rule
     */
    @Override
    void validateRuleKeyProperties( ClipboardPage rule ) ;
   
    /**
     * True when deleting this rule would leave another rule with no default.
     */
    @Override
    boolean isRuleTheOnlyDefaultForAnotherRule( ClipboardPage rule ) ;
    
    /**
     * Walks the ancestors of a class definition that may not yet be saved.
     */
    @Override
    Iterator getAncestorsOfHypotheticalClass( ClipboardPage newDefinition ) ;
    
    /**
     * Checks whether a rule with the same key as this page is already stored.
     */
    @Override
    boolean doesRuleAlreadyExist( ClipboardPage rule ) ;
      
    /**
     * Retrieve the storage from thread
     */
    ThreadConnectionStore getConnectionStore();
    
    /**
     * Circumstance property for Rule Resolution
     * @param params
     * @exception MultipleCircumstancePropertiesException
     */
    @Override
    String getCircumstancePropertyForRuleFamily( StringMap params ) throws MultipleCircumstancePropertiesException ;

    /**
     * Circumstance Date Property for Rule Resolution
     * @param param
     * @exception MultipleCircumstancePropertiesException
     */
    @Override
    String getCircumstanceDatePropertyForRuleFamily( StringMap param ) throws MultipleCircumstancePropertiesException;
    
    /**
     * do a necessary setup like setting startpage, initializing execution context for RDB list
     * @param aSQL
     * @param startPage
     * @throws DatabaseException
     */
    @Override
    RDBListSpecification createRDBListSpec( String aSQL, ClipboardPage startPage ) throws DatabaseException;

    /**
     * Like the two-argument form; execCall marks a request that comes from an execute call.
     */
    RDBListSpecification createRDBListSpec( String aSQL, ClipboardPage parmPage, boolean execCall ) throws DatabaseException;

    /**
     * Opens a static content rule, resolved against the given rulesets and class.
     */
    ClipboardPage openStaticContentRule( StringMap params, RulesetList rs, String className ) throws DatabaseException;
    
    /**
     * Record name of activity that will be enqueued for peer nodes on next commit
     * @param aMessage
     */
    @Override
    void recordCustomAction( String aMessage );
    
    /**
     * Retrieve deferred operations tracker
     */
    DeferredOperations getDeferredOperationsForUpdate();
    
    /**
     * Raw view of the operations still queued for commit.
     */
    @Override
    @SuppressWarnings("rawtypes")
    Collection getDeferredOps();
    
    /**
     * getSerializedForm and restoreSerializedForm form a pair; only restore an object that
     * getSerializedForm produced.
     */
    Object getSerializedForm();
    
    /**
     * Restores session state from an object returned by getSerializedForm.
     */
    @SuppressWarnings("unused")
    void restoreSerializedForm( Object restore );
    
    /**
     * Logs information about certain types of activity.
     * @param anonymousRequest anonymous request
     * @param className
     * @param activityCode
     * @param detail
     */
    void recordActivity( boolean anonymousRequest, final String className, final String activityCode, final String detail );
    
    /**
     * Checks by instance key whether the instance is present, without opening it.
     */
    @Override
    boolean doesInstanceExist( String insKey ) throws DatabaseException;
    
    /**
     * Builds a key list string from the given parameters.
     */
    @Override
    String generateKeyList( StringMap params );
    
    /**
     * Returns the table for the given key within the given class.
     */
    @Override
    DatabaseTable getDBTable( String aDBName, String aTableName );
    
    /**
     * Returns the database handle for the instance that the parameters describe.
     */
    @Override
    String findHandle( StringMap params ) throws DatabaseException;
    
    /**
     * Like findHandle(params), but with an explicit key and two date parameters.
     */
    String findHandle( StringMap params, String aCircumstanceOverride, Date date, Date aDateOverride ) throws DatabaseException;
    
    /**
     * Opens an instance, reading only the named columns.
     */
    @Override
    ClipboardPage openSelectedColumns( StringMap params, String columns[] ) throws DatabaseException;
    
    /**
     * Retrieves the columns of an undefined table.
     * @param aDBName
     * @param aTableName
     * @param aSkipColumn
     * @param aUnused
     * @return SortedSet
     *@exception DatabaseException
     */
    @Override
    SortedSet getColumnsForUndefinedTable( String aDBName, String aTableName, String aSkipColumn, String aUnused )
        throws DatabaseException;
    
    /**
     * Checks if column type is supported
     * @param columnType
     */
    @Override
    boolean isColumnTypeSupported( final int columnType );
    
    /**
     * Retrieves the corresponding type from column type number
     * @param columnType SQL Type Descriptor
     * @return String representing Pega type.
     * @exception DatabaseException
     */
    @Override
    String getBestPegaTypeForColumnType( int columnType ) throws DatabaseException;
    
   /**
    * Validates connection for classes based on custom tables
    * @param aClassDef
   */ 
   @Override
   ClipboardPage validateClassConnection( ClipboardPage aClassDef );
   
    /**
     * Open the best version of a rule that has a specific value for a qualifier property
     * @param params RuleSet list
     * @param aCircumstanceVal class of the rule
     * @param aDateCircumstanceVal name of the rule (ex: PRPC:Embedded-ManageWorkAction_CoverFactContentFlow)
     * @param aStartDate qualifier property (ex: .ContentReference)
     * @param aEndDate qualifier property value (ex: PCRTG21:CoverFactContent)
     * @return section rule representation (ex: Data-Assign-Cover,Flow -> PRPC:Embedded-ManageWorkAction_CoverFactContentFlow)
     */
    @Override
    ClipboardPage findVersionWithQualifiers( StringMap params, String aCircumstanceVal, String aDateCircumstanceVal, String aStartDate, String aEndDate ) throws DatabaseException;
    
    /**
     * Sets the session's flag for "require locks for commit"
     */
    boolean setRequireLocksForCommit( boolean b );
    
    /**
     * Set the triggersEnabled flag, which enables triggers.
     * @param flag - whether or not to enable triggers
     * @return the previous value
     */
    boolean setTriggersEnabled( boolean flag );
    
    /**
     * Set the suppressFinishTransaction flag.
     * @param b - whether or not to supress Finish Transaction
     */
    void setSuppressFinishTransaction( boolean b );
    
    /**
     * Writes database indexes for the page
     * @param pyPage
     * @exception DatabaseException
     */
    @Override
    void writeIndexesForPage( ClipboardPage pyPage ) throws DatabaseException ;
       
    /**
     * Gets the highest ruleset version matching the spec and open it
     * @param aSpec
     */
    ClipboardPage getHighestRuleSetMatchingSpec( RuleSetSpecification aSpec ) throws DatabaseException;
    
    /**
     * does the class list resolve to a single database (regardless of the actual number of physical databases)?
     * @param aReturnAllClasses <code>true</code> if check of multiple databases is to be processed, <code>false</code> if SQLErrorException
     * is to be caught and logged.
     * @param aClassNames list of classes to check
     */
    @Override
    boolean doClassesBelongToSingleDb( boolean aReturnAllClasses, ArrayList aClassNames ) throws DatabaseException;

    /** 
     * Asserts that a transaction is complete
     * @throws DatabaseException if an uncommitted transaction is in progress.
     */
    @Override
    void assertTransactionComplete() throws DatabaseException;

    /**
     * returns the transaction name that is set
     */
    @Override
    String getCurrentTransactionName();

    /**
     * sets the transaction to be used for save/delete
     * @param tname
     */
    @Override
    void setCurrentTransaction( String tname );
    
    /**
     * Make sure that the correct results are contained in the list page based on how the data was loaded
     * @param pagelist - is the clipboard page that contains the results
     */
    @Override
    void resolveResultsOnListPage( ClipboardPage pagelist ) throws DatabaseException;

    /**
     * removes a queued deferred operation from the queue
     * @param pzInsKey
     */
    boolean cancelDeferredQueueItem( String pzInsKey ) throws DatabaseException;
    
    /**
     * Repackages message parameters into the newer parameter structure
     * @param aMessageClass
     * @param aProperty
     * @param aMessageName
     * @param aArgs
     * @return the package message params as a string
     */
    String packageNewStyleMessageParams( String aMessageClass, String aProperty, String aMessageName, Object[] aArgs );
    
    /**
     * obtains approximate difference between node clock and db server's clock in milliseconds.
     */
    long getApproximateNodeToDBTimeDelta();
    
    /**
     * Returns the current database server time
     */
    Date getCurrentDBTime() throws DatabaseException;

    /**
     * @param pNewRule
     */
    void clearInvalidSystemCaches( ClipboardPage pNewRule );
    
    /**
     * For an instance key, gets the database handle by following the chain of keys "up the tree"
     * until a handle can be found
     * @param params
     * @param aCheckSecurity
     */
    RuleCandidate getInsHandle( StringMap params, boolean aCheckSecurity ) throws DatabaseException;

    /**
     * Specific method for getting the length of a column. This will sometimes require conversion of the parameters
     * to the correct type (clipboardProperties to clipboardPages)
     * @param className Name from which this value is taken
     * @param propertyName to be obtained
     * @return Length of the property in the database
     */
    int getColumnLengthForProperty( String className, String propertyName ) throws DatabaseException;

    /**
     * Returns whether pre/post SQL text should be displayed
     */
    boolean getPrePostSQLVisibility();

    /**
     * Saves the page in its own transaction
     * @param pg page to save
     * @param validateSecurity validate security while saving
     * @param flushDeferredOps
     * @exception BadInputException
     */
    void saveInOwnTransaction( ClipboardPage pg, boolean validateSecurity, boolean flushDeferredOps ) throws DatabaseException;
    
    /**
     * Saves a Saveable and returns an implementation-specific result.
     */
    Object save( Saveable aSaveable ) throws DatabaseException;
    
    /**
     * Deletes rows of the class's table in the schema; pzColumns and pzValues pair up by position,
     * so both lists must be the same length.
     */
    int deleteDataFromTable( String aTableName, String aDbName, List<String> pzColumns, List<String> pzValues ) throws DatabaseException;
    
    /**
     * Obtains a list of tables for a given class
     * @param aColumnName
     * @param aDBName
     */
    List<String> getListofTables( String aColumnName, String aDBName ) throws DatabaseException;
    
    /**
     * Defers anything that would be seen as a class mapping change, so we can bulk up that work
     * but comparisons to the global class map view a stable view of reality
     */
    void startTrackingAndBlockingClassMappingChanges();
    
    /**
     * Performs work deferred in startTrackingAndBlockingClassMappingChanges
     */
    void applyClassMappingChangesAndMigrateClasses() throws DatabaseException;
    
    /**
     * Calls the aggregate usage stored procedure
     */
    void callAggregateUsageSP() throws DatabaseException;
    
    /**
     * Retrieves the schema name for a class
     * @param className
     */
    String lookupSchemaNameForClass( String className ) throws ConfigurationException, DatabaseException;

    /**
     * Executes a select query, storing the results in the page
     * @param selectQuery query to execute
     * @param pg ClipboardPage to store the results
     * @exception DatabaseException from database
     */
    @Override
    int executeRDB( ISQLSelectQuery selectQuery, ClipboardPage pg ) throws BadInputException, ConfigurationException, BadInstanceDataException, BadClassDefinitionException, DatabaseException;
    
    /**
     * Saves the class mapping and migrates the instances
     * @param pg
     */
    void saveClassMappingAndMigrateInstances( ClipboardPage pg ) throws DatabaseException, IllegalArgumentException;
    
    /**
     * Returns the tenant used when resolving static content
     */
    String getTenantForStaticContentResolution();
    
  /**
   * Is the agent service updated with new configuration changes
   */    
    boolean isAgentUpdated();

    
  /**
   * Sets whether the agent service should be updated with new configuration changes
   * @param updated
   */
    void setAgentUpdated( boolean updated );

    /**
  * Defragments/pack the table for a class
  */
    void defragmentTableForClass( String pClass ) throws DatabaseException;
    
    /**
     * Obtain the maximum number of records that we desire to go in a single transaction.
     * @param aDBName
     */
    int getBatchSize( String aDBName );
}
