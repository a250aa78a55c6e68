/*
 * Declares the database contract that the rest of the package programs against: saving, opening
 * and deleting clipboard pages, rule version lookup, list queries, schema and table upkeep, batch
 * and transaction control, and native SQL. Saves and deferred deletes take varargs PegaSaveOption
 * or PegaDeleteOption constants. Several of those constants come in opposing pairs, so a caller
 * can state a choice either way. List queries pair a ListSpecification with a ResultPackager, and
 * a spec from createRDBListSpec can supply the packager types declared alongside it. Rule lookups
 * hand out a RuleChooser, which tests one RuleCharacteristics at a time. Native SQL runs through
 * an INativeSQLBuilder, either directly or as a batch executor passed to saveDeferredForNativeSQL.
 */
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

public interface PegaDatabase extends Database {
   /**
    * Set once, when the interface is initialised, to whatever ModuleVersion.register returns for
    * this Id string; implementing classes see it as an inherited constant.
    */
   String VERSION = ModuleVersion.register("$Id: PegaDatabase.java 0 2019-10-10 14:59:42Z - $");
   String COPYRIGHT = "Copyright (c) 2003  Acme Software";

   /**
    * Looks up indexes by database, schema and table name, and may fail with either the module's
    * DatabaseException or a raw SQLException, so callers must handle both.
    */
   List<Index> getIndexesForTable(String dbName, String schemaName, String tableName) throws DatabaseException, SQLException;

   /**
    * Options arrive as a varargs array, so a call may pass none, several, or both members of an
    * opposing pair such as oCheckSecurity and oNotCheckSecurity; this interface does not decide
    * which one wins.
    */
   void save(ClipboardPage page, PegaSaveOption... options) throws BadInputException, BadClassDefinitionException, BadInstanceDataException, BadTableMappingException, DatabaseException;

   /**
    * Takes the same option constants and declares the same exceptions as save.
    */
   void saveDeferred(ClipboardPage page, PegaSaveOption... options) throws BadInputException, BadClassDefinitionException, BadInstanceDataException, BadTableMappingException, DatabaseException;

   /**
    * Flag form of saveDeferred that declares only DatabaseException; saveInShared is a boxed
    * Boolean, so null is a legal third value next to true and false.
    */
   void saveDeferred(ClipboardPage page, boolean onlyIfNew, boolean checkSecurity, boolean withErrors, Boolean saveInShared) throws DatabaseException;

   /**
    * Takes a raw List, so the compiler does not check the element type of the changes.
    */
   void processChangesFromPulse(List changes);

   ClipboardPage open(String handle, String className, boolean lock) throws DatabaseException;

   /**
    * Unlike the plain openAllVersions forms, this one returns a RuleResolutionCandidates rather
    * than a raw Collection.
    */
   RuleResolutionCandidates openAllVersionsWithStats(StringMap keys) throws DatabaseException;

   /**
    * The three openAllVersions forms take either a key map or a class name plus key, and the third
    * also takes a raw List of versions; each returns an untyped Collection that callers must cast
    * from.
    */
   Collection openAllVersions(StringMap keys) throws DatabaseException;

   Collection openAllVersions(String className, String key) throws DatabaseException;

   Collection openAllVersions(String className, String key, List versions) throws DatabaseException;

   /**
    * The circumstance date is passed as a String, while RuleCharacteristics exposes dates as Date
    * objects, so the caller hands it over unparsed.
    */
   ClipboardPage findVersionWithQualifiers(StringMap keys, String circumstanceProperty, String circumstanceValue, String circumstanceDateProperty, String circumstanceDate) throws DatabaseException;

   /**
    * columns names what to read; a later overload adds a boolean flag whose meaning is not fixed
    * here.
    */
   ClipboardPage openSelectedColumns(StringMap keys, String[] columns) throws DatabaseException;

   /**
    * Deprecated Date form; the String overload takes the as-of date as text instead, and the
    * thread-only form takes no date. Each returned RuleChooser answers ruleApplies for one
    * RuleCharacteristics.
    */
   @Deprecated
   RuleChooser getRuleChooser(Date asOfDate, PRThread thread);

   RuleChooser getRuleChooser(PRThread thread);

   RuleChooser getRuleChooser(String asOfDate, PRThread thread);

   RuleChooser getRuleChooser(StringMap keys, PRThread thread);

   void validateRuleKeyProperties(ClipboardPage rulePage);

   boolean hasValidDateCircumstancingDefined(ClipboardPage rulePage);

   boolean isRuleTheOnlyDefaultForAnotherRule(ClipboardPage rulePage);

   /**
    * Returns a raw Iterator, so callers cast each element they read.
    */
   Iterator getAncestorsOfHypotheticalClass(ClipboardPage classPage);

