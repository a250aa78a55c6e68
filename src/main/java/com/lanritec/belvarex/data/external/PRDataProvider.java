/*
 * Declares one entry point, extending SubsystemProvider, through which callers reach data-layer
 * services: rule resolution, connection and cache control, clipboard and dictionary helpers, SQL
 * generation and execution, reporting, extraction and results logging. Most members either return
 * a helper object or a nested StaticI caller, or, under a ctor prefix, return instances of access
 * types such as Database, Bootstrap, KeyParser and list specifications. Callers work only with the
 * interface types these methods return, so the concrete classes behind them stay out of the
 * signatures. Many methods take a PRThread, IPRThread, Database or EngineDatabase, so the caller
 * supplies the context for each call.
 */
package com.lanritec.belvarex.data.external;

import com.lanritec.belvarex.common.SubsystemProvider;
import com.lanritec.belvarex.data.external.access.BaseDBConnInfo;
import com.lanritec.belvarex.data.external.access.BasicListSpecification;
import com.lanritec.belvarex.data.external.access.Bootstrap;
import com.lanritec.belvarex.data.external.access.CacheContainer;
import com.lanritec.belvarex.data.external.access.ChangeLogReader;
import com.lanritec.belvarex.data.external.access.Compress;
import com.lanritec.belvarex.data.external.access.ConnectionManager;
import com.lanritec.belvarex.data.external.access.ConnectionManagerConstants;
import com.lanritec.belvarex.data.external.access.DatabaseConnection;
import com.lanritec.belvarex.data.external.access.DatabaseInformationMap;
import com.lanritec.belvarex.data.external.access.DatabaseUtilsCommon;
import com.lanritec.belvarex.data.external.access.DeferredOperations;
import com.lanritec.belvarex.data.external.access.EngineConnectionBroker;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.access.EngineDatabaseTable;
import com.lanritec.belvarex.data.external.access.FirstLevelCandidateQuery;
import com.lanritec.belvarex.data.external.access.FirstLevelCandidateResults;
import com.lanritec.belvarex.data.external.access.IChangeLogExt;
import com.lanritec.belvarex.data.external.access.IDatabaseInformation;
import com.lanritec.belvarex.data.external.access.IRulesetContext;
import com.lanritec.belvarex.data.external.access.InstanceNameAPI;
import com.lanritec.belvarex.data.external.access.KeyParser;
import com.lanritec.belvarex.data.external.access.Lister;
import com.lanritec.belvarex.data.external.access.PageDatabaseMapper;
import com.lanritec.belvarex.data.external.access.PageListSpecification;
import com.lanritec.belvarex.data.external.access.PageRuleCandidate;
import com.lanritec.belvarex.data.external.access.ReportStatistics;
import com.lanritec.belvarex.data.external.access.RuleCandidate;
import com.lanritec.belvarex.data.external.access.SimpleRuleCandidateIterator;
import com.lanritec.belvarex.data.external.access.TableInformationMap;
import com.lanritec.belvarex.data.external.access.paas.PaaSHelperAPI;
import com.lanritec.belvarex.data.external.clipboard.BasicReference;
import com.lanritec.belvarex.data.external.clipboard.BlobReaderFactory;
import com.lanritec.belvarex.data.external.clipboard.ClipboardObject;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.data.external.clipboard.ClipboardUtilities;
import com.lanritec.belvarex.data.external.clipboard.ComparePagesAPI;
import com.lanritec.belvarex.data.external.clipboard.DeclarativeSupport;
import com.lanritec.belvarex.data.external.clipboard.PageMetaData;
import com.lanritec.belvarex.data.external.clipboard.PropertyReference;
import com.lanritec.belvarex.data.external.clipboard.PropertyReferencePool;
import com.lanritec.belvarex.data.external.clipboard.Sorter;
import com.lanritec.belvarex.data.external.clipboard.StorageStreamCommon;
import com.lanritec.belvarex.data.external.ddlcomp.LegacySchemaChangeUtility;
import com.lanritec.belvarex.data.external.dictionary.ClassInfoConclusion;
import com.lanritec.belvarex.data.external.dictionary.ClassMap;
import com.lanritec.belvarex.data.external.dictionary.DictionaryCache;
import com.lanritec.belvarex.data.external.dictionary.EngineClassDefinition;
import com.lanritec.belvarex.data.external.dictionary.EngineDictionary;
import com.lanritec.belvarex.data.external.dictionary.OverriddenBelvaRexConclusion;
import com.lanritec.belvarex.data.external.dictionary.PropertyAliasInfoConclusion;
import com.lanritec.belvarex.data.external.dictionary.PropertyInfoAPI;
import com.lanritec.belvarex.data.external.dictionary.PropertyInfoBaseAPI;
import com.lanritec.belvarex.data.external.dictionary.PropertyInfoConclusion;
import com.lanritec.belvarex.data.external.rd.model.ReportContent;
import com.lanritec.belvarex.data.external.recents.RecentsUtils;
import com.lanritec.belvarex.data.external.sqlapi.NativeSQLBuilder;
import com.lanritec.belvarex.data.external.sqlgeneration.ISQLSelectQueryCreator;
import com.lanritec.belvarex.exec.external.basic.RulesetList;
import com.lanritec.belvarex.exec.external.declare.infengine.IndexDefinition;
import com.lanritec.belvarex.exec.external.declare.infengine.pages.DataPageDefinitionProvider;
import com.lanritec.belvarex.exec.external.declare.infengine.pages.DataPageTelemetry;
import com.lanritec.belvarex.exec.external.declare.infengine.pages.DeclarativePageConstantsAPI;
import com.lanritec.belvarex.exec.external.declare.infengine.pages.DeclarativePageInstanceContainer;
import com.lanritec.belvarex.exec.external.gateway.PRGatewayPagesInfo;
import com.lanritec.belvarex.monitor.external.pal.PALCount;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.compare.PegaCompareTools;
import com.lanritec.belvarex.priv.database.IColPopulation;
import com.lanritec.belvarex.priv.database.IDatabaseValidationUtils;
import com.lanritec.belvarex.priv.database.INoDBAUtils;
import com.lanritec.belvarex.priv.database.ISchemaChangesAPI;
import com.lanritec.belvarex.priv.database.IUpgradeApplicationSchema;
import com.lanritec.belvarex.priv.database.RDBListSpecification;
import com.lanritec.belvarex.priv.database.ResultSetPackager;
import com.lanritec.belvarex.priv.database.RuleCharacteristics;
import com.lanritec.belvarex.priv.database.RuleChooser;
import com.lanritec.belvarex.priv.database.SQLListSpecification;
import com.lanritec.belvarex.priv.database.legacyreports.IContentBuilder;
import com.lanritec.belvarex.priv.database.sqlgen.INativeSQLBuilder;
import com.lanritec.belvarex.priv.database.sqlgen.model.Filter;
import com.lanritec.belvarex.priv.database.sqlgen.model.Value;
import com.lanritec.belvarex.priv.extract.ExtractInfo;
import com.lanritec.belvarex.priv.extract.OutputData;
import com.lanritec.belvarex.priv.management.PegaLockReportDTO;
import com.lanritec.belvarex.priv.recordmanagement.RecordManagement;
import com.lanritec.belvarex.priv.reports.utility.IRDCommonUtils;
import com.lanritec.belvarex.priv.rulemgmt.RuleSetMaint;
import com.lanritec.belvarex.priv.sqlgeneration.IRDSqlGenerator;
import com.lanritec.belvarex.priv.usagevalidation.UsageDataExtractor;
import com.lanritec.belvarex.priv.usagevalidation.UsageDataRequestGenerator;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.mapping.ClipboardDataStreamMapper;
import com.lanritec.belvarex.pub.clipboard.mapping.DataFormat;
import com.lanritec.belvarex.pub.context.ILockProvider;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.BadClassDefinitionException;
import com.lanritec.belvarex.pub.database.BadInputException;
import com.lanritec.belvarex.pub.database.BadInstanceDataException;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.ConfigurationException;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.DatabaseTable;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.RuleSetSpecification;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.io.PrintWriter;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

