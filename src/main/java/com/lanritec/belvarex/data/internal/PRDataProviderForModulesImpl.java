/*
 * A facade for modules that forwards most calls to a wrapped PRDataProvider, passing either the
 * caller's thread or the one from ThreadContainer.get(). Some methods skip the provider and reach
 * the current thread's database or dictionary directly, casting them to concrete types such as
 * PegaDatabase, EngineDatabase and DictionaryImpl. Service getters return the shared defaults from
 * Services. Legacy lookups map a requested type, and sometimes a string qualifier, to a concrete
 * class or a new instance, and throw IllegalArgumentException for anything they do not recognise.
 * The only instance state is the wrapped provider.
 */
package com.lanritec.belvarex.data.internal;

import com.google.common.annotations.VisibleForTesting;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.PRDataProvider;
import com.lanritec.belvarex.data.external.PRDataProviderForModules;
import com.lanritec.belvarex.data.external.access.BasicListSpecification;
import com.lanritec.belvarex.data.external.access.ConnectionManager;
import com.lanritec.belvarex.data.external.access.DatabaseTableKey;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.access.EngineDatabaseTable;
import com.lanritec.belvarex.data.external.access.InstanceNameAPI;
import com.lanritec.belvarex.data.external.access.TableInformation;
import com.lanritec.belvarex.data.external.access.TableInformationMap;
import com.lanritec.belvarex.data.external.dictionary.ClassMap;
import com.lanritec.belvarex.data.external.dictionary.EngineClassDefinition;
import com.lanritec.belvarex.data.external.query.ReportQueryDefinitionFactory;
import com.lanritec.belvarex.data.external.rd.model.ReportContent;
import com.lanritec.belvarex.data.external.service.ClipboardService;
import com.lanritec.belvarex.data.external.service.CommonsService;
import com.lanritec.belvarex.data.external.service.HealthCheckService;
import com.lanritec.belvarex.data.external.service.LogicService;
import com.lanritec.belvarex.data.external.service.ModelConversionService;
import com.lanritec.belvarex.data.external.service.ObjClassFilterService;
import com.lanritec.belvarex.data.external.service.PreparedValueService;
import com.lanritec.belvarex.data.external.service.ResolutionServices;
import com.lanritec.belvarex.data.external.service.ResolverService;
import com.lanritec.belvarex.data.external.service.SearchEventService;
import com.lanritec.belvarex.data.external.service.SecurityPolicyService;
import com.lanritec.belvarex.data.external.service.SymbolicDateService;
import com.lanritec.belvarex.data.external.service.ValidationsService;
import com.lanritec.belvarex.data.internal.bi.BIHttpConnectorImpl;
import com.lanritec.belvarex.data.internal.dictionary.ClassMapDatabasePageReader;
import com.lanritec.belvarex.data.internal.dictionary.ClassMapPageReader;
import com.lanritec.belvarex.data.internal.dictionary.DictionaryImpl;
import com.lanritec.belvarex.data.internal.rd.ReportSource;
import com.lanritec.belvarex.data.internal.rd.query.ESExecutor;
import com.lanritec.belvarex.data.internal.rd.query.RDBMSExecutor;
import com.lanritec.belvarex.data.internal.rd.query.ReportQueryDefinitionFactoryImpl;
import com.lanritec.belvarex.data.internal.rd.query.resolution.es.DefaultESQueryResolvers;
import com.lanritec.belvarex.data.internal.rd.query.resolution.es.context.LegacyResolutionContextTransformer;
import com.lanritec.belvarex.data.internal.rd.query.resolution.es.inject.MergedExecutionResolverProvider;
import com.lanritec.belvarex.data.internal.rd.query.resolution.es.inject.MergedValidationResolverProvider;
import com.lanritec.belvarex.data.internal.rd.service.Services;
import com.lanritec.belvarex.data.internal.sqlapi.NativeSQLBuilderImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.INativeSQLBatchExecutor;
import com.lanritec.belvarex.priv.database.PegaDatabase;
import com.lanritec.belvarex.priv.database.ResultSetPackager;
import com.lanritec.belvarex.priv.database.schema.PegaSchemaDesigner;
import com.lanritec.belvarex.priv.database.sqlgen.INativeSQLBuilder;
import com.lanritec.belvarex.priv.database.sqlgen.constants.PropertyType;
import com.lanritec.belvarex.priv.database.sqlgen.model.Filter;
import com.lanritec.belvarex.priv.database.sqlgen.model.Value;
import com.lanritec.belvarex.priv.database.uploadutility.PegaDataUploader;
import com.lanritec.belvarex.priv.reports.utility.IRDCommonUtils;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.BadClassDefinitionException;
import com.lanritec.belvarex.pub.database.BadInstanceDataException;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.PRDateFormat;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.search.external.bi.BIHttpConnector;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.platform.datastore.query.PhysicalQueryExecutor;
import com.lanritec.platform.logicalqueryservice.datastores.QueryExecutionPhase;
import com.lanritec.platform.logicalqueryservice.datastores.QueryValidationPhase;
import com.lanritec.platform.modules.PRModulesProvider;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.inject.Provider;
import javax.sql.DataSource;