   /**
    * Both deprecated lookups return a single property name for a rule family key map and declare
    * MultipleCircumstancePropertiesException.
    */
   @Deprecated
   String getCircumstancePropertyForRuleFamily(StringMap keys) throws MultipleCircumstancePropertiesException;

   @Deprecated
   String getCircumstanceDatePropertyForRuleFamily(StringMap keys) throws MultipleCircumstancePropertiesException;

   /**
    * Builds a list spec from SQL text and a page; the result can hand out ResultSet, RowSet,
    * result-iterator and soft-page packagers for use with list.
    */
   RDBListSpecification createRDBListSpec(String sql, ClipboardPage page) throws DatabaseException;

   /**
    * The longer form adds a boolean flag and a ParameterPage alongside the SQL.
    */
   RDBListSpecification createRDBListSpec(String sql, ClipboardPage page, boolean flag, ParameterPage params) throws DatabaseException;

   /**
    * Returns nothing, so results are read back through the packager's own methods, such as
    * ResultSetPackager.getResults. The overload adds an unnamed boolean flag.
    */
   void list(ListSpecification spec, ResultPackager packager) throws DatabaseException;

   void list(ListSpecification spec, ResultPackager packager, boolean flag) throws DatabaseException;

   boolean doesRuleAlreadyExist(ClipboardPage rulePage);

   boolean doesFunctionSignatureAlreadyExist(ClipboardPage functionPage);

   String determineFunctionIdentifier(ClipboardPage functionPage);

   void recordCustomAction(String action);

   Collection getDeferredOps();

   String generateKeyList(StringMap keys);

   DatabaseTable getDBTable(String dbName, String tableName);

   /**
    * Reads the columns of a table that has no class mapping, by database, catalog, schema and
    * table name; it returns a raw SortedSet.
    */
   SortedSet getColumnsForUndefinedTable(String dbName, String catalog, String schemaName, String tableName) throws DatabaseException;

   /**
    * The one-argument form checks a column type without naming a database, while the second checks
    * it for a named database, so support can differ per database.
    */
   boolean isColumnTypeSupported(int columnType);

   boolean isColumnTypeSupported(int columnType, String dbName);

   /**
    * Unlike isColumnTypeSupported, this lookup declares DatabaseException, so an unmapped type can
    * be reported by throwing.
    */
   String getBestPegaTypeForColumnType(int columnType) throws DatabaseException;

   ClipboardPage validateClassConnection(ClipboardPage classPage);

   boolean doesTableExistForClass(String className);

   /**
    * The transaction name is read and set as a plain string; of these three members, only
    * assertTransactionComplete can throw.
    */
   String getCurrentTransactionName();

   void setCurrentTransaction(String transactionName);

   void assertTransactionComplete() throws DatabaseException;

   /**
    * Deprecated pair: addColumnsToClassTable returns a raw List and takes no credentials, while
    * executeAddColumnsToClassTable takes a user name and password and returns nothing.
    */
   @Deprecated
   List addColumnsToClassTable(String className, List columnNames, List columnTypes) throws DatabaseException;

   @Deprecated
   void executeAddColumnsToClassTable(String className, List columnNames, List columnTypes, String userName, String password) throws DatabaseException;

   /**
    * The execute forms take credentials and return nothing, while the copyTableforClass forms
    * below return a raw List and take none. In each chain of overloads, dbName and then a trailing
    * boolean flag are added step by step.
    */
   void executeCopyTableforClass(String className, String sourceTable, String targetTable, String dbName, String userName, String password) throws DatabaseException;

   void executeCopyTableforClass(String className, String sourceTable, String targetTable, String dbName, String userName, String password, boolean flag) throws DatabaseException;

   List copyTableforClass(String className, String sourceTable, String targetTable) throws DatabaseException;

   List copyTableforClass(String className, String sourceTable, String targetTable, String dbName) throws DatabaseException;

   List copyTableforClass(String className, String sourceTable, String targetTable, String dbName, boolean flag) throws DatabaseException;

   /**
    * Table XML can come from a class or from a physical table; the table forms add, in turn, a Set
    * of column names and a boolean flag.
    */
   String generateTableXMLForClass(String className) throws DatabaseException;

   String generateTableXMLForTable(String dbName, String catalog, String schemaName, String tableName) throws DatabaseException;

   String generateTableXMLForTable(String dbName, String catalog, String schemaName, String tableName, Set<String> columns) throws DatabaseException;

   String generateTableXMLForTable(String dbName, String catalog, String schemaName, String tableName, Set<String> columns, boolean flag) throws DatabaseException;

   String generateDeltaXMLForTable(String className, String tableXML) throws DatabaseException;

   /**
    * Takes a raw List of class names plus credentials and returns one String for all of them.
    */
   String generateSchemaForClass(List classNames, String dbName, String userName, String password) throws DatabaseException;

