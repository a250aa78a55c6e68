package com.lanritec.belvarex.priv.database;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.schema.Index;
import com.lanritec.belvarex.priv.database.schema.PegaSchemaBuilder;
import com.lanritec.belvarex.priv.database.schema.PegaSchemaDesigner;
import com.lanritec.belvarex.priv.database.schema.PegaSchemaDesignerUtility;
import com.lanritec.belvarex.priv.database.schema.PegaSchemaValidationUtil;
import com.lanritec.belvarex.priv.database.sqlgen.INativeSQLBuilder;
import com.lanritec.belvarex.priv.database.sqlgen.model.DistinctQueryInfo;
import com.lanritec.belvarex.priv.database.uploadutility.MultiPackagePegaUploader;
import com.lanritec.belvarex.priv.database.uploadutility.PegaDataUploader;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.BadClassDefinitionException;
import com.lanritec.belvarex.pub.database.BadInputException;
import com.lanritec.belvarex.pub.database.BadInstanceDataException;
import com.lanritec.belvarex.pub.database.BadTableMappingException;
import com.lanritec.belvarex.pub.database.Column;
import com.lanritec.belvarex.pub.database.ConfigurationException;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.DatabaseTable;
import com.lanritec.belvarex.pub.database.MultipleCircumstancePropertiesException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.StringMap;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

/**
 * 
 * Specialization of a Database to include those operations in
 * particular that contain Pega specific code meant for Pega internal use only
 * <p>
 * Operations included here must not have use for non-Pega purposes.
 */
public interface PegaDatabase extends Database
{
   /**
    * Typed tokens for delete options. Instances are compared by identity, and toString gives only
    * a readable name. The constructor is protected, so a subclass can add further options.
    */
   public static class PegaDeleteOption {
      public static final PegaDatabase.PegaDeleteOption oUseInstanceKey = new PegaDatabase.PegaDeleteOption("use instance key");
      public static final PegaDatabase.PegaDeleteOption oCheckSecurity = new PegaDatabase.PegaDeleteOption("check security");
      /**
       * This option and the next one are opposites, as are the two history options below.
       */
      public static final PegaDatabase.PegaDeleteOption oUpdateSystemUpdatesCache = new PegaDatabase.PegaDeleteOption("update system updates cache");
      public static final PegaDatabase.PegaDeleteOption oIgnoreSystemUpdatesCache = new PegaDatabase.PegaDeleteOption("do not update system updates cache");
      public static final PegaDatabase.PegaDeleteOption oSkipHistorySaving = new PegaDatabase.PegaDeleteOption("do not save history record");
      public static final PegaDatabase.PegaDeleteOption oNotSkipHistorySaving = new PegaDatabase.PegaDeleteOption("save history record");
      final String name;

      protected PegaDeleteOption(String name) {
         this.name = name;
      }

      public String toString() {
         return this.name;
      }
   }

  /**
   * Registered once when the interface is first loaded.
   */
  static final String                     VERSION   = ModuleVersion.register("$Id: PegaDatabase.java 199574 2016-06-22 05:18:02Z EvanStone $");
  static final String                     COPYRIGHT = "Copyright (c) 2003  Example Corp.";
  
  public
  List<Index>
  getIndexesForTable(String aSourceDatabase, String aTableName, String aUser)
  throws DatabaseException, SQLException;

  /**
   * Options are varargs; passing none leaves every setting at the implementation default.
   */
  public
  void
  save(
      ClipboardPage aToSave,
      PegaSaveOption...aSaveOptions)
  throws BadInputException,
         BadClassDefinitionException,
         BadInstanceDataException,
         BadTableMappingException,
         DatabaseException;

  /**
   * Queues the save instead of running it now; it is carried out when the deferred operations are
   * processed.
   */
  public
  void
  saveDeferred(
      ClipboardPage aToSave,
      PegaSaveOption... aSaveOptions 
  )
  throws BadInputException,
         BadClassDefinitionException,
         BadInstanceDataException,
         BadTableMappingException,
         DatabaseException;
  

