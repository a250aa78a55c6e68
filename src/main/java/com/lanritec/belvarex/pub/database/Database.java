package com.lanritec.belvarex.pub.database;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.database.schema.SchemaAdministrator;
import com.lanritec.belvarex.priv.sqlgeneration.ISQLSelectQuery;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.InvalidConfigurationException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;

/**
 * This is the public interface to the database.  It describes
 * the operations that can be performed on the database.
 *
 */
public interface Database
{
  String VERSION = ModuleVersion.register("$Id: Database.java 200581 2016-06-27 09:56:36Z DeveloperOne $");
  String COPYRIGHT = "Copyright (c) 2003  Example Corp.";



  /**
   * This normally commits all changes done since the last commit.
   * If no changes have been done since the last commit, database code
   * may or may not issue a commit to the database depending on
   * the driver being used.
   */
  void commit() throws DatabaseException;

  /**
   * If argument is false, this doesn't bother to issue a commit if
   * there have been no changes since the last commit.
   * If it is true, this commits all changes done since the last commit.
   * If no changes have been done since the last commit, database driver
   * code may or may not issue anything to the database depending on
   * the driver being used.
   */
  void commit(boolean ifAnyCodeSinceLastCommit) throws DatabaseException;

  /**
   * This rolls back all changes done since the last commit.
   */
  void rollback() throws DatabaseException;

  /**
   * Counts the number of DB Resources in the thread local map.
   * @return true if map is empty, false otherwise
   */
  @Deprecated
  boolean assertThreadLocalConnectionsClear();

  /**
   * This opens (i.e. fetches) a node to/from the database and using the
   * information known about that node in its invocationFactsMap.
   * It returns a ClipboardPage containing the new node.
   * @param aInvocationFactsMap values known about this node as keys in this Map
   * @param aLockFlagIn use true to lock the node.
   * @return the fetched node.
   */
  ClipboardPage open(StringMap aInvocationFactsMap,
                     boolean aLockFlagIn) throws DatabaseException;

  /**
   * This opens (i.e. fetches) a node to/from the database and using the
   * information known about that node in its invocationFactsMap.
   * It returns a ClipboardPage containing the new node.
   * @param aInvocationFactsMap values known about this node as keys in this Map
   * @param aLockFlagIn use true to lock the node.
   * @param aUseRulesets if true, searches relevant rulesets for instance if necessary
   * @param aAllowCopy flag to prevent copying node into current application's rulesets
   * @return the fetched node.
   */
  ClipboardPage open(StringMap aInvocationFactsMap,
                     boolean aLockFlagIn,
                     boolean aUseRulesets,
                     boolean aAllowCopy,StringMap propertiesMap) 
    throws DatabaseException;

  /**
   * Reloads aRef from the database only when the stored copy is newer than the page passed in;
   * otherwise the page already held by the caller stays current.
   */
  ClipboardPage openIfStale(ClipboardPage aRef,
                            boolean            aLockFlag,
                            boolean            aUseRulesets,
                            boolean            aAllowCopy,
                            StringMap          aInvocationFactsMap) 
    throws DatabaseException;

  /**
   * Same as the shorter openIfStale, with three extra flags. aReturnFalseIfNotStale and
   * aRuleAssemblyAsDataInstance change how a fresh page is reported and how rule assembly data is
   * treated, so callers must pass them consistently for the same kind of rule.
   */
  ClipboardPage openIfStale(ClipboardPage aRef,
                            boolean            aLockFlag,
                            boolean            aUseRulesets,
                            boolean            aAllowCopy,
                            StringMap          aInvocationFactsMap,
                            boolean            isFromDBLoadAction,
                            boolean            aReturnFalseIfNotStale,
                            boolean            aRuleAssemblyAsDataInstance) 
    throws DatabaseException;