/**
 * Keeps no per-call state, so one instance can serve many callers as long as the wrapped provider
 * allows it.
 */
public class PRDataProviderForModulesImpl implements PRDataProviderForModules {

	private static final String VERSION = ModuleVersion.register("$Id:$");
	private static final LogHelper oLog = new LogHelper(PRDataProviderForModulesImpl.class);
	
	/**
	 * Set only in the constructor and never checked for null, so a null provider fails with
	 * NullPointerException on the first forwarded call.
	 */
	PRDataProvider dataProvider;

	public PRDataProviderForModulesImpl(PRDataProvider dataProvider) {
		this.dataProvider = dataProvider;
	}
	
	@Override
	public boolean isObjClassORed(List<String> tokens, String objClassPrefix) {
		return dataProvider.isObjClassORed(tokens, objClassPrefix);
	}
	
	@Override
	public ReportContent getSearchSecurityFilterInfo(String className, List<String> trustedClassNames, String objClassSec, PRThread gRThread,
			boolean isBIFilter) {
		return dataProvider.getSearchSecurityFilterInfo(className, trustedClassNames, objClassSec, gRThread,isBIFilter);
	}

	@Override
	public List<String> getDescendantsForClass(String className, Filter filter, PRThread gThread) {
		
		return dataProvider.getDescendantsForClass(className, filter, gThread);
		
	}

	@Override
	public List<StringMap> executeNativeSQL(INativeSQLBuilder queryBuilder, PRThread gThread) {
		return dataProvider.executeNativeSQL(queryBuilder, gThread);
		
	}

	@Override
	public List<StringMap> executeNativeSQL(INativeSQLBuilder queryBuilder) {
		// Takes the thread bound to the current execution context, so this overload works only
		// where ThreadContainer.get() has a thread to return.
		return dataProvider.executeNativeSQL(queryBuilder, ThreadContainer.get());
	}

	@Override
	public String generateNativeSQL(INativeSQLBuilder queryBuilder) {
		// The flag is set on the caller's builder and never reset, so the builder stays in this
		// mode after the call returns.
		queryBuilder.setReplacePreparedValues(true);
		// The executor's generic result is cast to String, which assumes this report source yields
		// the SQL text; any other result type would raise ClassCastException here.
		return (String) ReportSource.NATIVE_SQL_PREPAREDVALS_REPLACED.getReportExecutor()
				.execute(queryBuilder, queryBuilder.getParameterPage(), ThreadContainer.get());
	}

	@Override
	public ClipboardPage executeNativeSQL(String resultsPageName,
			INativeSQLBuilder queryBuilder, PRThread gThread) {
		// The provider writes the rows into a clipboard page named resultsPageName on gThread and
		// its own return value is ignored; the next line then reads that same page back by name,
		// so both steps must use the same thread.
		dataProvider.executeNativeSQL(resultsPageName, queryBuilder, gThread);
		return gThread.getPage(resultsPageName);
	}

	@Override
	public IRDCommonUtils getRDCommonUtils() {
		return dataProvider.getRDCommonUtils();
	}

	@Override
	public INativeSQLBuilder getNativeSQLBuilder() {
		return dataProvider.getNativeSQLBuilder();
	}

	/**
	 * This method is only for writing unit tests.
	 * 
	 * @return An instance of NativeSQLBuilder
	 */
	@Override
	@VisibleForTesting
	public INativeSQLBuilder getNativeSQLBuilderInstance() {
		// Returns the static NativeSQLBuilderImpl instance directly and does not go through the
		// wrapped provider as getNativeSQLBuilder does.
		return NativeSQLBuilderImpl.getInstance();
	}

	@Override
	public EngineClassDefinition.I getClass(String aClassName) {
		return dataProvider.getClass(aClassName);		
	}

	@Override
	public ConnectionManager getConnectionManager() throws DatabaseException {
		return dataProvider.getConnectionManager();
	}