  /**
   * abIgnoreVersion is a boxed Boolean, so null is a third state separate from true and false.
   */
  public
  void
  saveDeferred(
                ClipboardPage BLElement, 
                boolean aMasterRecord,
                boolean optOnlyIfNew,
                boolean DoCacheUpdate,
                Boolean abIgnoreVersion)
  throws DatabaseException;
  
  public
  void
  processChangesFromPulse(
      List aPulseChanges);

  /**
   * Passing "" for aswCFDBFile searches all databases, as the inline note says.
   */
  public
  ClipboardPage
  open(
       String BLRef,
       String aswCFDBFile,         // Name of database file to search in (specify "" if to search all databases)
       boolean aVersion)           // Return version as well?
  throws DatabaseException;

    public
    RuleResolutionCandidates
    openAllVersionsWithStats(
            StringMap    aSearchSpec)
                    throws DatabaseException;
                    
  /**
   * Returns a raw Collection, so callers must cast the elements.
   */
  public
  Collection
  openAllVersions(
                  StringMap    aSearchSpec)
  throws DatabaseException;

  /**
   * Search call to return a collection of ResultElement matching column
   * 
   * @param aColName
   *          - name of column that matching search string should be partial of
   *          column values
   * @param aLabel
   *          - search value
   * @return list of ResultElement Objects
   */
  public
  Collection
  openAllVersions(
                  String aColName,
                  String aLabel)
		  throws DatabaseException;

  public
  Collection
  openAllVersions(
      String aColName,
      String aLabel,
      List aPropertiesList)
  throws DatabaseException;

  /**
   * Pass in a list of predetermined qualifiers.  These would be returned from openAllVersions().
   * Pass the map of search spec values.  When checking against these, succeed if and only if
   * we find a positive case.
   * 
   * Returns a result when the qualifiers and search spec are in the property list and pxRuleFamilyOrName is not.
   * 
   * @param asSearchSpec
   * @param asRuleFamilyPropertyName
   * @param asRuleSelectorPropertyName
   * @param asRuleSetPropertyName
   * @param asRuleSetVersionPropertyName 
   * @return The Clipboard page that was a positive search result, null if none.
   * @throws DatabaseException 
   */
  public ClipboardPage findVersionWithQualifiers(StringMap asSearchSpec, String asRuleFamilyPropertyName, String asRuleSelectorPropertyName, String asRuleSetPropertyName, String asRuleSetVersionPropertyName) throws DatabaseException;

  /**
   * Opens only the selected properties of the instance matching the search spec.
   * */
  public ClipboardPage
  openSelectedColumns(
            StringMap aSearchSpec,
            String[] aPropsToReturn)
            throws DatabaseException;

  /**
   * Prefer the overloads that take no start time.
   */
  @Deprecated
  public RuleChooser getRuleChooser(Date startTime, PRThread workingThread);
  
  public RuleChooser getRuleChooser(PRThread workingThread);

  public RuleChooser getRuleChooser(String durationVarSpecification, PRThread workingThread);
      
  public RuleChooser getRuleChooser(StringMap searchSpec, PRThread workingThread);
  
  public
  void
  validateRuleKeyProperties(
		      ClipboardPage asRuleInstancePage);
 
  public
  boolean
  hasValidDateCircumstancingDefined(
      ClipboardPage asRuleInstancePage);

  
  /**
   * 
   * @param aRulePage shouldn't contain blFree
   * @return false if is not the only default, throws an error if any other problems
   */
    public
    boolean
    isRuleTheOnlyDefaultForAnotherRule(
            ClipboardPage aRulePage);

  public
  Iterator
  getAncestorsOfHypotheticalClass(
      ClipboardPage asHypotheticalClass);

  /**
   * Gets the first circumstance property name as found in sorted optimized cbms for given rule family.
   *
   * @param aRuleFamilySearchSpec
   * @throws MultipleCircumstancePropertiesException
   * @return
   */
  @Deprecated
  public String getCircumstancePropertyForRuleFamily(StringMap aRuleFamilySearchSpec) throws MultipleCircumstancePropertiesException;