  /**
   * This opens (i.e. fetches) a node to/from the database and using the
   * information known about that node in its invocationFactsMap.
   * It returns a ClipboardPage containing the new node.
   * If the instance is not found, then the default instance is returned.
   * @param aInvocationFactsMap values known about this node as keys in this Map
   * @param aLockFlagIn use true to lock the node.
   * @return the fetched node.
   */
  ClipboardPage openDefault(StringMap aInvocationFactsMap,
                            boolean aLockFlagIn) throws DatabaseException;

  /**
   * Loads all circumstance variations of the rule that are referenced by a
   * ClipboardPage's factory mapKey into a Map.
   */
  @Deprecated
  Map openForAllCircumstanceVals(StringMap andWriteToMap, RuleResolutionInformation result)
    throws DatabaseException;


  /***
   * Opens a node from database, given a key.
   * @param aKeyIn      the key with which to interact with the database and the cache.
   * @param aLockFlagIn true will get StateIndicator.USERLOCKED onto the Node.  Session expiration etc will unlock it.
   */
  ClipboardPage open(String aKeyIn, boolean aLockFlagIn) throws DatabaseException;

  /***
   * Opens a node from database, given a key. Returns null if instance is deleted.
   * @param aKeyIn          the key with which to interact with the database and the cache.
   * @param aLockFlagIn     true will get StateIndicator.USERLOCKED onto the Node.  Session expiration etc will unlock it.
   */
  ClipboardPage open(String aKeyIn, boolean aLockFlagIn, boolean aAssemblyFlagIn, 
      boolean aUseRulesets, StringMap filterMap) throws DatabaseException;

  /**
   * Like the five-argument open, but returnHistory also asks for history content of the instance.
   * The filter map is applied the same way in both.
   */
  ClipboardPage open(String aKeyIn, boolean aLockFlagIn, boolean aAssemblyFlagIn, 
      boolean aUseRulesets, boolean returnHistory, StringMap filterMap) throws DatabaseException;

  /**
   * This opens a history tree and all of its children.
   */
  ClipboardPage openHistory(String aClass, String aInstancePRKeyIn);

  /**
   * This opens all Field Audit instances for the given pr key
   */
  ClipboardPage openFieldAuditInstances(String aClass, String aInstancePRKeyIn);

  /**
   * This opens an Attachments tree and all of its children.
   */
  ClipboardPage openAttachments(String aClass, String aInstancePRKeyIn);

  /**
   * This opens an Attachments tree and all of its children for list of pxFileNames
   */
  ClipboardPage openAttachments(String aClass, String aInstancePRKeyIn,
                                String aFileNamesIn);

  /**
   * This downloads an Attachment instance class 
   */
  ClipboardPage downloadAttachment(String aClass, String aInstancePRKeyIn);

  /**
   * This opens a Socialmessages tree and all of its children.
   */
  ClipboardPage openSocialMessages(String aClass, String aInstancePRKeyIn);


  /**
   * This opens an RDB property tree and all of its children.
   */
  ClipboardPage openRDB(String aClass, String aInstancePRKeyIn, String aProperty,
                        boolean aNeedToLockClipboardOfNodeToBeInsertedInto) 
    throws DatabaseException;

  /**
   * As for the other save method except with a default save type.
   * Some database implementations allow and some demand changes to
   * be cached in memory instead of being written to the database
   * immediately.  For most, there is no difference between saveDeferred
   * and save.
   */
  void saveDeferred(ClipboardPage  aPageIn,
                    boolean        aUpdateSearch,
                    boolean        aValidateAndSet)
    throws com.lanritec.belvarex.pub.database.DatabaseException;


  /**
   * This writes the menu root and anything under it.  The menu root is
   * passed in as the the node param of the first call
   * to this method for a menu.  It's subnodes are passed in
   * when this method is called recursively for such.
   *
   * Some database implementations allow and some demand changes to
   * be cached in memory instead of being written to the database
   * immediately.  For most, there is no difference between saveDeferred
   * and save.
   */
  void saveDeferred(ClipboardPage  aPageIn,
                    boolean        aUpdateSearch,
                    boolean        aValidateAndSet,
                    boolean        aCopyExecutebleObjects)
    throws com.lanritec.belvarex.pub.database.DatabaseException;