	@Override
	public PegaSchemaDesigner getPegaSchemaDesigner(String databaseName, PRThread thread) throws DatabaseException {			
		// Uses the database of the thread that was passed in, not ThreadContainer's, and needs it
		// to be a PegaDatabase or the cast fails.
		PegaDatabase pegadb = (PegaDatabase)thread.getPublicAPI().getDatabase();
		
		return pegadb.getPegaSchemaDesigner(databaseName);
	}

	@Override
	public TableInformationMap getTableMap() {
		return dataProvider.getTableMap();
	}

	@Override
	public BasicListSpecification ctorBasicListSpecification(String aInstanceClassName, String aObjectClassName,
			boolean aFilterForRuleResolution, boolean aCheckSecurity, Database aDB)
			throws BadClassDefinitionException {
		return dataProvider.ctorBasicListSpecification(aInstanceClassName, aObjectClassName, aFilterForRuleResolution, aCheckSecurity, aDB);
	}

	@Override
	public InstanceNameAPI getInstanceName() {
		return dataProvider.getInstanceName();
	}

	@Override
	public ClassMap getClassMap() {
		return dataProvider.getClassMap();
	}

	@Override
	public ResultSetPackager executeNativeSQLReturnResultSet(INativeSQLBuilder queryBuilder,
			PRThread gRThread) {
		return dataProvider.executeNativeSQLReturnResultSet(queryBuilder, gRThread);
	}

	@Override
	public DataSource findDataSource(String aJNDIName) {
		// The checked DatabaseException is rethrown wrapped in the unchecked PRRuntimeException,
		// because this override declares no checked exceptions.
		try {
			return dataProvider.findDataSource(aJNDIName);
		} catch (DatabaseException e) {
			throw new PRRuntimeException(e);
		}
	}

	@Override
	public String decryptPasswordIfEncrypted(String aPassword) {
		return dataProvider.decryptPasswordIfEncrypted(aPassword);
	}

	@Override
	public String preProcessQueryAndUpdatePreparedInserts(String query, Map<String, Value> prepValueMap, List<Object> prepInserts) {
		return dataProvider.preProcessQueryAndUpdatePreparedInserts(query,prepValueMap, prepInserts);
	}

	@Override
	public byte[] getStreamBytes(ResultSet aResultSet, ResultSetMetaData resultData)
			throws BadInstanceDataException, SQLException {
		return dataProvider.getStreamBytes(aResultSet, resultData);
	}
	@Override
	public INativeSQLBatchExecutor createNativeSQLBatch(INativeSQLBuilder aNativeSQLBuilder) {
		// Relies on the current thread's database being a PegaDatabase; any other Database
		// implementation causes ClassCastException.
		return  ((PegaDatabase) ThreadContainer.get().getDatabase()).createNativeSQLBatch(aNativeSQLBuilder);
	}

	@Override
	public PegaDataUploader getDataUploader() throws DatabaseException {
		return ((EngineDatabase) ThreadContainer.get().getDatabase()).getDataUploader();
	}
	
	@Override
    public int getDatabaseType() throws DatabaseException {
		// Reads the connection info registered under the database name "PegaDATA" and returns its
		// type code as given, without interpreting it.
		return ThreadContainer.get().getDatabase().getDBInfo("PegaDATA").getDatabaseType();
	}

	@Override
	public ClipboardPage open(StringMap instanceKeys, boolean checkSecurity)
			throws DatabaseException {
		// Opens the instance identified by instanceKeys through the current thread's database,
		// with checkSecurity passed straight through.
		return ThreadContainer.get().getDatabase().open(instanceKeys, checkSecurity);
	}

	/**
	 * Returns null in three cases: the class is unknown, the class resolves to no table, or the
	 * lookup throws DatabaseException, which is logged rather than propagated.
	 */
	@Override
	public TableInformation getTableInformation(String aClassName) {

		TableInformation tableInformation = null;
		try	{		
			// Reuses getDatabaseTable, which already logs and returns null on its own failures, so
			// only the map lookup below can reach the catch block.
			EngineDatabaseTable tableName = getDatabaseTable(aClassName);			
			if( tableName != null )
			{
				DatabaseTableKey tableKey = new DatabaseTableKey(tableName);
				EngineDatabase db = (EngineDatabase)(ThreadContainer.get().getDatabase());
				// Looks up the table's key in the provider's shared table map, passing the current
				// thread's database, which must be an EngineDatabase for the cast above to
				// succeed.
				tableInformation = dataProvider.getTableMap().get(tableKey, db);
			}
		} catch (DatabaseException dbe) {
			// The exception is logged together with the class name, and the method then returns
			// null instead of rethrowing.
			oLog.error(String.format("Error while getting table information for %s", aClassName),dbe);
		}

		return tableInformation;
	}