public interface PRDataProvider extends SubsystemProvider {
	/**
	 * Interface fields are implicitly public static final, so register runs once, when the
	 * interface is initialized, and its return value is kept as VERSION.
	 */
	String VERSION = ModuleVersion.register("$Id: PRDataProvider.java 204333 2016-07-20 12:15:03Z devuser $");

	DeferredOperations getDeferredOperationsForUpdate(EngineDatabase eng);

	/**
	 * Returns the dependent rulesets as a RulesetList for the given RuleSetSpecification and may
	 * throw DatabaseException.
	 */
	RulesetList invokeRuleResolutionGetDependentRuleSetList(RuleSetSpecification ruleSet_arg, EngineDatabase eng_arg)
			throws DatabaseException;

	/**
	 * Returns void and declares no checked exception, so its output can reach the caller only
	 * through listToExpand_arg or through side effects on eng_arg.
	 */
	void invokeRuleResolutionAddDependentRulesets(RuleSetSpecification ruleSet_arg,
			List<RuleSetSpecification> listToExpand_arg, EngineDatabase eng_arg);

	/**
	 * Returns a raw List and takes a plain Database rather than an EngineDatabase, so elements
	 * come back as Object and need a cast.
	 */
	List invokeRuleResolutionGetRulesForName(StringMap params, Database eng);