  /**
   * This writes the menu root and anything under it.  The menu root is
   * passed in as the the node param of the first call
   * to this method for a menu.  It's subnodes are passed in
   * when this method is called recursively for such.
   */
  void save(ClipboardPage  aPageIn,
            boolean        aUpdateSearch,
            boolean        aValidateAndSet) 
    throws com.lanritec.belvarex.pub.database.DatabaseException;

  /**
   * This writes the menu root and anything under it.  The menu root is
   * passed in as the the node param of the first call
   * to this method for a menu.  It's subnodes are passed in
   * when this method is called recursively for such.
   */
  void save(ClipboardPage  aPageIn,
            boolean        aUpdateSearch,
            boolean        aValidateAndSet,
            boolean        aCopyExecutebleObjects)
    throws com.lanritec.belvarex.pub.database.DatabaseException;

  /**
   * This writes the menu root and anything under it.  The menu root is
   * passed in as the the node param of the first call
   * to this method for a menu.  It's subnodes are passed in
   * when this method is called recursively for such.
   */
  void saveRDB(String aClass, String aInstancePRKeyIn, String property,
               boolean aAcquireClipboardLock)
    throws com.lanritec.belvarex.pub.database.DatabaseException;

  /**
   * Deletes node from DB and node cache.
   *
   * Some database implementations allow and some demand changes to
   * be cached in memory instead of being written to the database
   * immediately.  For most, there is no difference between delete
   * and deleteDeferred.
   */
  void deleteDeferred(String aPRKeyIn, boolean updateDerivedSearchValueIndex,
                      boolean aAcquireClipboardLock,                       
                      boolean aRollbackImmediately, StringMap aDeleteKeyFacts)
    throws com.lanritec.belvarex.pub.database.DatabaseException;

  /**
   * Page-based form of deleteDeferred. The key and class come from the page itself, so the page
   * must already hold a valid key before this is called.
   */
  void deleteDeferred(ClipboardPage  anInstance,
                      boolean        updateDerivedSearchValueIndex)
    throws com.lanritec.belvarex.pub.database.DatabaseException;

  /**
   * Deletes node from DB and node cache.
   */
  boolean delete(String aPRKeyIn, boolean updateDerivedSearchValueIndex, 
                 boolean aAcquireClipboardLock, 
                 boolean aRollbackImmediately, StringMap aDeleteKeyFacts)
    throws com.lanritec.belvarex.pub.database.DatabaseException;

  /**
   * Page-based form of delete. The boolean result reports the outcome of the delete, unlike
   * deleteDeferred, which returns nothing because the write may be held in memory.
   */
  boolean delete(ClipboardPage  anInstance,
                 boolean        updateDerivedSearchValueIndex)
    throws com.lanritec.belvarex.pub.database.DatabaseException;

  /**
   * Deletes node from DB and node cache.
   */
  void deleteRDB(String aClass, String aInstancePRKeyIn,String property,
                 boolean aNeedToLockClipboardOfNodeToBeRemoved)
    throws com.lanritec.belvarex.pub.database.DatabaseException;

  /**
   * Method will fill a clipboard page.
   * 
   *   The map key in the that clipboard page is used to identify
   *   the list of parameters that are to be passed into the where
   *   clause in the list sql.
   *
   */
  int list(ClipboardPage resultsPage,
           boolean updateDerivedSearchValueIndex)
    throws DatabaseException;

  /**
   * Method will fill a clipboard page.
   * The map key in the that clipboard page is used to identify
   * the list of parameters that are to be passed into the where
   * clause int the list sql.
   * If dbName is not null, only that database will be queried.
   */
  int listRDB(ClipboardPage   aResultsPage,
              String aClass,
              String aDatabaseNameIn,
              boolean        resetClipboardToUnlockedState)
    throws DatabaseException;