  /**
   * 
   * Gets the first circumstance date property name as found in sorted optimized cbms for given rule family.
   *
   * @param aRuleFamilySearchSpec
   * @return
   * @throws MultipleCircumstancePropertiesException
   */
  @Deprecated
  public String getCircumstanceDatePropertyForRuleFamily(StringMap aRuleFamilySearchSpec) throws MultipleCircumstancePropertiesException;
  
  /**
   * Builds a list specification from the filters on the clipboard page, with sqlPrefix naming the
   * connection to use.
   */
  public
  RDBListSpecification
  createRDBListSpec(String sqlPrefix, ClipboardPage filters)
          throws DatabaseException;

  /**
   * Create a new RDBListSpecification given user filter information
   * @param asConnection
   * @param filters
   * @param disconnected
   * @param aParamPage
   * @return valid listSpecification
   * @throws DatabaseException
   */
  public
  RDBListSpecification
  createRDBListSpec(String asConnection,
		    ClipboardPage filters,
		    boolean disconnected,
		    ParameterPage aParamPage)
          throws DatabaseException;

  /**
   * Perform a list operation as described in the ListSpecification.
   * @param lsSpec List Specification to execute
   * @param resPack result packager to be used
   */
  public
  void
  list(ListSpecification lsSpec, ResultPackager resPack)
          throws DatabaseException;

  /**
   * Perform a list operation as described in the ListSpecification.
   * @param lsSpec List Specification to execute
   * @param resPack result packager to be used
   * @param fProcessingAssessmentOnRules
   */
  public
  void
  list(ListSpecification lsSpec, ResultPackager resPack, boolean fProcessingAssessmentOnRules)
          throws DatabaseException;
  /**
   * Determine if rule exists
   * @param aToBeSaved
   * @return true if rule exists, false if not
   */
    public
    boolean
    doesRuleAlreadyExist(
            ClipboardPage aToBeSaved);
  /**
   * @param aToBeSaved
   * @return true if special function rule exists
   */ 
  public
  boolean
  doesFunctionSignatureAlreadyExist(
      ClipboardPage aToBeSaved);

  /**
   * Derives the identifier from the page that is passed in.
   */
  public
  String
  determineFunctionIdentifier(
      ClipboardPage aReferenceClipboardPage);

  public void recordCustomAction(String message);

  /**
   * Returns the operations queued by the saveDeferred and deleteDeferred calls.
   */
  public
  Collection
  getDeferredOps();                           

    public
    String
    generateKeyList(
            StringMap scmData);
  
  /**
   *  Given aDBName and aTableName return the DBTable
   */

  public
  DatabaseTable
  getDBTable(
              String aDBName,
              String aTableName);
  

  /** 
   * Returns the columns of a table that is not mapped to a class,
   * sorted according to the sort flag.
   * <p>
   *  
   * @param  lpszDatabase       database name
   * @param  aTable             table name
   * @param  lpszPropertyToSkip which column to skip.  Null is permissible.
   * @param  lpszSortFlag       How to sort
   */

  public
  SortedSet
   getColumnsForUndefinedTable(
                        String lpszDatabase,
                        String aTable,
                        String lpszPropertyToSkip,
                        String lpszSortFlag)
          throws DatabaseException;

  
  /**
   * <code>isColumnTypeSupported</code> determines if a particular column type is supported
   * @param aColumnType int representing the column type
   * @return boolean if this column type is supported   
   */

  public
  boolean
  isColumnTypeSupported(
      int aColumnType);
  
  

  /**
   * Same check as the single-argument form, but scoped to one JDBC driver name.
   */
  public boolean
  isColumnTypeSupported(
      int aColumnType,
      String asDriver);
  

    public
    String
      getBestPegaTypeForColumnType(
            int lDataType)
        throws DatabaseException;
  /**
   * Validates the database and table of the given class definition page.
   * @param BL
   * @return
   */

  public
  ClipboardPage
  validateClassConnection(
                          ClipboardPage BL
                        );

  /**
   * Takes a class name, not a table name.
   */
  public
  boolean
  doesTableExistForClass(
      String asClassName);

  
  /**
   * Returns the name of the current transaction.
   */

  public
  String
  getCurrentTransactionName();  