	/**
	 * Declares two checked exceptions, BadClassDefinitionException and DatabaseException, so
	 * callers must handle or rethrow both.
	 */
	SimpleRuleCandidateIterator invokeRuleResolutiongetRuleCandidateIterator(EngineClassDefinition.I classinfo,
			String mustUseVer, ClassDefinition classDef, EngineDatabase eng)
			throws BadClassDefinitionException, DatabaseException;

	/**
	 * cachedCandidates is typed Object, so the compiler checks nothing about what is passed; the
	 * RuleChooser is supplied by the caller.
	 */
	RuleCandidate invokeRuleResolutionFilterCachedCandidates(ClassDefinition classDef, String baseName,
			Object cachedCandidates, RuleChooser ruleChooser, EngineDatabase eng) throws DatabaseException;

	/**
	 * Has exactly the same parameters and exception as the method above; the two differ only in
	 * name, so callers select behaviour by which one they call.
	 */
	RuleCandidate invokeRuleResolutionFilterCachedCandidatesAlwaysReturnsCandidate(ClassDefinition classDef,
			String baseName, Object cachedCandidates, RuleChooser ruleChooser, EngineDatabase eng)
			throws DatabaseException;

	/**
	 * Answers for a rule name and its base name in the context of the given PRThread; the lookup
	 * can fail with DatabaseException.
	 */
	boolean hasCircumstancedVersion(String name, String baseName, PRThread thread) throws DatabaseException;

	long getOPTIMETHRESHOLD();

	void invokeDatabaseConfigurationValidateDBPage(ClipboardPage pgValue, PRThread thread);

	void invokeDatabaseConfigurationValidateDependencies(ClipboardPage databasePage);

	String invokeDatabaseConfigurationRetrieveEncryptedPassword(String passwordLabel, String encryptedPassword);

	/**
	 * Classifies an SQLException with a boolean answer, without wrapping it.
	 */
	boolean invokeExceptionInformationIsConnectionException(SQLException ex);