  /**
   * Method will execute a select from a given rdb.
   * The SQL is passed in but the parameters are retriieved 
   * from the clipboard page.
   * Returns: the number of rows retrieved.-1 on error.
   * The results will be put in the list in the specified propertyName in the page.
   */
  int executeRDB(String aSQL, ClipboardPage aResultsPage) 
    throws com.lanritec.belvarex.pub.database.DatabaseException;

  /**
   * Undoes the changes (deliberately not committed yet) made inside the ClipboardPageInternal's dataClipboardContext
   */
  void cancelDeferredUpdate(ClipboardPage aPage) throws DatabaseException;

  /**
   * returns the application context for the given node
   */
  RulesetContext getRulesetContext(ClipboardPage aJustReadPageIn) 
    throws DatabaseException;

  /**
   * returns the application context for the given application name and ruleset name
   */
  RulesetContext getRulesetContext(ClipboardPage aJustReadPageIn,
                                   String aApplicationName,
                                   String aRulesetName) throws DatabaseException;

  /**
   * This gets the Lockmanager that manages locks on all the things for this 
   * Database in the current JVM
   */
  LockManager getLockManager();

  /**
   * This finds the DBKey for an instance based on the contents of the passed
   * in invocationFactsMap.
   * It is to be valid (when it returns), its handleName entry must be found in
   * the classAndAncestorNameToInstanceHandle hashtable.
   *
   * Note, if Rulesets is true, then don't look at the handle entry itself,
   * when you've maxxed out your search based purely upon it.
  **/
  String getHandle(StringMap aInvocationFactsMap) throws DatabaseException;

  /**
   *
   * If an error occurs (i.e className or instanceID
   * does not exist in the classAndAncestorNameToInstanceHandle hashtable).
   * @return cl this could be null if className
   * does not exist in the classAndAncestorNameToInstanceHandle hashtable.
   */
  ClassDefinition getClassDef(String aClassName);


  /**
   * Given a class name pTopClassName, this method
   * returns the closest real defined ancestor on the pattern inheritance tree.
   */
  ClassDefinition getFirstRealPatternAncestor(String className);


  /**
   * This converts the search criteria in an instance's ClipboardPage to the proper form
   * in the proper order for doing a list of data of that class.
   */
  void convertListCriteria(ClipboardPage aInstanceToBeListedForIn) throws DatabaseException;

  /**
   * This computes the instance name of an instance the aInvocationFactsMap passed into
   * this instances constructor.
   */
  String getInstanceName(StringMap aInvocationFactsMap,
                        ClassDefinition cl);

  /**
   * This transforms an instance name instanceName to an instance id insId.
   */
  String getInsIdFromInsName(String aClassName,
                             String aInstanceNameIn) throws com.lanritec.belvarex.pub.database.BadClassDefinitionException;

  /**
   * This returns a Collection (of class names) of all the entries in the
   * classNameToTableColumnNames hashtable that have the value, tableName,
   * listed in the table name column and that are a subclass of the passed
   * in className.
   */
  @Deprecated
  Collection getClassesInTable(String tableName,
                               String className) throws DatabaseException;

  /**
   * Preferred form of getClassesInTable. Schema and catalog qualify the table name so that tables
   * with the same name in different schemas are not mixed up.
   */
  Collection getClassesInTable(String tableName,
                               String className,
                               String schema, String catalog) throws DatabaseException;
  /**
   *
   * This returns a String which is unique to the specified
   * className, instanceID, and propertytoCheid.
   * If none of the entries in the hashtable is suitable to accomplish
   * this, then a -1 is returned.
   */
  @Deprecated
  String getDataUniqueID(String aClassName,
                         String aInsID,
                         String aIDPropertyName)
    throws DatabaseException;

  /**
   * this method will flush some percentage (the parameter) of the
   * updates cache (aggregation refreshes? ) to disk
   */
  void flushUpdatesCache(int pct) throws BadInputException, DatabaseException;

  /**
   * Return the key for an instance based on the contents of the passed
   * in invocationFactsMap.
  **/
  String findHandle(StringMap aInvocationFactsMap) throws DatabaseException;