   List generateSchemaFromXML(String xml, String dbName) throws DatabaseException;

   List<String> getAllTables(String dbName, String catalog, String schemaName) throws DatabaseException;

   boolean isTableExists(String dbName, String catalog, String schemaName, String tableName) throws DatabaseException;

   String modifyTableForExternalMapping(String className, String dbName, String tableName) throws DatabaseException;

   List getAllExposedProperties(String className, boolean flag) throws DatabaseException;

   /**
    * setIsBatchMode returns a boolean and may throw. Besides it, commitBatch is the only batch
    * member that declares DatabaseException; getIsBatchMode and getCurrentBatchCount cannot throw
    * checked exceptions.
    */
   boolean setIsBatchMode(boolean batchMode) throws DatabaseException;

   boolean getIsBatchMode();

   int getCurrentBatchCount();

   void commitBatch() throws DatabaseException;

   ClipboardPage openSelectedColumns(StringMap keys, String[] columns, boolean flag) throws DatabaseException;

   void saveBatchStats(ClipboardPage statsPage) throws DatabaseException;

   /**
    * The table form needs no credentials, while purgeTableContainingClass takes a user name and
    * password.
    */
   void purgeTable(String dbName, String schemaName, String tableName) throws DatabaseException;

   void saveInShared(ClipboardPage page) throws DatabaseException;

   void purgeTableContainingClass(String className, String userName, String password) throws DatabaseException;

   /**
    * The flag form declares ConfigurationException, and the option form declares the same
    * exceptions as save; useInstanceKey is boxed, so null is allowed.
    */
   void deleteDeferred(ClipboardPage page, boolean checkSecurity, Boolean useInstanceKey) throws BadClassDefinitionException, ConfigurationException, DatabaseException;

   void deleteDeferred(ClipboardPage page, PegaDatabase.PegaDeleteOption... options) throws BadInputException, BadClassDefinitionException, BadInstanceDataException, BadTableMappingException, DatabaseException;

   /**
    * The immediate delete returns a boolean and declares only DatabaseException.
    */
   boolean delete(ClipboardPage page, boolean checkSecurity, Boolean useInstanceKey) throws DatabaseException;

   PegaSchemaBuilder getSchemaBuilderForClass(String className, String dbName) throws DatabaseException;

   PegaDataUploader getDataUploader() throws DatabaseException;

   MultiPackagePegaUploader getMultiPackageDataUploader(String dbName, String packageName) throws DatabaseException;

   void truncateTableForClass(String className) throws DatabaseException;

   /**
    * Returns a Set<String>, so identical issue texts collapse into one entry.
    */
   Set<String> getDataRuleSummaryConsistencyIssues() throws DatabaseException;

   /**
    * Declares plain Exception besides DatabaseException, so callers must catch or rethrow
    * Exception. conditions maps each String key to a raw List.
    */
   void deleteFromTableForClass(String className, Map<String,List> conditions) throws DatabaseException, Exception;

   /**
    * Runs a raw List of statements using the given credentials and a description string.
    */
   void executeDBSchemaUpdates(List statements, String dbName, String userName, String password, String description) throws DatabaseException;

   void clearAutogeneratedKey(ClipboardPage page);

   boolean isSQLKeyWord(String word);

   PegaSchemaDesigner getPegaSchemaDesigner(String dbName) throws DatabaseException;

   PegaSchemaDesignerUtility getPegaSchemaDesignerUtility();

   /**
    * These checks take a database name and may throw, so the answer depends on looking that
    * database up.
    */
   boolean isPostgres(String dbName) throws DatabaseException;

   boolean isOracle(String dbName) throws DatabaseException;

   boolean isSchemaOperationAllowed(String dbName) throws DatabaseException;

   /**
    * Native SQL path: get a builder here, then run it with executeNativeSQL, run it and read a
    * ResultSetPackager with executeNativeSQLReturnResultSet, or wrap it with createNativeSQLBatch
    * and pass the executor to saveDeferredForNativeSQL.
    */
   INativeSQLBuilder getNativeSQLBuilder();

   /**
    * Neither execute form declares a checked exception, unlike executeRDB and
    * saveDeferredForNativeSQL.
    */
   void executeNativeSQL(String className, INativeSQLBuilder builder, PRThread thread);

   ResultSetPackager executeNativeSQLReturnResultSet(INativeSQLBuilder builder, PRThread thread);

   /**
    * The three unnamed boolean flags are positional, so swapped arguments still compile; the call
    * returns an int.
    */
   int executeRDB(String sql, ClipboardPage page, boolean flag1, boolean flag2, boolean flag3, String dbName) throws DatabaseException;

   void saveDeferredForNativeSQL(INativeSQLBatchExecutor executor) throws DatabaseException;

   INativeSQLBatchExecutor createNativeSQLBatch(INativeSQLBuilder builder);