	/**
	 * Builds and returns a DatabaseException rather than throwing it, so the caller decides
	 * whether and where to throw; aInserts is an array of strings supplied with the SQL text and
	 * database name.
	 */
	DatabaseException invokeExceptionInformationCreateExceptionDueToDBFailure(SQLException ex, int aSeverity,
			String aDescr, String aDBName, String aSQL, String[] aInserts);

	/**
	 * Runs against a DatabaseConnection the caller supplies; indexes is a raw List, so element
	 * types are not checked at compile time.
	 */
	boolean invokeIndexerReWriteIndexes(DatabaseConnection connection, List indexes, EngineDatabase eng,
			ClipboardPage algorithmsPage, boolean isFromIndexApply);

	/**
	 * Writes to a PrintWriter the caller supplies; the next method instead returns a List of
	 * PegaLockReportDTO.
	 */
	void invokeLockManagerDumpLockInfo(PrintWriter pw);

	List<PegaLockReportDTO> getLockInformationReport();

	boolean invokeRuleChooserRulesAreAsGood(RuleCharacteristics cand1, RuleCharacteristics cand2);

	void invokeChangedPropertyListsRemoveFromChangeList(ClipboardProperty pg);

	/**
	 * Declares no checked exception, unlike the getConnectionManager overloads below, which all
	 * throw DatabaseException.
	 */
	ConnectionManager getDatabaseImplConnectionManager();

	DatabaseInformationMap getDatabaseInformationMap();

	TableInformationMap getTableMap();

	UsageDataExtractor getUsageDataExtractor();

	UsageDataRequestGenerator getUsageDataRequestGenerator();

	ClassMap getClassMap();

	ConnectionManagerConstants getConnectionManagerConstants();

	/**
	 * Three overloads: no context, a PRThread, or a PRThread plus useCache and cleanupAfterDestroy
	 * flags; each can throw DatabaseException.
	 */
	ConnectionManager getConnectionManager() throws DatabaseException;

	ConnectionManager getConnectionManager(PRThread thread) throws DatabaseException;

	ConnectionManager getConnectionManager(boolean useCache, boolean cleanupAfterDestroy, PRThread thread)
			throws DatabaseException;

	/**
	 * Three overloads select a CacheContainer with no argument, by thread, or by schema name; the
	 * thread form takes an IPRThread, not a PRThread.
	 */
	CacheContainer getCacheContainer();

	CacheContainer getCacheContainer(IPRThread thread);

	CacheContainer getCacheContainer(String schemaName);

	/**
	 * Looks up a javax.sql.DataSource by database name and reports failure as DatabaseException.
	 */
	DataSource findDataSource(String dbName) throws DatabaseException;

	/**
	 * enableCache and disableCache take no arguments; isCacheEnabled takes a PRThread while
	 * isCacheEnabledGlobally takes none, so the two queries can answer for different scopes.
	 */
	void enableCache();

	void disableCache();

	boolean isCacheEnabled(PRThread thread);

	boolean isCacheEnabledGlobally();

	/**
	 * The getters from here through getReportStatistics return helper objects and declare no
	 * checked exceptions.
	 */
	Compress getCompress();

	DatabaseUtilsCommon getDatabaseUtilsCommon();

	InstanceNameAPI getInstanceName();

	Lister getLister();

	PageDatabaseMapper getPageDatabaseMapper();

	/**
	 * Each StaticCaller method returns a nested StaticI type; among these classes only
	 * EngineDictionary also has an instance-type getter, returning EngineDictionary.I.
	 */
	BasicReference.StaticI getBasicReferenceStaticCaller();

	PropertyReference.StaticI getPropertyReferenceStaticCaller();

	EngineDictionary.I getEngineDictionary();

	EngineDictionary.StaticI getEngineDictionaryStaticCaller();

	ClipboardPageFactory.StaticI getClipboardFactoryStaticCaller();

	ClipboardUtilities.StaticI getClipboardUtilitiesStaticCaller();

	ComparePagesAPI.StaticI getComparePagesAPIStaticCaller();