  /** 
   * The caller to this routine is responsible for clearing the logging
   * framework, if it has been updated with new settings
   * not supported for MS SQL Server at present
  **/
  Hashtable performSystemPulse() throws DatabaseException,
  com.lanritec.belvarex.pub.database.NotSupportedException;

  /**
   * Support routine for OAT tool to be able to add classes to the index to be built.
   * not supported for MS SQL Server at present
   */
  Map performSystemIndex() throws DatabaseException,
  com.lanritec.belvarex.pub.database.NotSupportedException;

  /** When nodes are fetched back as a result of a list SQL statement, their
   * derived data columns may have changed but those changes won't have been
   * undertaken in the database.  Since these are fairly easy to recalculate
   * (and already are as their values appear in the DB columns), we'll flush
   * the updates to the database as, when and if we can through the use
   * of this method.  (Note we don't want to do it every time a list is done,
   * but perhaps after ~50 accumulate, etc...)
   *
   * In addition, there are several other situations we want to update derived
   * columns, which we'll use this same mechanism for.  They occur when:
   * the node is being deleted and we want to either not delete the previous
   * entries in the derived data columns or if the node is switching join
   * criteria (i.e. switching from one to many join or vice versa.)
   */
  void addToUpdatesCache(String className,
                         ClipboardPage page,
                         String listSql,
                         boolean exAdd,
                         boolean lock) throws DatabaseException;


  /**
   * Key-based form of addToUpdatesCache. The last two flags control whether the cache is flushed
   * while adding, or is reset and the call returns without adding the entry.
   */
  void addToUpdatesCache(String className,
                         String prKey,
                         String stringProp,
                         String className2,
                         boolean flushUpdatesCacheWhenAdding,
                         boolean resetUpdatesCacheAndExit) throws DatabaseException;


  /**
   * Empties the caches this Database keeps in memory. Later reads go back to the database until
   * the caches fill again.
   */
  void clearCache();

  /**
   * Used only by API right now and goes against the thread top clipboard.
   */
  @Deprecated
  void removeFromNodeCache(String aPRKeyIn, String aNodePRKey);


  /**
   * See above, difference is gleaned from the incoming tClipboardPage
   * This aAcquireClipboardLock parameter is only used for the case where we
   * have done a publishTree followed by a deleteFromDB call on the same
   * tree (i.e. top level).  When publishing, the lock on the 
   * clipboard is unlocked, but when deleting it is nonetheless still
   * pessimistically locked.
   */
  void removeFromNodeCache(ClipboardPage tClipboardPage);

  /**
   * @TODO  Need to understand use by multiple threads - 
   * is the use correct?
  **/
  void noteConfigChangesInClassMap(Collection aNames, Collection bNames)
  throws DatabaseException;

  /**
   * @TODO On the fly not yet supported for MS SQL Server at present
  **/
  void executeDBSchemaUpdates(List statements, String catalog, String schema, String dataSrc)
  throws DatabaseException;

  /**
   * This method retrieves and returns all DatabaseInformation for the database
   * associated with the passed in datasource name
   */
  DatabaseInformation getDBInfo(String pDataSrc) throws DatabaseException;

  /**
   * This get the schemas for the DB.  If the DB supports schemas,
   *   the return list will include at least one value for
   *   the schema.  All default schemas will be included.
   *   Since supporting DBs may have a default schema different
   *   from the current one, it may be important to query
   *   for all schemas indepdendent of the current one.
   *
   * This method will need to translate some schema names for
   *   different DBs.  It will drop SYSTEM schemas for:
   *   MS SQL 
   *     db_accessadmin,db_backupoperator,db_datareader,
   *     db_datawriter,db_ddladmin,db_denydatareader,
   *     db_denydatawriter,db_owner,db_securityadmin, and INFORMATION_SCHEMA.
   * 
   *  Its unlikely that this method shouldn't behave the same when
   *   called through these two interfaces.
   */
  List<String> getDBSchemas(String pDataSrc) throws DatabaseException;
  