	@Override
	public EngineDatabaseTable getDatabaseTable(String aClassName) {
		EngineDatabaseTable tableName  = null;
		// getDefOrNull returns null for an unknown class name, which is handled next, rather than
		// throwing.
		EngineClassDefinition.I classDef  = dataProvider.getClassMap().getDefOrNull(aClassName);
		if(classDef == null)
		{
			// add a warning and return
			oLog.warnForced("Invalid class [%s] specified in method getDatabaseTable",aClassName );
			return tableName;
		}
		try {			
			// A DatabaseException here is logged and the method returns null, so callers see the
			// same result as for a missing class.
			tableName = classDef.getTable();		
		} catch (DatabaseException dbe) {
			oLog.error(String.format("Error while getting database table for %s", aClassName),dbe);
		}
		return tableName;
	}

	@Override
	public String getDefinedPropertyName(String aClassName, String aColumnName) {
		
		IPRThread gThread = (IPRThread)ThreadContainer.get();
		// Requires the current thread to be an IPRThread whose dictionary is a DictionaryImpl;
		// otherwise one of the two casts throws ClassCastException.
		DictionaryImpl impl = (DictionaryImpl)gThread.getDictionary();
		return impl.getDefinedPropertyName(aClassName, aColumnName);	
		
	}

	@Override
	public String convertToPRPCStandardFormat(String aClassName, String aPropertyName, String aPropertyValue) 
	{
		IPRThread gThread = (IPRThread)ThreadContainer.get();
		DictionaryImpl impl = (DictionaryImpl)gThread.getDictionary();
		// The property name gets a leading dot before lookup, so "pxValue" is queried as
		// ".pxValue", and the pyStringType of its definition is read.
		String propType = impl.fromDefinition(aClassName,"." + aPropertyName, "pyStringType");
		// Only DATETIME properties are converted; values of every other type, and unknown ones,
		// are returned unchanged.
		if (PropertyType.enumOf(propType) ==  PropertyType.DATETIME) {
			// Timestamp.valueOf accepts only the JDBC escape form yyyy-[m]m-[d]d hh:mm:ss[.f...]
			// and throws IllegalArgumentException for any other text, including an empty string.
			Timestamp timestamp = Timestamp.valueOf(aPropertyValue);
			// The timestamp becomes epoch milliseconds, which PRDateFormat.formatIDT turns into
			// the returned string.
			return PRDateFormat.formatIDT(timestamp.getTime());
		}
		return aPropertyValue;
	}

	@Override
	public boolean isMultiTenantEnvironment() {
		return dataProvider.isMultiTenantEnvironment();
	}

	// Services for Modularity
	@Override
	public CommonsService getCommonsService() {
		// Each getter in this group returns the default instance held by Services and builds
		// nothing itself.
		return Services.getDefaultCommonsService();
	}

	@Override
	public ClipboardService getClipboardService() {
		return Services.getDefaultClipboardService();
	}

	@Override
	public PreparedValueService getPreparedValueService() {
		return Services.getDefaultPreparedValueService();
	}

	@Override
	public ResolverService getResolverService() {
		return Services.getDefaultResolverService();
	}

	@Override
	public SecurityPolicyService getSecurityPolicyService() {
		return Services.getDefaultSecurityPolicyService();
	}

	@Override
	public ValidationsService getValidationsService() {
		return Services.getDefaultValidationsService();
	}

	@Override
	public LogicService getLogicService() {
		return Services.getDefaultLogicService();
	}
	
	@Override
	public SymbolicDateService getSymbolicDateService() {
		return Services.getDefaultSymbolicDateService();
	}

	@Override
	public ObjClassFilterService getObjClassFilterService() {
		return Services.getDefaultObjClassFilterService();
	}

	@Override
	public ModelConversionService getModelConversionService() {
		return Services.getDefaultModelConversionService();
	}

	@Override
	public SearchEventService getSearchEventService() {
		return Services.getDefaultSearchEventService();
	}

	@Override
	public HealthCheckService getHealthCheckService() {
		return Services.getDefaultHealthCheckService();
	}

	//Data compatibility in Rule Resolution
	@SuppressWarnings("unchecked")
	@Override
	public <T> Map<Integer, Class<? extends T>> getLegacyQueryPhaseImplementations(Class<T> queryPhaseType) {

		if (QueryExecutionPhase.class.isAssignableFrom(queryPhaseType)) {
			// The raw Map cast drops the generic check. Execution phases are tested before
			// validation phases, so a type assignable to both gets the execution map.
			return (Map<Integer, Class<? extends T>>) (Map) DefaultESQueryResolvers.getExecutionPhasesClasses();
		}

		if (QueryValidationPhase.class.isAssignableFrom(queryPhaseType)) {
			return (Map<Integer, Class<? extends T>>) (Map) DefaultESQueryResolvers.getValidationPhasesClasses();
		}

		// Any phase type other than execution or validation is rejected here.
		throw new IllegalArgumentException("No such legacy implementation: " + queryPhaseType.getCanonicalName());
	}