	DeclarativeSupport.StaticI getDeclarativeSupportStaticCaller();

	PageMetaData.StaticI getPageMetaDataStaticCaller();

	PropertyReferencePool.StaticI getPropertyReferencePoolStaticCaller();

	Sorter.StaticI getSorterStaticCaller();

	StorageStreamCommon.StaticI getStorageStreamCommonStaticCaller();

	ClassInfoConclusion.StaticI getClassInfoConclusionStaticCaller();

	DictionaryCache.StaticI getDictionaryCacheStaticCaller();

	PropertyInfoBaseAPI.StaticI getPropertyInfoBaseStaticCaller();

	PropertyInfoAPI.StaticI getPropertyInfoStaticCaller();

	PropertyInfoConclusion.StaticI getPropertyInfoConclusionStaticCaller();

	OverriddenBelvaRexConclusion.StaticI getOverriddenBelvaRexConclusionStaticCaller();

	PropertyAliasInfoConclusion.StaticI getPropertyAliasInfoConclusionStaticCaller();

	PaaSHelperAPI.StaticI getPaaSHelperStaticCaller();

	ReportStatistics getReportStatistics();

	/**
	 * All three overloads take an IPRThread and may throw ConfigurationException; the second adds
	 * an isRequestorSystem flag and the third a schema name.
	 */
	Database ctorDatabaseImpl(IPRThread thread) throws ConfigurationException;

	Database ctorDatabaseImpl(IPRThread thread, boolean isRequestorSystem) throws ConfigurationException;

	Database ctorDatabaseImpl(IPRThread thread, String schemaName) throws ConfigurationException;

	BaseDBConnInfo ctorBaseDBConnInfo(int NETWORK_TYPE);

	/**
	 * Two overloads that may throw BadClassDefinitionException; the second adds two PALCount
	 * arrays before its Database argument.
	 */
	BasicListSpecification ctorBasicListSpecification(String className, String tableName,
			boolean classSensitiveLocate, boolean searchEntireTree, Database eng) throws BadClassDefinitionException;

	BasicListSpecification ctorBasicListSpecification(String className, String tableName,
			boolean classSensitiveLocate, boolean searchEntireTree, PALCount[] palCountArray,
			PALCount[] palCountArrayExtra, Database database) throws BadClassDefinitionException;

	/**
	 * Builds from a ClipboardPage and needs an EngineDatabase, where the basic form above accepts
	 * any Database; failure is a DatabaseException.
	 */
	PageListSpecification ctorPageListSpecification(ClipboardPage page, boolean classSensitiveLocate,
			boolean searchUp, EngineDatabase eng) throws DatabaseException;

	/**
	 * Two overloads, with and without an isInstallRun flag; both may throw DatabaseException.
	 */
	Bootstrap ctorBootstrap(boolean isInstallRun) throws DatabaseException;

	Bootstrap ctorBootstrap() throws DatabaseException;

	/**
	 * Three overloads parse a key String; the two-flag form names its first argument
	 * pageDefinitionKey, and none declares a checked exception.
	 */
	KeyParser ctorKeyParser(String key);

	KeyParser ctorKeyParser(String key, boolean keysFormatOnlyFirstValues);

	KeyParser ctorKeyParser(String pageDefinitionKey, boolean flagValue, boolean getFromClipboardProperty);

	PageRuleCandidate ctorPageRuleCandidate(ClipboardPage page);

	IRulesetContext ctorRulesetContext(ClipboardPage rulePage, EngineDatabase eng) throws DatabaseException;

	RuleSetMaint ctorRuleSetMaint();

	RuleSetMaint ctorRuleSetMaint(int limit);

	RDBListSpecification ctorRDBListSpecification(String str, ClipboardPage pgValue, Database db) throws DatabaseException;

	/**
	 * Accessors for schema, validation and comparison helpers; none takes arguments except the
	 * getMetaDataLogger overload that takes a timestamp string.
	 */
	IColPopulation getColumnPopulator();