  /**
   * Lists tables for a data source. The criteria array narrows which tables are returned within
   * the given catalog and sys values.
   */
  Collection getDBTables(String pDataSrc, String catalog, String sys,
                         String[] criteria) throws DatabaseException;

  /**
   * Deprecated because it takes no schema or catalog, so a table name alone may be ambiguous.
   */
  @Deprecated
  SortedSet getColumnsForTable(String pDataSrc, String pTableName)
  throws DatabaseException;

  /**
   * This checks the database configuration entities we've been given
   * (i.e. this method approves currently set up information or not)
   */
  void testConnection(String pJDBC_URL, String pJDBC_Driver, 
                      String pJDBC_User, String pJDBC_Password,
                      String schema,
                      String catalog,
                      PegaAPI pApi) throws DatabaseException;

  /**
   * This checks the database configuration entities we've been given
   * (i.e. this method approves currently set up information or not)
   */
  void testConnection(String pJDBC_URL, String pJDBC_Driver, 
                      String pJDBC_User, String pJDBC_Password,
                      String schema,
                      String catalog,
                      PRThread thread) throws DatabaseException;
  
  
  /**
   * This checks the database configuration entities we've been given
   * (i.e. this method approves currently set up information or not)
   */
  void testConnection(String pJDBC_URL, String pJDBC_Driver, 
                      String pJDBC_User, String pJDBC_Password,
                      String schema,
                      String catalog,
                      String pAuthMechanism, 
                      String pSessionCreationKey, 
                      String pSessionName,
                      String pPortalName,
                      String pRelyingPartyID, 
                      String pSubject,
                      PRThread thread) throws DatabaseException;
  
  /**
   * This checks the database configuration entities we've been given
   * (i.e. this method approves currently set up information or not)
   */
  void testConnection(String pJDBC_URL, String pJDBC_Driver, 
                      String pJDBC_User, String pJDBC_Password,
                      String schema,
                      String catalog,
                      String pAuthMechanism, 
                      String pSessionCreationKey, 
                      String pSessionName,
                      String pPortalName,
                      String pRelyingPartyID, 
                      String pSubject,
                      PegaAPI pApi) throws DatabaseException;

  /**
   * Checks for a stored instance by its key without opening it onto the clipboard.
   */
  boolean doesInstanceExist(String aPRKey) throws DatabaseException;




  /**
   * This uses the page's page-to-index materialization table
   * to create the needed index entries in the indexes table.
   */
  void writeIndexesForPage(ClipboardPage aPage) throws DatabaseException;


  /**
   * This is used to tell if all the classes in the passed in array share the 
   * same database. It is valid to send in a Vector of Strings for aClassMap. On return,
   * aClassMap will contain all the classes in the application of interest for this
   * Database
   */
  boolean doClassesBelongToSingleDb(boolean aReturnAllClasses,
                                    ArrayList aClassMap) throws DatabaseException;
  /*
   * Inserts the database generated ids from the result set into the page.
   * The RS must have one column called "id" and must contain the ids of all
   * 'insert' queries generated for the given clipboard page.
   */
  void resolveResultsOnListPage(ClipboardPage aClipboardPage) throws DatabaseException;

  /**
   * Determines the table and column a property maps to, and returns that
   * column as used to form the SQL statements.
  **/
  String getColumnForProperty(String blType, String aPropertyNameIn) throws DatabaseException;
  /**
   * Returns the JDBC type code of the column behind a property, as used when binding statement
   * parameters.
   */
  int getColumnSQLTypeForProperty(String blType, String aPropertyNameIn) throws DatabaseException;
  /**
   * Same as getColumnSQLTypeForProperty, but resolves the column in the named reporting database
   * and schema rather than the class's own table.
   */
  int getColumnSQLTypeForPropertyFromReportDB(String blType, String aPropertyNameIn,
                                               String repDBName,
                                               String repDBSchema) throws DatabaseException;
  /**
   * Returns the Java Types for the underlying column of a given
   * PropertyNameIn for a given classIn
  **/
  String getColumnDataTypeForProperty(String blType, String aPropertyNameIn) throws DatabaseException;