  /**
   * Sets the name of the current transaction.
   * @param aszName Name of the transaction to set.
   */
  
  public
  void
  setCurrentTransaction(
                        String aszName);  

  /**
   * Used to assert whether we expect to be running inside of a transaction
   * @throws DatabaseException
   */  

  public
  void
  assertTransactionComplete()
          throws DatabaseException;

  /**
   * Adds columns defined in the list of properties to the table
   * @param aTableName           table name
   * @param aPxPropClipboardPages list of ClipboardPage, each being a property
   * @param aExistingColumnNames list of existing columns
   * @return
   */

  @Deprecated
  public
  List
  addColumnsToClassTable(
                         String aTableName,
                         List aPxPropClipboardPages,
                         List aExistingColumnNames)
          throws DatabaseException;  

	/**
	 * Prefer the IUpgradeApplicationSchema API for schema changes.
	 */
	@Deprecated
    public
    void
    executeAddColumnsToClassTable(
            String aTableName,
            List aPxAddedPropClipboardPages,
            List existingColumnNamesToUpdate,
            String aTargetDBType,
            String aTargetDBLibType)
                    throws DatabaseException;
  
  
  
  /**
   *
   * @param aPxPropClipboardPages
   * @param aDBTypeToUse
   * @param aDBLibTypeToUse
   * @param aTargetAppName  App for which this schema needs to be generated. null means current app.
   * @return
   * @throws DatabaseException 
   */
  @Deprecated
  public String generateSchemaForClass(List aPxPropClipboardPages, String aDBTypeToUse, String aDBLibTypeToUse, String aTargetAppName) throws DatabaseException;

  /**
   * Returns the names of the tables in the database.
   * 
   * @throws DatabaseException
   */
  public List<String> getAllTables(String aDatabase, String aSchemaName, String aTableNamePattern) throws DatabaseException;  
  
  /**
   * Checks if a table by that name exists in the database and can be connected to and mapped to a Pega class.
   *   
   * 
   * @param sTableName name of the table
   * @param sSchemaName name of the schema if it exists
   * @param sDBType name of the datatabase type
   * @param sDBLibType name of the datatabase library type
   * @return true if table name exists and can be mapped
   * @throws DatabaseException
   */
  public boolean isTableExists(String sTableName, String sSchemaName, String sDBType, String sDBLibType) throws DatabaseException; 
  
  /**
   * Modify external table if it exists for external mapping
   * @param sTableName
   * @param sSchemaName
   * @param sTargetSchemaName
   * @throws DatabaseException
   */
  public String modifyTableForExternalMapping(String sTableName, String sSchemaName, String sTargetSchemaName ) throws DatabaseException;

  /**
   * 
   * @param asDBType
   * @param afColumnNames  boolean value to indicate whether column names should be added to the properties list
   * @return
   * @throws DatabaseException
   */
  public List getAllExposedProperties(String asDBType, boolean afColumnNames) throws DatabaseException;

  /**
   *	  We can set isBatchMode to true on the fly and submit the batch as we like. 
 *    We can set isBatchMode to false on the fly and the remaining files in the batch
 *          will be imported when either the isBatchMode is set to true next time or the 
 *          db is closed
   * 
   * @param aBatchMode
   * @return
   * @throws DatabaseException
   */
  public boolean setIsBatchMode(boolean aBatchMode) throws DatabaseException;

  /**
   * Reports the flag last set through setIsBatchMode.
   */
  public boolean getIsBatchMode();  

  /**
   * Count of items queued in the current batch that have not been committed yet.
   */
  public int getCurrentBatchCount();
  /**
   * @throws DatabaseException 
   * 
   */
  public void commitBatch() throws DatabaseException;  
  
  /** 
   * Opens only the selected properties of the instance matching the search spec.
   * 
   * @param aRSSSearchSpec
   * @param alaProperties
   * @param abRK
   * @return
   * @throws DatabaseException
   */
  public
  ClipboardPage
  openSelectedColumns(
                            StringMap        aRSSSearchSpec,
                            String[]         alaProperties,
                            boolean          abRK)
                            throws DatabaseException;