   /**
    * Both distinct-value calls take the same DistinctQueryInfo: one also takes pageName and
    * returns a ClipboardPage, and the other returns an int total.
    */
   ClipboardPage getDistinctValuesForProperty(DistinctQueryInfo queryInfo, String pageName, PRThread thread);

   int getDistinctValuesTotalForProperty(DistinctQueryInfo queryInfo, PRThread thread);

   Column getColumnObjForProperty(String className, String propertyName) throws DatabaseException;

   PegaSchemaValidationUtil getPegaSchemaValidationUtil(String dbName) throws DatabaseException;

   String getUniqueID(String prefix, String className) throws DatabaseException;

   /**
    * Six delete options. oUpdateSystemUpdatesCache/oIgnoreSystemUpdatesCache and
    * oSkipHistorySaving/oNotSkipHistorySaving are opposing pairs, while oUseInstanceKey and
    * oCheckSecurity have no opposite.
    */
   public static class PegaDeleteOption {
      public static final PegaDatabase.PegaDeleteOption oUseInstanceKey = new PegaDatabase.PegaDeleteOption("use instance key");
      public static final PegaDatabase.PegaDeleteOption oCheckSecurity = new PegaDatabase.PegaDeleteOption("check security");
      public static final PegaDatabase.PegaDeleteOption oUpdateSystemUpdatesCache = new PegaDatabase.PegaDeleteOption("update system updates cache");
      public static final PegaDatabase.PegaDeleteOption oIgnoreSystemUpdatesCache = new PegaDatabase.PegaDeleteOption("do not update system updates cache");
      public static final PegaDatabase.PegaDeleteOption oSkipHistorySaving = new PegaDatabase.PegaDeleteOption("do not save history record");
      public static final PegaDatabase.PegaDeleteOption oNotSkipHistorySaving = new PegaDatabase.PegaDeleteOption("save history record");
      /**
       * Package-private and final; toString returns it, so each constant prints as the label given
       * at construction.
       */
      final String name;

      /**
       * Protected, so subclasses and code in this package can add options beyond these six. Since
       * equals is not overridden, such instances compare by identity, like the constants.
       */
      protected PegaDeleteOption(String name) {
         this.name = name;
      }

      public String toString() {
         return this.name;
      }
   }

   /**
    * Fourteen save options forming seven opposing pairs, such as oOnlyIfNew and oNotOnlyIfNew.
    * Since equals is not overridden, an option matches only the same constant instance.
    */
   public static class PegaSaveOption {
      public static final PegaDatabase.PegaSaveOption oOnlyIfNew = new PegaDatabase.PegaSaveOption("only if new");
      public static final PegaDatabase.PegaSaveOption oNotOnlyIfNew = new PegaDatabase.PegaSaveOption("not only if new");
      public static final PegaDatabase.PegaSaveOption oNotCheckSecurity = new PegaDatabase.PegaSaveOption("do not check security");
      public static final PegaDatabase.PegaSaveOption oCheckSecurity = new PegaDatabase.PegaSaveOption("check security");
      public static final PegaDatabase.PegaSaveOption oWithErrors = new PegaDatabase.PegaSaveOption("allow errors");
      public static final PegaDatabase.PegaSaveOption oNotWithErrors = new PegaDatabase.PegaSaveOption("do not allow errors");
      public static final PegaDatabase.PegaSaveOption oSaveInShared = new PegaDatabase.PegaSaveOption("save in shared");
      public static final PegaDatabase.PegaSaveOption oNotSaveInShared = new PegaDatabase.PegaSaveOption("save in current tenant");
      public static final PegaDatabase.PegaSaveOption oSetPxSaveDateTime = new PegaDatabase.PegaSaveOption("set pxSaveDateTime");
      public static final PegaDatabase.PegaSaveOption oNotSetPxSaveDateTime = new PegaDatabase.PegaSaveOption("do not set pxSaveDateTime");
      public static final PegaDatabase.PegaSaveOption oUpdateSystemUpdatesCache = new PegaDatabase.PegaSaveOption("update system updates cache");
      public static final PegaDatabase.PegaSaveOption oIgnoreSystemUpdatesCache = new PegaDatabase.PegaSaveOption("do not update system updates cache");
      public static final PegaDatabase.PegaSaveOption oSkipHistorySaving = new PegaDatabase.PegaSaveOption("do not save history record");
      public static final PegaDatabase.PegaSaveOption oNotSkipHistorySaving = new PegaDatabase.PegaSaveOption("save history record");
      final String name;

      /**
       * Private, so no instances beyond these fourteen can be created outside PegaDatabase.
       */
      private PegaSaveOption(String aName) {
         this.name = aName;
      }

      /**
       * For example, oSetPxSaveDateTime prints as set pxSaveDateTime.
       */
      public String toString() {
         return this.name;
      }
   }
}