  /**
   * Returns the Java Types for the underlying column of a given
   * PropertyNameIn for a given classIn
  **/
  String getColumnDataTypeForPropertyFromReportDB(String className, String aPropertyNameIn, String repDBName, String repDBSchema) throws DatabaseException;


  /**
   * Maps property names of the class to the column names they are stored in. The raw Map gives no
   * key or value types, so callers cast entries themselves.
   */
  Map getPropertyToColumnMap(String aClass);

  /**
   * This method is used to get from a class specified to one or more concrete classes.
   * Its really simple right now. (It will throw an IllegalArgumentException 
   *   if a null is passed in for the className.)
   * 1) If the class passed into it is a concrete class, this same class is 
   *    returned (in an array of one element)
   * 2) If a pattern class is passed in, all the subclasses of it that are 
   *    part of a version of the current restriction which is part of the 
   *    current application are all returned in one list in the array instance.
   *    (an array of size == the number of subclasses is returned, and if none
   *    are found, an array of zero elements is returned)
   */
  String[] getConcreteDescendantsInCurrentApplication(String className) 
    throws InvalidConfigurationException;

  /**
   * Records one rule assembly lookup, counting it as a hit or a miss for the given subkey and
   * rule.
   */
  void recordAssembly(boolean isHit, String subKey, String ruleName);

  /**
   * Collects ruleset names from the application list. The reverse flag flips the order in which
   * they are returned.
   */
  List<String> getRulesetsFromApplication(List app, boolean onlyInText, boolean reverse)
    throws DatabaseException;

  /**
   * Method will execute a select from a given rdb.
   * The SQL is passed in but the parameters are retrieved 
   * from the clipboard page.
   * Returns: the number of rows retrieved.-1 on error.
   * The results will be put in the list in the specified propertyName in the page.
   */
  int executeRDB(ISQLSelectQuery xmlQuery, ClipboardPage aResultsPage) 
    throws DatabaseException;

  /**
   * Method will fill a clipboard page.
   * The map key in the that clipboard page is used to identify
   * the list of parameters that are to be passed into the where
   * clause in the list sql.
   */
  @Deprecated
  Collection getExposedList(ClassDefinition aClassDefnIn)
    throws DatabaseException;

  /**
   * Returns details about the database that holds the base tables.
   */
  BaseDatabaseDetails getBaseTableDBInfo() throws DatabaseException;

  /**
   * This checks the database configuration entities we've been given
   * (i.e. this method approves currently set up information or not)
   */
  void testConnection(ClipboardPage pThreadTopClipboard, 
                      PRThread aCurrThread) throws DatabaseException;

  /**
   * Returns the schema adminstrator.
   */
  SchemaAdministrator getSchemaAdministrator();
  
  /**
   * API for returning the list of implementation clsses based on className
   * @param className
   */
  public List<String> getImplementationClassesList(String className, PRThread thread) throws InvalidConfigurationException;

  /**
   * Reports whether the named database can be used as a source for data extraction.
   */
  public boolean isSupportedDatabaseForExtraction(String dbName, PRThread thread);

  /**
   * Reports whether the named database's configuration is usable for extraction.
   */
  public boolean isConfigurationValidForDatabase(String dbName, PRThread thread);
  /**
   * Checks that an extract output repository on cloud storage is configured and valid for the
   * named database.
   */
  public boolean isExtractOutputRepositoryConfiguredAndValidOnCloud(String dbName, PRThread thread);
  
  
  /**
   * Returns where extracts for the named database are written on cloud storage.
   */
  public String getExtractLocationOnCloud(String dbName);
  /**
  * Prepares the ID sequence table of the given database for ID generation
  * after an upgrade, based on the given batch size.
  * @param dbName
  */
  public boolean prepareIdGenerationUpgrade( String dbName, long batchSize ) throws DatabaseException;

}