  /**
   * Persists the statistics gathered for a batch from the given page.
   */
  public
  void
  saveBatchStats(ClipboardPage aBLProps) throws DatabaseException;

  /**
   * @param aTable
   * @param aAppMatcherKeyFragment
   * @param aRSSdbType
   * @throws DatabaseException 
   */
  public
  void
  purgeTable(
      String aTable,
	  String aAppMatcherKeyFragment,
      String aRSSdbType) throws DatabaseException;


  /**
   * Pre-req: must be using with multitenant and being ran in shared tenant mode
   */
  public void saveInShared(ClipboardPage aToBeSaved) throws DatabaseException;

  /**
   * @param aTable
   * @param aAppMatcherKeyFragment
   * @param aRSSDBType
   * @throws DatabaseException
   */
  public void purgeTableContainingClass(
      String aTable,
      String aAppMatcherKeyFragment,
      String aRSSDBType) throws DatabaseException;
  
  
    /**
    * Deletes the instance in a deferred way.
    */
    public
    void
    deleteDeferred(
                   ClipboardPage aToSave,
                   boolean abResolveForeignKeys,
                   Boolean abIgnoreVersion)
            throws BadClassDefinitionException,
                   ConfigurationException,
                   DatabaseException;
    
   /**
	* Deletes the instance in a deferred way.
	*/
	public
	void
	deleteDeferred(
			ClipboardPage aToSave, PegaDeleteOption... aDeleteOptions)
	throws BadInputException,
	BadClassDefinitionException,
	BadInstanceDataException,
	BadTableMappingException,
	DatabaseException;


    /**
     * Delete a single record out of the database.
     *
     * @param aToBeDeleted
     * @param abResolveForeignKeys
     * @param abIgnoreVersion
     * @return
     * @throws DatabaseException
     */
    public
    boolean
    delete(
            ClipboardPage aToBeDeleted,
            boolean abResolveForeignKeys,
            Boolean    abIgnoreVersion)
        throws DatabaseException;

	/**
	 * Gives a schema builder for the table that the named class maps to in the given database.
	 */
	public PegaSchemaBuilder getSchemaBuilderForClass(String asClassName, String asDatabase) throws DatabaseException;
	
	public PegaDataUploader getDataUploader() throws DatabaseException;
	
	public MultiPackagePegaUploader getMultiPackageDataUploader(String asPackageName, String asPackageVersion) throws DatabaseException;

	/**
	 * Removes every row of the class's table, not only the rows of that class.
	 */
	public void truncateTableForClass(String asClassName) throws DatabaseException;
	
	/**
	 * 
	 * @return list of pxInsKey's that have compiled flag false
	 */
	public Set<String> getDataRuleSummaryConsistencyIssues() throws DatabaseException;
	
	/**
	 * Map keys are property names and list values are the values to match; both the raw List and a
	 * general Exception are declared.
	 */
	public void deleteFromTableForClass(String asClassName, Map<String, List> aPropValueMap) throws DatabaseException, Exception;
	
	public void executeDBSchemaUpdates(List aCommands, String aErrorFilePath, String aUserName, String aSchemaName, String aTargetDBType) throws DatabaseException;

	/**
	 * Clears the generated key on the page so that a later save assigns a fresh one.
	 */
	public void clearAutogeneratedKey(ClipboardPage aToBeSaved);
	
	/**
	 * Used to decide whether a property name has to be quoted or renamed when it is used as a
	 * column.
	 */
	public boolean isSQLKeyWord(String propName);
	
	public PegaSchemaDesigner getPegaSchemaDesigner(String asConnectionPrefix) throws DatabaseException;
	
	public PegaSchemaDesignerUtility getPegaSchemaDesignerUtility();
	
	public boolean isPostgres(String asDatabase) throws DatabaseException;
	
	public boolean isOracle(String asDatabase) throws DatabaseException;
	
	public boolean isSchemaOperationAllowed(String dbconnectURL) throws DatabaseException;
	
	public INativeSQLBuilder getNativeSQLBuilder();
	
