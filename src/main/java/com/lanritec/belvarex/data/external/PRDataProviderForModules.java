/*
 * Declares the database-side operations that other modules reach through one interface: native SQL
 * execution and generation, class, table and connection metadata lookups, clipboard opens, legacy
 * and query-phase implementation lookup, and BI connector calls. The native SQL methods all start
 * from an INativeSQLBuilder and differ only in what they hand back (row maps, a clipboard page, a
 * packaged result set, a batch executor or the SQL text). Most other members are plain accessors
 * for the database module's services and helpers. No call order is imposed by the interface
 * itself.
 */
package com.lanritec.belvarex.data.external;

import com.google.common.annotations.VisibleForTesting;
import com.lanritec.belvarex.data.external.access.BasicListSpecification;
import com.lanritec.belvarex.data.external.access.ConnectionManager;
import com.lanritec.belvarex.data.external.access.EngineDatabaseTable;
import com.lanritec.belvarex.data.external.access.InstanceNameAPI;
import com.lanritec.belvarex.data.external.access.TableInformation;
import com.lanritec.belvarex.data.external.access.TableInformationMap;
import com.lanritec.belvarex.data.external.dictionary.ClassMap;
import com.lanritec.belvarex.data.external.dictionary.EngineClassDefinition;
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
import com.lanritec.belvarex.data.internal.dictionary.ClassMapPageReader;
import com.lanritec.belvarex.priv.database.INativeSQLBatchExecutor;
import com.lanritec.belvarex.priv.database.ResultSetPackager;
import com.lanritec.belvarex.priv.database.schema.PegaSchemaDesigner;
import com.lanritec.belvarex.priv.database.sqlgen.INativeSQLBuilder;
import com.lanritec.belvarex.priv.database.sqlgen.model.Filter;
import com.lanritec.belvarex.priv.database.sqlgen.model.Value;
import com.lanritec.belvarex.priv.database.uploadutility.PegaDataUploader;
import com.lanritec.belvarex.priv.reports.utility.IRDCommonUtils;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.BadClassDefinitionException;
import com.lanritec.belvarex.pub.database.BadInstanceDataException;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.search.external.bi.BIHttpConnector;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import javax.inject.Provider;
import javax.sql.DataSource;

/**
 * This is an internal interface for database module methods required, but not
 * exposed by exec module.
 */

//TODO: BelvaRex: Revisit this whole package level structure
//TODO: Also revisit PRDataProvider Implementation And PRThread on Initialization of threads
public interface PRDataProviderForModules {

    /**
     * Unlike most sibling interfaces in this package, this constant is a plain literal and is not
     * passed through ModuleVersion.register.
     */
    public static final String VERSION = "$Id:$";

    public boolean isObjClassORed(List<String> objClass, String apath);

    /**
     * The caller passes the query class, the candidate object classes, the repository and the
     * thread explicitly, and bMultiTenantAware selects whether tenant handling applies to the
     * returned ReportContent.
     */
    public ReportContent getSearchSecurityFilterInfo(String OSQueryClass, List<String> oList_ObjClasses, String ctx_Repo,
            PRThread ctx_ThreadObj, boolean bMultiTenantAware);

    /**
     * The Filter argument travels with the class name, so a caller can narrow the descendant list
     * instead of post-filtering the returned names.
     */
    public List<String> getDescendantsForClass(String objClass, Filter f, PRThread threadObject);

    /**
     * Both List-returning overloads give one StringMap per row; this one takes the PRThread
     * explicitly, the next one takes no thread argument.
     */
    public List<StringMap> executeNativeSQL(INativeSQLBuilder builder, PRThread thread);

    public List<StringMap> executeNativeSQL(INativeSQLBuilder builder);

    /**
     * Only this overload returns a ClipboardPage, and queryKey is its only extra input, so callers
     * needing page-shaped results must supply that key.
     */
    public ClipboardPage executeNativeSQL(String queryKey, INativeSQLBuilder builder, PRThread thread);

    /**
     * Returns the SQL text built by the builder rather than any results, which lets callers
     * inspect or log the statement.
     */
    public String generateNativeSQL(INativeSQLBuilder builder);

    public EngineClassDefinition.I getClass(String className);

    /**
     * The checked BadClassDefinitionException forces every caller to handle a class name that
     * cannot be turned into a list specification; entireClassGroup and trackChanges are passed as
     * separate flags together with the Database.
     */
    public BasicListSpecification ctorBasicListSpecification(String className,
                                                              String repository,
                                                              boolean entireClassGroup,
                                                              boolean trackChanges,
                                                              Database db)
        throws BadClassDefinitionException;

    public PegaSchemaDesigner getPegaSchemaDesigner(String tableName, PRThread oThreadObj) throws DatabaseException;

    public IRDCommonUtils getRDCommonUtils();