	IDatabaseValidationUtils getDatabaseValidationUtils();

	INoDBAUtils getNoDBAUtils();

	IChangeLogExt getMetaDataLogger();

	ISchemaChangesAPI getCustomerSchemaChanges();

	ISchemaChangesAPI getShippedSchemaChanges();

	PegaCompareTools getCompareTools();

	IUpgradeApplicationSchema getUpgradeApplicationSchemaImpl();

	IChangeLogExt getMetaDataLogger(String changedTimeStamp);

	/**
	 * Takes a rule name plus two sets of rule names and returns a boolean; both sets are passed in
	 * by the caller.
	 */
	boolean determineIfPreRequisitesAreGood(String testRule, Set<String> preReqRules, Set<String> createdRules);

	ClipboardPage getPageFromRuleCacheForRuleResolution(EngineDatabase eng, boolean finalrulesonly,
			EngineClassDefinition.I classinfo, String baseName);

	List<String> getPropertiesForRuleResolution(boolean includeCircumstanced);

	EngineClassDefinition.I getClass(String rulesClass);

	PRGatewayPagesInfo getGWPagesInfo();

	@Deprecated
	void resolveReferences(ClipboardPage pgValue, ParameterPage pgparm, PRThread thread);

	DeclarativePageInstanceContainer getDeclarativePageInstanceContainer(
			DeclarativePageConstantsAPI.Scope useDeclarativePageCaching, DeclarativePageConstantsAPI.Type allThreads);

	DataPageTelemetry getDataPageTelemetry();

	/**
	 * Receives an existing container as its first argument, along with a store key, a type string,
	 * a DataPageDefinitionProvider and a ClipboardObject, and returns a container.
	 */
	DeclarativePageInstanceContainer getDPIContainerForCaching(
			DeclarativePageInstanceContainer dPIContainerForCaching0, String storeKey, String type,
			DataPageDefinitionProvider dPageCache, ClipboardObject pgObj);

	DeclarativePageInstanceContainer getSyncDeclarativePageInstanceContainer();

	String getHistoryClassName(String mapSourceClass, EngineDatabase eng);

	Map<String, OutputData> parseExtractTree(ClipboardPage pgExtractNode, EngineDatabase eng);

	void extractWorkObject(ClipboardPage pgExtractTree, ExtractInfo extractInfo, EngineDatabase eng);

	void executeDeferredSQL(ClipboardPage execPg, EngineDatabase eng);

	/**
	 * sqlToTranslate is a mutable StringBuilder, so a result can be written into the caller's
	 * buffer while the boolean is reported separately; may throw DatabaseException.
	 */
	boolean translateSQL(StringBuilder sqlToTranslate, Database db, ClassDefinition classDef, boolean flag)
			throws DatabaseException;

	/**
	 * Builds from a page, a ParameterPage and a PRThread; compare the getNativeSQLBuilder overload
	 * further down, which takes the same three kinds of argument in a different order.
	 */
	IRDSqlGenerator getRDSqlGenerator(ClipboardPage page, ParameterPage pgparm, PRThread thread);

	String getWorkPoolOrImplClass(String className, boolean forWorkPool);

	String removeTokenFromExpression(String filter, String token);

	boolean isMultiTenantEnvironment();

	/**
	 * The caller supplies the ISQLSelectQueryCreator along with the page and Database; may throw
	 * DatabaseException.
	 */
	SQLListSpecification createSQLListSpec(ClipboardPage page, Database eng, ISQLSelectQueryCreator queryExecuter)
			throws DatabaseException;

	/**
	 * Takes the raw FirstLevelCandidateResults type, so any parameterization returned by the
	 * borrow methods that follow can be passed without a cast. The three
	 * borrowFirstLevelCandidateResults overloads accept an Iterator, a List or an array of any
	 * RuleCandidate subtype and may throw DatabaseException, while borrowFirstLevelCandidatesQuery
	 * takes a Class<T> and declares no checked exception.
	 */
	void releaseFirstLevelCandidatesObject(FirstLevelCandidateResults candidatesResult);