	/**
	 * Runs the built SQL against the given connection URL and returns nothing.
	 */
	public void executeNativeSQL(String asConnectURL, INativeSQLBuilder aNativeSQLBuilder, PRThread aThread);
	
	public ResultSetPackager executeNativeSQLReturnResultSet(INativeSQLBuilder aNativeSQLBuilder, PRThread aThread);

	/**
	 * Returns an int result, likely a row count; lpszAppend is text appended to the generated SQL.
	 */
	public int executeRDB(String         asDBConnectionType, 
			 			   ClipboardPage aChildToList, 
			 			   boolean       lbDoNotResolveForeingKeys, 
			 			   boolean bCommit, 
			 			   boolean bTimeQuery, 
			 			   String       lpszAppend) 
	throws DatabaseException;
	
	/**
	 * Queues a native SQL batch with the other deferred operations instead of running it now.
	 */
	public void saveDeferredForNativeSQL(INativeSQLBatchExecutor aNativeSQLBatchExecutor) throws DatabaseException;
	
	public INativeSQLBatchExecutor createNativeSQLBatch(INativeSQLBuilder aBuilder);
	
	public ClipboardPage getDistinctValuesForProperty(DistinctQueryInfo q, String sReflectListOperation, PRThread aThread);
	
	/**
	 * Returns only the count of distinct values, without building pages.
	 */
	public int getDistinctValuesTotalForProperty(DistinctQueryInfo q, PRThread aThread);
	
	public Column getColumnObjForProperty(String asClass, String asPropName) throws DatabaseException;
	
	public PegaSchemaValidationUtil getPegaSchemaValidationUtil(String asDBType) throws DatabaseException;
	
	public String getUniqueID(String aTableName, String aClipboardPageIdentifier)  throws DatabaseException;
	
    /**
	 * Defines options for a save operation of unpersisted pages to the database. 
	 */
	public static class PegaSaveOption
	{
		/**
		 * Options come in opposing pairs. Passing both members of a pair, such as oOnlyIfNew and
		 * oNotOnlyIfNew, has no order rule defined here.
		 */
		public static final PegaSaveOption oOnlyIfNew =
			new PegaSaveOption("only if new");

		public static final PegaSaveOption oNotOnlyIfNew =
			new PegaSaveOption("not only if new");

		public static final PegaSaveOption oNotCheckSecurity =
			new PegaSaveOption("do not check security");

		public static final PegaSaveOption oCheckSecurity =
			new PegaSaveOption("check security");

		public static final PegaSaveOption oWithErrors =
			new PegaSaveOption("allow errors");
		
		public static final PegaSaveOption oNotWithErrors =
			new PegaSaveOption("do not allow errors");

		/** Whether to use the shared tenant instead of a tenant. */
		public static final PegaSaveOption oSaveInShared =
			new PegaSaveOption("save in shared");

		public static final PegaSaveOption oNotSaveInShared =
			new PegaSaveOption("save in current tenant");

		/** Whether to automatically set the pxSaveDateTime property. */
		public static final PegaSaveOption oSetPxSaveDateTime =
			new PegaSaveOption("set pxSaveDateTime");

		public static final PegaSaveOption oNotSetPxSaveDateTime =
			new PegaSaveOption("do not set pxSaveDateTime");

		/** Whether to update System Updates Cache */
		public static final PegaSaveOption oUpdateSystemUpdatesCache =
			new PegaSaveOption("update system updates cache");
		
		public static final PegaSaveOption oIgnoreSystemUpdatesCache =
			new PegaSaveOption("do not update system updates cache");

		/** Whether to skip saving the history record. */	
		public static final PegaSaveOption oSkipHistorySaving =
			new PegaSaveOption("do not save history record");
		
		public static final PegaSaveOption oNotSkipHistorySaving =
			new PegaSaveOption("save history record");
		
		/**
		 * Package-private and used only for the toString text; options are told apart by identity,
		 * not by name.
		 */
		final String name;

		/**
		 * The private constructor keeps the set of options fixed to these constants.
		 */
		private PegaSaveOption(String aName)
		{
			name = aName;
		}

		@Override
		public String toString()
		{
			return name;
		}
	}
	
}