	@Override
	public <T> Class<? extends javax.inject.Provider> getMergedQueryPhaseProviderImplementation( Class<T> queryPhaseType ) {

		// Returns the Provider class itself, not an instance, and uses the same precedence as
		// getLegacyQueryPhaseImplementations: execution is checked before validation.
		if (QueryExecutionPhase.class.isAssignableFrom(queryPhaseType)) {
			return MergedExecutionResolverProvider.class;
		}

		if (QueryValidationPhase.class.isAssignableFrom(queryPhaseType)) {
			return MergedValidationResolverProvider.class;
		}

		throw new IllegalArgumentException("No such legacy implementation: " + queryPhaseType.getCanonicalName());
	}


	@SuppressWarnings("unchecked")
	@Override
	public <T> T getLegacyImplementationFor( ResolutionServices resolutionServices, Class<T> type ) {

		// Any subtype request for ReportQueryDefinitionFactory gets a new
		// ReportQueryDefinitionFactoryImpl on each call.
		if( ReportQueryDefinitionFactory.class.isAssignableFrom( type ) ) {
			return (T) new ReportQueryDefinitionFactoryImpl();
		}

		throw new IllegalArgumentException("No such legacy implementation: " + type.getCanonicalName());
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> T getLegacyImplementationFor( ResolutionServices resolutionServices, Class<T> type, String qualifier ) {

		// Both the type and the qualifier must match, so "ES" paired with a non-executor type
		// falls through to the exception. Calling equals on the qualifier means a null qualifier
		// throws NullPointerException.
		if (PhysicalQueryExecutor.class.isAssignableFrom(type) && qualifier.equals("ES")) {
			// The supplier defers PRModulesProvider.get() until the executor asks for it, and a
			// fresh DefaultESQueryResolvers is built for every call.
			return (T) ESExecutor.create(resolutionServices, () -> PRModulesProvider.get(), getDefaultESQueryResolvers(resolutionServices));
		}

		if (PhysicalQueryExecutor.class.isAssignableFrom(type) && qualifier.equals("RDBMS")) {
			// The executor is bound to the provider returned by PREngineProvider.getData(), cast
			// to PRDataProviderImpl, not to the wrapped dataProvider field.
			return (T) new RDBMSExecutor((PRDataProviderImpl) PREngineProvider.getData());
		}

		// The type is checked only against Consumer, so the "esContextTransformationEnhancer"
		// qualifier is what picks LegacyResolutionContextTransformer.
		if (Consumer.class.isAssignableFrom(type) && qualifier.equals("esContextTransformationEnhancer")) {
			return (T) new LegacyResolutionContextTransformer();
		}

		throw new IllegalArgumentException("No such legacy implementation: " + type.getCanonicalName());
	}

	private DefaultESQueryResolvers getDefaultESQueryResolvers( ResolutionServices resolutionServices ) {
		// The same deferred supplier is used here, so the modules provider is fetched when the
		// resolvers need it and not when they are built.
		return new DefaultESQueryResolvers( resolutionServices, () -> PRModulesProvider.get() );
	}

	@Override
	public ClipboardPage invokeBIConnector(String restEndPoint, String json,
			String httpMethodName, Map<String, String> requestHttpHeaders) {
		return dataProvider.invokeBIConnector(restEndPoint, json, httpMethodName, requestHttpHeaders);
	}

	/**
	 * Differs from the overload above only by moduleInstantiated, which is passed straight to the
	 * provider.
	 */
	@Override
	public ClipboardPage invokeBIConnector(String restEndPoint, String json,
			String httpMethodName, boolean moduleInstantiated, Map<String, String> requestHttpHeaders) {
		return dataProvider.invokeBIConnector(restEndPoint, json, httpMethodName, moduleInstantiated, requestHttpHeaders);

	}

	@Override
	public Provider<BIHttpConnector> getBIHttpConnectorProviderForModules() {
		// Every get() on the returned Provider creates a new BIHttpConnectorImpl; no connector is
		// shared between callers.
		return () -> new BIHttpConnectorImpl();
	}

	@Override
	public ClassMapPageReader getClassMapPageReader() {
		// Returns a new ClassMapDatabasePageReader on every call.
		return new ClassMapDatabasePageReader();
	}
}