	<T extends RuleCandidate> FirstLevelCandidateResults<T> borrowFirstLevelCandidateResults(Iterator<T> iter,
			RulesetList rulesets, EngineClassDefinition.I classinfo, boolean isStaticRD) throws DatabaseException;

	<T extends RuleCandidate> FirstLevelCandidateResults<T> borrowFirstLevelCandidateResults(List<T> listRules,
			RulesetList rulesets, EngineClassDefinition.I classinfo, boolean isStaticRD) throws DatabaseException;

	<T extends RuleCandidate> FirstLevelCandidateResults<T> borrowFirstLevelCandidateResults(T[] arrayRules,
			RulesetList rulesets, EngineClassDefinition.I classinfo, boolean isStaticRD) throws DatabaseException;

	<T extends RuleCandidate> FirstLevelCandidateQuery<T> borrowFirstLevelCandidatesQuery(Class<T> clazz,
			RulesetList rulesets, EngineClassDefinition.I classinfo, boolean isStaticRD);

	/**
	 * Both take a CacheContainer.ConditionalOperation callback; this form takes only the callback,
	 * the next also a schema name.
	 */
	void forEachQualifyingCacheContainer(CacheContainer.ConditionalOperation conditionalOperation)
			throws DatabaseException;

	void forQualifyingCacheContainer(String pegaSchema, CacheContainer.ConditionalOperation conditionalOperation)
			throws DatabaseException;

	/**
	 * These report helpers all take a page and a PRThread; generateQueryWithPreparedValues also
	 * takes a ParameterPage and returns the query as a String.
	 */
	void executeReport(ClipboardPage pgValue, ParameterPage reportParamPage, PRThread thread);

	void checkReportGuardrails(ClipboardPage data, PRThread callers);

	String generateQueryWithPreparedValues(ClipboardPage page, ParameterPage reportParameterPage, PRThread tempThread);

	/**
	 * Returns an INativeSQLBuilder with no arguments; the overload further down builds a
	 * NativeSQLBuilder from report pages and may throw BadInputException.
	 */
	INativeSQLBuilder getNativeSQLBuilder();

	/**
	 * Three ways to run a builder's SQL: with a class name and no result, as a ResultSetPackager,
	 * or as a List of StringMap.
	 */
	void executeNativeSQL(String strClassName, INativeSQLBuilder nativeSQLBuilder, PRThread thrd);

	ResultSetPackager executeNativeSQLReturnResultSet(INativeSQLBuilder nativeSQLBuilder, PRThread thrd);

	List<StringMap> executeNativeSQL(INativeSQLBuilder nativeSQLBuilder, PRThread thrd);

	IRDCommonUtils getRDCommonUtils();

	IContentBuilder getContentBuilder();

	RecentsUtils getRecentsUtils();

	String formatDBIdentifierWithCorrectCase(String str, IDatabaseInformation.IdentifierCase column);

	/**
	 * Built from a Map of String keys to Object values, so the compiler does not check the
	 * entries.
	 */
	ILockProvider getDBLockProvider(Map<String, Object> inputDetail);

	void executeCommandLineExtract(String[] args, PRThread mainPRThread);

	void clearExtractXSDCache(String className, PRThread thread);

	/**
	 * Works with a DatabaseConnection the caller supplies, taking a source and a destination
	 * EngineDatabaseTable; may throw DatabaseException.
	 */
	void migrateInstances(String pyTableName, EngineDatabaseTable srcTable, EngineDatabaseTable destTable,
			DatabaseConnection conn) throws DatabaseException;

	List<ClipboardPage> createIndexInstanceForContextPageAndPurpose(PublicAPI api,
			ClipboardPage currentPage_temp_for_index, int contextPageOffset, IndexDefinition indexDefinition,
			ClipboardPage pgValue);