    public INativeSQLBuilder getNativeSQLBuilder();

    /**
     * The Guava VisibleForTesting marker means this second accessor is exposed for tests;
     * production code is expected to use getNativeSQLBuilder.
     */
    @VisibleForTesting
    public INativeSQLBuilder getNativeSQLBuilderInstance();

    /**
     * Returns a ResultSetPackager instead of converted rows, for callers that handle the result
     * set themselves.
     */
    public ResultSetPackager executeNativeSQLReturnResultSet(INativeSQLBuilder builder, PRThread thread);

    public TableInformation getTableInformation(String tableName);

    public EngineDatabaseTable getDatabaseTable(String tableName);
    
    public ClassMap getClassMap();

    /**
     * Declared to throw DatabaseException, so obtaining the connection manager can fail and
     * callers must handle it.
     */
    public ConnectionManager getConnectionManager() throws DatabaseException;

    public TableInformationMap getTableMap();

    public InstanceNameAPI getInstanceName();

    public DataSource findDataSource(String dsName);

    /**
     * Takes both the ResultSet and its ResultSetMetaData and may fail with either
     * BadInstanceDataException or SQLException.
     */
    public byte[] getStreamBytes(ResultSet rs, ResultSetMetaData md) throws BadInstanceDataException, SQLException;
    
    /**
     * Returns the processed query as a String; prepBindings maps binding names to Value objects
     * and sortedInserts is a List supplied by the caller alongside them.
     */
    public String preProcessQueryAndUpdatePreparedInserts(String query,
            Map<String, Value> prepBindings, List<Object> sortedInserts);

    public String decryptPasswordIfEncrypted(String password);

    /**
     * Produces an INativeSQLBatchExecutor from the same kind of builder used for single
     * executions.
     */
    public INativeSQLBatchExecutor createNativeSQLBatch(INativeSQLBuilder builder);

	public PegaDataUploader getDataUploader() throws DatabaseException;

	public int getDatabaseType() throws DatabaseException;
	/**
	 * checkSecurity lets the caller choose whether security is applied to this open.
	 */
	public ClipboardPage open(StringMap inputRequest, boolean checkSecurity) throws DatabaseException;
	public String getDefinedPropertyName(String clipboardPropertyName, String classId);
    /**
     * Has no public modifier, but interface methods are implicitly public, so it is as accessible
     * as its neighbours.
     */
    String convertToPRPCStandardFormat(String value, String propertyType, String format);
    public boolean isMultiTenantEnvironment();
    /**
     * These getters only hand out the database module's service objects; each returns one service
     * type.
     */
    public CommonsService getCommonsService();
    public ClipboardService getClipboardService();
    public PreparedValueService getPreparedValueService();
    public ResolverService getResolverService();
    public SecurityPolicyService getSecurityPolicyService();
    public ValidationsService getValidationsService();
    public LogicService getLogicService();
    public SymbolicDateService getSymbolicDateService();
    public ObjClassFilterService getObjClassFilterService();
    public ModelConversionService getModelConversionService();
	public SearchEventService getSearchEventService();
	public HealthCheckService getHealthCheckService();
	
     /**
      * Generic lookup keyed by a ResolutionServices value, returning the implementation typed as
      * the requested class.
      */
     public <T> T getLegacyImplementationFor(ResolutionServices resolutionService,
			Class<T> expectedClass);
     
     /**
      * Same lookup with an added serviceName, for when one ResolutionServices value covers several
      * named implementations.
      */
     public <T> T getLegacyImplementationFor(ResolutionServices resolutionService,
 			Class<T> expectedClass, String serviceName);
     
     /**
      * Returns implementation classes for the interface keyed by Integer, not instances, so
      * callers must instantiate them.
      */
     public <T> Map<Integer, Class< ? extends T>> getLegacyQueryPhaseImplementations(
 			Class<T> serviceInterface);
     
     /**
      * Returns a javax.inject Provider class rather than a provider instance.
      */
     public <T> Class< ? extends Provider> getMergedQueryPhaseProviderImplementation(
  			Class<T> serviceInterface);
     /**
      * This overload takes bUseStreamService explicitly; the one below omits that flag and
      * otherwise takes the same arguments.
      */
     public ClipboardPage invokeBIConnector(String resultPageName, String strInvokeConnectorRS,
				String strInvokeConnectorRSMethod, boolean bUseStreamService, Map<String, String> params);
     
     public ClipboardPage invokeBIConnector(String resultPageName, String strInvokeConnectorRS,
				String strInvokeConnectorRSMethod, Map<String, String> params);
     
     /**
      * A javax.inject Provider lets callers obtain a BIHttpConnector through get() each time one
      * is needed instead of holding one.
      */
     public Provider<BIHttpConnector> getBIHttpConnectorProviderForModules();
     
     public ClassMapPageReader getClassMapPageReader();

}