	RecordManagement getRecordManager();

	LegacySchemaChangeUtility getLegacySchemaChangeUtility();

	/**
	 * Declares BadInputException, a checked exception the no-argument overload does not.
	 */
	NativeSQLBuilder getNativeSQLBuilder(ParameterPage pgparm, ClipboardPage reportDocumentPage, PRThread thread)
			throws BadInputException;

	ReportContent getSearchSecurityFilterInfo(String rowData, List<String> columnData, String sessionPzUserName,
			PRThread thread_arg, boolean avoidRunAs);

	/**
	 * The Filter argument is the sql-generation model type, and the result is a List of Strings.
	 */
	List<String> getDescendantsForClass(String className, Filter classFilter, PRThread threadsLevelSystem);

	ChangeLogReader getChangeLogReader();

	/**
	 * Accepts a ClipboardPageAPI rather than a ClipboardPage, together with an application scope
	 * String.
	 */
	String getXML(ClipboardPageAPI pgValue, String applicationScope);

	boolean isObjClassORed(List<String> classNames, String objClass);

	ClipboardDataStreamMapper getClipboardDataStreamMapper(DataFormat json);

	String getJson(ClipboardPage pgValue, boolean excludeDataPageKeys, StringMap params);

	void populateDistinctValuesForProperties();

	/**
	 * Declares DatabaseException, unlike most getters in this interface.
	 */
	EngineConnectionBroker getConnectionBroker() throws DatabaseException;

	String decryptPasswordIfEncrypted(String propertyValue);

	/**
	 * Takes no arguments and returns nothing, so any effect lands on state outside the call.
	 */
	void postInitialize();

	boolean useQuotedColumnNames(String columnName);

	String preProcessQueryAndUpdatePreparedInserts(String srcTable, Map<String, Value> missingCols,
			List<Object> missingColValues);

	/**
	 * Reads from a ResultSet and its ResultSetMetaData supplied by the caller; SQLException and
	 * BadInstanceDataException are both checked and must be handled.
	 */
	byte[] getStreamBytes(ResultSet rs1, ResultSetMetaData rsmdo) throws BadInstanceDataException, SQLException;

	/**
	 * Accessors for the SQL runner and the results loggers declare no checked exception, while the
	 * archive, indexer and crawler save methods themselves throw DatabaseException.
	 */
	LegacyQueryRunner getLegacyQueryRunner();

	ArchiveResultsLogger getArchiveResultsLogger();

        IndexerResultsLogger getIndexResultsLogger();

         CrawlerResultsLogger getCrawlerResultsLogger();

        PurgeResultsLogger getPurgeResultsLogger();

        /**
         * Takes five String arguments in a fixed order and may throw DatabaseException.
         */
        DatabaseTable ctorDatabaseTable(String pyDbName, String pyDbPass, String pyDbAlias, String pyDsName, String pyDatabaseName) throws DatabaseException;

        BlobReaderFactory getBlobReaderFactory();

	void saveBIPublishedDataModel(PegaAPI api, ClipboardPage pgValue);

	boolean establishSystemTrustWithBI(PRThread prThread);

	/**
	 * Two overloads; the second inserts a throwException flag before the options map, and the
	 * first has no such flag.
	 */
	ClipboardPage invokeBIConnector(String endPointMethod, String restMessageName, String queryString,
			Map<String, String> options);

	ClipboardPage invokeBIConnector(String endPointMethod, String restMessageName, String queryString, boolean throwException,
			Map<String, String> options);

	/**
	 * Both take a Database and a login ID String; one returns an int level, the other a
	 * ClipboardPage.
	 */
	int getProductionLevel(Database db, String azLoginID);

	ClipboardPage getDataAdminSystemPage(Database db, String azLoginID);

	String getSystemNameValue();
}
