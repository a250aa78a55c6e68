/*
 * Serves as the data subsystem's entry point. Each method hands the call to a data-layer class
 * (often a static method or a shared getInstance object), builds a new helper, or answers from
 * state kept here. Construction makes the table and database maps and one static caller per data
 * facade. initialize then builds the class map and reads the operation time threshold, cache flag
 * and multi-tenant flag from the exec provider's settings, so the methods that use them depend on
 * it having run. Cache containers are kept per schema in a concurrent map, the connection manager
 * and broker are built lazily under this object's monitor, and rule candidate helpers use the
 * database of the engine thread bound to the current Java thread.
 */
package com.lanritec.belvarex.data.internal;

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
import com.lanritec.belvarex.data.internal.ddlcomp.LegacySchemaChangeUtilityDataModelImpl;
import com.lanritec.belvarex.data.internal.ddlcomp.LegacySchemaChangeUtilityImpl;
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
import com.lanritec.belvarex.pub.util.HashStringMap;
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
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.common.SubsystemProviderImpl;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.internal.access.BaseDBConnInfoImpl;
import com.lanritec.belvarex.data.internal.access.BasicListSpecificationImpl;
import com.lanritec.belvarex.data.internal.access.BootstrapImpl;
import com.lanritec.belvarex.data.internal.access.CacheContainerImpl;
import com.lanritec.belvarex.data.internal.access.ChangeLogImpl;
import com.lanritec.belvarex.data.internal.access.ChangeLogReaderImpl;
import com.lanritec.belvarex.data.internal.access.CompressImpl;
import com.lanritec.belvarex.data.internal.access.ConnectionManagerConstantsImpl;
import com.lanritec.belvarex.data.internal.access.CustomerSchemaChangesImpl;
import com.lanritec.belvarex.data.internal.access.DBLockProviderImpl;
import com.lanritec.belvarex.data.internal.access.DatabaseImpl;
import com.lanritec.belvarex.data.internal.access.DatabaseTableImpl;
import com.lanritec.belvarex.data.internal.access.DatabaseUtilsCommonImpl;
import com.lanritec.belvarex.data.internal.access.DatabaseValidationUtilsImpl;
import com.lanritec.belvarex.data.internal.access.ExceptionInformation;
import com.lanritec.belvarex.data.internal.access.ExtractImpl;
import com.lanritec.belvarex.data.internal.access.Indexer;
import com.lanritec.belvarex.data.internal.access.InstanceName;
import com.lanritec.belvarex.data.internal.access.KeyParserImpl;
import com.lanritec.belvarex.data.internal.access.LegacyQueryRunnerImpl;
import com.lanritec.belvarex.data.internal.access.ListPageHelper;
import com.lanritec.belvarex.data.internal.access.Migrator;
import com.lanritec.belvarex.data.internal.access.NoDBAUtils;
import com.lanritec.belvarex.data.internal.access.PageDatabaseMapperImpl;
import com.lanritec.belvarex.data.internal.access.PageListSpecificationImpl;
import com.lanritec.belvarex.data.internal.access.PageRuleCandidateImpl;
import com.lanritec.belvarex.data.internal.access.RDBListSpecificationImpl;
import com.lanritec.belvarex.data.internal.access.ReportStatisticsImpl;
import com.lanritec.belvarex.data.internal.access.RuleChooserImpl;
import com.lanritec.belvarex.data.internal.access.RuleResolver;
import com.lanritec.belvarex.data.internal.access.RuleSetMaintImpl;
import com.lanritec.belvarex.data.internal.access.RulesetContextImpl;
import com.lanritec.belvarex.data.internal.access.ShippedSchemaChangesImpl;
import com.lanritec.belvarex.data.internal.access.UpgradeApplicationSchemaImpl;
import com.lanritec.belvarex.data.internal.access.paas.PaaSHelper;
import com.lanritec.belvarex.data.internal.clipboard.BasicReferenceImpl;
import com.lanritec.belvarex.data.internal.clipboard.ChangedPropertyListsImpl;
import com.lanritec.belvarex.data.internal.clipboard.ClipboardPageFactoryImpl;
import com.lanritec.belvarex.data.internal.clipboard.ClipboardUtilitiesImpl;
import com.lanritec.belvarex.data.internal.clipboard.DeclarativeSupportImpl;
import com.lanritec.belvarex.data.internal.clipboard.PRGatewayPagesInfoImpl;
import com.lanritec.belvarex.data.internal.clipboard.PageMetaDataImpl;
import com.lanritec.belvarex.data.internal.clipboard.PropertyReferenceImpl;
import com.lanritec.belvarex.data.internal.clipboard.PropertyReferencePoolImpl;
import com.lanritec.belvarex.data.internal.clipboard.SorterImpl;
import com.lanritec.belvarex.data.internal.clipboard.StorageStreamCommonImpl;
import com.lanritec.belvarex.data.internal.clipboard.blobreader.BlobReaderFactoryImpl;
import com.lanritec.belvarex.data.internal.clipboard.compare.ComparePagesAPIImpl;
import com.lanritec.belvarex.data.internal.clipboard.mapping.ClipboardDataStreamMapperFactory;
import com.lanritec.belvarex.data.internal.compare.CompareToolsImpl;
import com.lanritec.belvarex.data.internal.dictionary.ClassInfoConclusionImpl;
import com.lanritec.belvarex.data.internal.dictionary.ClassMapImpl;
import com.lanritec.belvarex.data.internal.dictionary.DictionaryCacheImpl;
import com.lanritec.belvarex.data.internal.dictionary.DictionaryImpl;
import com.lanritec.belvarex.data.internal.dictionary.OverriddenBelvaRexConclusionImpl;
import com.lanritec.belvarex.data.internal.dictionary.PropertyAliasInfoConclusionImpl;
import com.lanritec.belvarex.data.internal.dictionary.PropertyInfoBase;
import com.lanritec.belvarex.data.internal.dictionary.PropertyInfoConclusionImpl;
import com.lanritec.belvarex.data.internal.dictionary.PropertyInfoImpl;
import com.lanritec.belvarex.data.internal.lock.LockManagerImpl;
import com.lanritec.belvarex.data.internal.reports.utility.RDCommonUtils;
import com.lanritec.belvarex.data.internal.sqlapi.NativeSQLBuilderImpl;
import com.lanritec.belvarex.data.internal.store.DatabaseConfigurationImpl;
import com.lanritec.belvarex.data.internal.store.DatabaseInformationMapImpl;
import com.lanritec.belvarex.data.internal.store.DataStoreConfigurationUtils;
import com.lanritec.belvarex.data.internal.store.TableInformationMapImpl;
import com.lanritec.belvarex.data.internal.usagevalidation.UsageDataExtractorImpl;
import com.lanritec.belvarex.data.internal.usagevalidation.UsageDataRequestGeneratorImpl;
import com.lanritec.belvarex.exec.external.util.TenantIdentifier;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.recordmanagement.RecordManagementImpl;
import com.lanritec.belvarex.pub.database.BadClassDefinitionException;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.PRRequestorState;
import com.lanritec.belvarex.session.external.mgmt.PRThreadState;

import com.lanritec.belvarex.data.external.PRDataProvider;
import com.lanritec.belvarex.data.external.ArchiveResultsLogger;
import com.lanritec.belvarex.data.external.CrawlerResultsLogger;
import com.lanritec.belvarex.data.external.IndexerResultsLogger;
import com.lanritec.belvarex.data.external.LegacyQueryRunner;
import com.lanritec.belvarex.data.external.PurgeResultsLogger;
import com.lanritec.belvarex.data.internal.access.UnifiedFirstLevelCandidatesFactory;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import com.lanritec.platform.logicaldatastore.id.IDGenerator;
import com.lanritec.platform.modules.PRModulesProvider;

import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * The engine's data provider: the "Data" subsystem that common.PREngineProvider creates. It hands
 * each call on to the data layer's classes (class map, caches, database interface, clipboard,
 * dictionary, SQL, extract, reports) and holds the data layer's shared objects: the class map,
 * the cache containers of the shared schema and of each tenant, the static callers the data
 * facades forward to, and the record manager.
 */
public class PRDataProviderImpl extends SubsystemProviderImpl implements PRDataProvider
{
  /**
   * Registered with ModuleVersion when the class loads; nothing in this class reads it back.
   */
  private static final String VERSION = ModuleVersion.register("$Id: PRDataProviderImpl.java $");

  /**
   * Shared by all instances; it logs the failures that getDataAdminSystemPage and
   * getDescendantsForClass swallow, turning them into a null page or a short list.
   */
  private static final LogHelper oLog = new LogHelper(PRDataProviderImpl.class);

  /**
   * Setting keys read once in initialize, with defaults 500, true and false; later changes to
   * these settings are not seen, although enableCache and disableCache still flip the cache flag
   * at run time.
   */
  private static final String SETTING_OPTIME_THRESHOLD = "alerts/database/operationTime/threshold";
  private static final String SETTING_CACHE_ENABLED = "database/cacheEnabled";
  private static final String SETTING_MULTI_TENANT = "database/multitenant";

  // Made in initialize(): the class map reads the exec provider's settings when it loads, and the
  // exec provider is constructed after this one.
  private ClassMapImpl mClassMap;
  /**
   * Built with the provider and returned unchanged by getTableMap and getDatabaseInformationMap,
   * so every caller shares the same two maps.
   */
  private final TableInformationMapImpl mTableMap = new TableInformationMapImpl();
  private final DatabaseInformationMapImpl mDatabaseInformationMap = new DatabaseInformationMapImpl();
  /**
   * Holds one cache container per schema key, created lazily by getCacheContainer(String); the
   * null schema is stored under the default shared tenant hash. A concurrent map lets threads of
   * different tenants add containers without locking this provider.
   */
  private final ConcurrentMap<String, CacheContainer> mCacheContainers = new ConcurrentHashMap<String, CacheContainer>();
  /**
   * Volatile, so a call to enableCache or disableCache on one thread is seen at once by
   * isCacheEnabled on the others; it starts true, so caching is on even before initialize reads
   * the setting.
   */
  private volatile boolean mCacheEnabled = true;
  /**
   * Both are built on first request under this object's monitor and kept for the provider's
   * lifetime; the broker wraps the manager, so asking for the broker also creates the manager.
   */
  private com.lanritec.belvarex.data.internal.store.ConnectionBroker mConnectionBroker;
  private com.lanritec.belvarex.data.internal.store.JdbcConnectionManagerImpl mConnectionManager;
  /**
   * Holds 500 until initialize replaces it with the setting, whose own default is also 500, so a
   * missing setting leaves the value unchanged.
   */
  private long mOpTimeThreshold = 500;
  /**
   * False until initialize reads the setting; while it is false, getCacheContainer(IPRThread)
   * sends every thread to the shared container.
   */
  private boolean mMultiTenant = false;

  /**
   * One static helper per facade, made with the provider and returned unchanged by the matching
   * get...StaticCaller method, so all callers of a facade share one helper instance.
   */
  private final BasicReference.StaticI mBasicReferenceStatic = new BasicReferenceImpl.StaticHelper();
  private final PropertyReference.StaticI mPropertyReferenceStatic = new PropertyReferenceImpl.StaticHelper();
  private final EngineDictionary.StaticI mEngineDictionaryStatic = new DictionaryImpl.StaticHelper();
  private final ClipboardPageFactory.StaticI mClipboardFactoryStatic = new ClipboardPageFactoryImpl.StaticHelper();
  private final ClipboardUtilities.StaticI mClipboardUtilitiesStatic = new ClipboardUtilitiesImpl.StaticHelper();
  private final ComparePagesAPI.StaticI mComparePagesStatic = new ComparePagesAPIImpl.StaticHelper();
  private final DeclarativeSupport.StaticI mDeclarativeSupportStatic = new DeclarativeSupportImpl.StaticHelper();
  private final PageMetaData.StaticI mPageMetaDataStatic = new PageMetaDataImpl.StaticHelper();
  private final PropertyReferencePool.StaticI mPropertyReferencePoolStatic = new PropertyReferencePoolImpl.StaticHelper();
  private final Sorter.StaticI mSorterStatic = new SorterImpl.StaticHelper();
  private final StorageStreamCommon.StaticI mStorageStreamCommonStatic = new StorageStreamCommonImpl.StaticHelper();
  private final ClassInfoConclusion.StaticI mClassInfoConclusionStatic = new ClassInfoConclusionImpl.StaticHelper();
  private final DictionaryCache.StaticI mDictionaryCacheStatic = new DictionaryCacheImpl.StaticHelper();
  private final PropertyInfoBaseAPI.StaticI mPropertyInfoBaseStatic = new PropertyInfoBase.StaticHelper();
  private final PropertyInfoAPI.StaticI mPropertyInfoStatic = new PropertyInfoImpl.StaticHelper();
  private final PropertyInfoConclusion.StaticI mPropertyInfoConclusionStatic = new PropertyInfoConclusionImpl.StaticHelper();
  private final PropertyAliasInfoConclusion.StaticI mPropertyAliasInfoConclusionStatic = new PropertyAliasInfoConclusionImpl.StaticHelper();
  private final OverriddenBelvaRexConclusion.StaticI mOverriddenBelvaRexConclusionStatic = new OverriddenBelvaRexConclusionImpl.StaticHelper();
  private final PaaSHelperAPI.StaticI mPaaSHelperStatic = new PaaSHelper.StaticHelper();

  /**
   * Builds only the field objects declared above; nothing that needs another provider is touched
   * until initialize.
   */
  public PRDataProviderImpl()
  {
  }

  //==================================================================================================
  //  Subsystem provider

  @Override
  public void initialize()
  {
    // Until this line runs mClassMap is null, so getClassMap returns null, and getClass and
    // getDescendantsForClass throw NullPointerException.
    mClassMap = new ClassMapImpl();
    // Each setting falls back to the default given when it is absent: 500 for the threshold,
    // caching on, and single tenant. These reads go through the exec provider, so it must already
    // exist when initialize is called.
    mOpTimeThreshold = PREngineProvider.getExec().getSettings().getAsInt(SETTING_OPTIME_THRESHOLD, 500);
    mCacheEnabled = PREngineProvider.getExec().getSettings().getAsBoolean(SETTING_CACHE_ENABLED, true);
    mMultiTenant = PREngineProvider.getExec().getSettings().getAsBoolean(SETTING_MULTI_TENANT, false);
  }

  @Override
  public void postInitialize()
  {
    populateDistinctValuesForProperties();
  }

  @Override
  public PRThreadState ctorPRThreadState(IPRThread aThread)
  {
    // A new data-layer state object is made for each engine thread and each requestor; the sync
    // variant builds a SyncPRDataRequestorStateImpl from the same arguments instead.
    return new PRDataThreadStateImpl(aThread);
  }

  @Override
  public PRRequestorState ctorPRRequestorState(IPRRequestor aRequestor, Map aParams)
  {
    return new PRDataRequestorStateImpl(aRequestor, aParams);
  }

  @Override
  public PRRequestorState ctorSyncPRRequestorState(IPRRequestor aRequestor, Map aParams)
  {
    return new SyncPRDataRequestorStateImpl(aRequestor, aParams);
  }

  //==================================================================================================
  //  Class map, dictionary and caches

  @Override
  public ClassMapImpl getClassMap()
  {
    // Returns the ClassMapImpl itself rather than an interface, so data-layer callers can reach
    // its implementation methods.
    return mClassMap;
  }

  @Override
  public EngineClassDefinition.I getClass(String aClassName)
  {
    // Delegates to the class map's getDefOrNull, so it needs the map that initialize builds.
    return mClassMap.getDefOrNull(aClassName);
  }

  @Override
  public boolean isMultiTenantEnvironment()
  {
    // Fixed in initialize; no method here changes it afterwards.
    return mMultiTenant;
  }

  @Override
  public EngineDictionary.I getEngineDictionary()
  {
    // The dictionary is whatever DictionaryImpl.getDictionary returns; this provider keeps no
    // reference to it.
    return DictionaryImpl.getDictionary();
  }

  @Override
  public TableInformationMap getTableMap()
  {
    // The one table map of the engine: TableInformationMapImpl.getDBTableMap() asks this provider.
    return mTableMap;
  }

  @Override
  public DatabaseInformationMap getDatabaseInformationMap()
  {
    // The one map of the engine: DatabaseInformationMapImpl.getDBInfoMap() asks this provider.
    return mDatabaseInformationMap;
  }

  /** The cache container of the schema (tenant hash) given; created on first use. */
  @Override
  public CacheContainer getCacheContainer(String aSchemaName)
  {
    // A null schema means the shared one and is stored under the default shared tenant hash, so
    // getCacheContainer(null) and a call with that hash return the same container.
    String key = aSchemaName == null ? TenantIdentifier.oDefaultShared.getTenantHash() : aSchemaName;
    // Fast path: after the first call for a key, this read alone answers and no container is
    // built.
    CacheContainer cc = mCacheContainers.get(key);
    if (cc == null)
    {
      // Every schema's container is built with the same builder calls: the default config reader,
      // the runtime engine dependencies and the default collaborators.
      CacheContainer created = new CacheContainerImpl.Builder().useDefaultConfigReader().useRuntimeEngineDependencies().useDefaultCollaborators().build();
      // The get-then-putIfAbsent pair avoids locking. Two threads that miss at the same time may
      // each build a container, but putIfAbsent keeps only the first one stored. For example, A
      // and B both read null for key k; A's putIfAbsent gets null back, so A returns its own
      // container; B gets A's container back and returns that, and B's copy is dropped.
      cc = mCacheContainers.putIfAbsent(key, created);
      if (cc == null)
        cc = created;
    }
    return cc;
  }

  @Override
  public CacheContainer getCacheContainer()
  {
    // The cast selects the String overload; a bare null would be ambiguous between the String and
    // IPRThread overloads and would not compile.
    return getCacheContainer((String) null);
  }

  @Override
  public CacheContainer getCacheContainer(IPRThread aThread)
  {
    // With multi-tenancy off, or with no thread, every caller shares the default container.
    // Otherwise the requestor's tenant ID hash is the key, so two requestors of one tenant share a
    // container. In that case the thread's requestor must not be null.
    if (!mMultiTenant || aThread == null)
      return getCacheContainer();
    return getCacheContainer(aThread.getRequestor().getTenantIDHash());
  }

  @Override
  public void forEachQualifyingCacheContainer(CacheContainer.ConditionalOperation aOperation) throws DatabaseException
  {
    // Walks only the containers that already exist and creates none. ConcurrentHashMap iteration
    // is weakly consistent, so a container added during the walk may or may not be visited. A
    // DatabaseException from an action stops the walk and reaches the caller, and the remaining
    // containers are left untouched.
    for (Map.Entry<String, CacheContainer> entry : mCacheContainers.entrySet())
      if (aOperation.qualifies(entry.getValue()))
        aOperation.action(entry.getValue(), entry.getKey());
  }

  @Override
  public void forQualifyingCacheContainer(String aSchema, CacheContainer.ConditionalOperation aOperation) throws DatabaseException
  {
    // Unlike the loop above, this creates the schema's container if it is missing before testing
    // it. The action receives aSchema as passed, so a null schema reaches it as null even though
    // the container is stored under the default tenant hash.
    CacheContainer cc = getCacheContainer(aSchema);
    if (aOperation.qualifies(cc))
      aOperation.action(cc, aSchema);
  }

  @Override
  public void enableCache()
  {
    // enableCache and disableCache are global switches: each changes one flag for all threads and
    // tenants, and the change lasts until the other one is called.
    mCacheEnabled = true;
  }

  @Override
  public void disableCache()
  {
    mCacheEnabled = false;
  }

  @Override
  public boolean isCacheEnabled(PRThread aThread)
  {
    // Answers from the global flag alone; the thread argument does not change the result, so this
    // method and isCacheEnabledGlobally always agree.
    return mCacheEnabled;
  }

  @Override
  public boolean isCacheEnabledGlobally()
  {
    return mCacheEnabled;
  }

  //==================================================================================================
  //  Static callers of the data facades

  @Override public BasicReference.StaticI getBasicReferenceStaticCaller() { return mBasicReferenceStatic; }
  /**
   * This getter, the one above it and those that follow each return the helper made at
   * construction: never null, and the same object on every call.
   */
  @Override public PropertyReference.StaticI getPropertyReferenceStaticCaller() { return mPropertyReferenceStatic; }
  @Override public EngineDictionary.StaticI getEngineDictionaryStaticCaller() { return mEngineDictionaryStatic; }
  @Override public ClipboardPageFactory.StaticI getClipboardFactoryStaticCaller() { return mClipboardFactoryStatic; }
  @Override public ClipboardUtilities.StaticI getClipboardUtilitiesStaticCaller() { return mClipboardUtilitiesStatic; }
  @Override public ComparePagesAPI.StaticI getComparePagesAPIStaticCaller() { return mComparePagesStatic; }
  @Override public DeclarativeSupport.StaticI getDeclarativeSupportStaticCaller() { return mDeclarativeSupportStatic; }
  @Override public PageMetaData.StaticI getPageMetaDataStaticCaller() { return mPageMetaDataStatic; }
  @Override public PropertyReferencePool.StaticI getPropertyReferencePoolStaticCaller() { return mPropertyReferencePoolStatic; }
  @Override public Sorter.StaticI getSorterStaticCaller() { return mSorterStatic; }
  @Override public StorageStreamCommon.StaticI getStorageStreamCommonStaticCaller() { return mStorageStreamCommonStatic; }
  @Override public ClassInfoConclusion.StaticI getClassInfoConclusionStaticCaller() { return mClassInfoConclusionStatic; }
  @Override public DictionaryCache.StaticI getDictionaryCacheStaticCaller() { return mDictionaryCacheStatic; }
  @Override public PropertyInfoBaseAPI.StaticI getPropertyInfoBaseStaticCaller() { return mPropertyInfoBaseStatic; }
  @Override public PropertyInfoAPI.StaticI getPropertyInfoStaticCaller() { return mPropertyInfoStatic; }
  @Override public PropertyInfoConclusion.StaticI getPropertyInfoConclusionStaticCaller() { return mPropertyInfoConclusionStatic; }
  @Override public OverriddenBelvaRexConclusion.StaticI getOverriddenBelvaRexConclusionStaticCaller() { return mOverriddenBelvaRexConclusionStatic; }
  @Override public PropertyAliasInfoConclusion.StaticI getPropertyAliasInfoConclusionStaticCaller() { return mPropertyAliasInfoConclusionStatic; }
  @Override public PaaSHelperAPI.StaticI getPaaSHelperStaticCaller() { return mPaaSHelperStatic; }

  //==================================================================================================
  //  Database access

  @Override
  public long getOPTIMETHRESHOLD()
  {
    // The value read from the setting in initialize, or 500 before initialize runs.
    return mOpTimeThreshold;
  }

  @Override
  public DeferredOperations getDeferredOperationsForUpdate(EngineDatabase aDB)
  {
    // The deferred operations come from the database interface passed in; this provider holds none
    // of its own.
    return aDB.getDeferredOperationsForUpdate();
  }

  @Override
  public Database ctorDatabaseImpl(IPRThread aThread) throws ConfigurationException
  {
    // Every call builds a new database interface for the thread; nothing is pooled or cached here.
    return new DatabaseImpl(aThread);
  }

  @Override
  public Database ctorDatabaseImpl(IPRThread aThread, boolean aIsRequestorSystem) throws ConfigurationException
  {
    // These overloads differ only in the extra argument passed to DatabaseImpl: a system-requestor
    // flag or a schema name.
    return new DatabaseImpl(aThread, aIsRequestorSystem);
  }

  @Override
  public Database ctorDatabaseImpl(IPRThread aThread, String aSchemaName) throws ConfigurationException
  {
    return new DatabaseImpl(aThread, aSchemaName);
  }

  @Override
  public ConnectionManagerConstants getConnectionManagerConstants()
  {
    return ConnectionManagerConstantsImpl.getInstance();
  }

  @Override
  public ConnectionManager getConnectionManager() throws DatabaseException
  {
    // All three overloads return the one lazily built JDBC manager; the thread, cache and clean-up
    // arguments do not change which manager comes back.
    return getDatabaseImplConnectionManager();
  }

  @Override
  public ConnectionManager getConnectionManager(PRThread aThread) throws DatabaseException
  {
    return getDatabaseImplConnectionManager();
  }

  @Override
  public ConnectionManager getConnectionManager(boolean aUseCache, boolean aCleanupAfterDestroy, PRThread aThread) throws DatabaseException
  {
    return getDatabaseImplConnectionManager();
  }

  /** The engine's JDBC connection manager, which reads the databases from the engine's settings; created on first use. */
  @Override
  public synchronized ConnectionManager getDatabaseImplConnectionManager()
  {
    // Synchronized, so concurrent first calls build only one manager. The settings are read only
    // at that first call, so later changes to them do not rebuild it.
    if (mConnectionManager == null)
      mConnectionManager = new com.lanritec.belvarex.data.internal.store.JdbcConnectionManagerImpl(PREngineProvider.getExec().getSettings());
    return mConnectionManager;
  }

  /**
   * The broker of the data store connections: the router, which sends the relational databases
   * to the component broker (the JDBC connection manager) and the Couchbase and Cassandra stores
   * to the classic broker.
   */
  @Override
  public synchronized com.lanritec.belvarex.data.internal.store.ConnectionBroker getConnectionBroker() throws DatabaseException
  {
    // Built under the same monitor as the manager. Calling getDatabaseImplConnectionManager from
    // inside is allowed because Java monitors are reentrant. The cast holds because that method
    // only ever stores a JdbcConnectionManagerImpl. The classic broker and the router take the
    // settings held in DatabaseSettingsHolder at the moment of this first call.
    if (mConnectionBroker == null)
      mConnectionBroker = new com.lanritec.belvarex.data.internal.store.ConnectionBrokerRouter(
        new com.lanritec.belvarex.data.internal.store.ConnectionBrokerAdapter(
          (com.lanritec.belvarex.data.internal.store.JdbcConnectionManagerImpl) getDatabaseImplConnectionManager()),
        new com.lanritec.belvarex.data.internal.store.ClassicConnectionBroker(
          com.lanritec.belvarex.data.internal.access.DatabaseSettingsHolder.alertSettings),
        com.lanritec.belvarex.data.internal.access.DatabaseSettingsHolder.settings);
    return mConnectionBroker;
  }

  /**
   * The same broker as {@link #getConnectionBroker()}; the data layer's store classes ask for it
   * with the connection manager's cache and clean-up flags, which the one broker of the engine
   * does not need.
   */
  public com.lanritec.belvarex.data.internal.store.ConnectionBroker getConnectionBroker(boolean aUseCache,
    boolean aCleanupAfterDestroy, PRThread aThread) throws DatabaseException
  {
    return getConnectionBroker();
  }

  @Override
  public DataSource findDataSource(String aDBName) throws DatabaseException
  {
    // Looks the database up in the component's JNDI environment; for example, the name mydb
    // becomes java:comp/env/jdbc/mydb. A new InitialContext is made on every call and nothing is
    // cached, so each call repeats the lookup.
    String jndiName = "java:comp/env/jdbc/" + aDBName;
    try
    {
      return (DataSource) new InitialContext().lookup(jndiName);
    }
    catch (NamingException e)
    {
      // Any naming failure, including a name that is not bound, becomes a DatabaseException that
      // keeps the cause and states both the JNDI name and the database name.
      throw new DatabaseException(e, "Data source " + jndiName + " of database " + aDBName + " not found");
    }
  }

  /**
   * Getters that call getInstance hand out whatever object those classes share. The ones that use
   * new give each caller its own object, so callers of, for example, getChangeLogReader or
   * getCompareTools share no state.
   */
  @Override public Compress getCompress() { return CompressImpl.getInstance(); }
  @Override public DatabaseUtilsCommon getDatabaseUtilsCommon() { return DatabaseUtilsCommonImpl.getInstance(); }
  @Override public InstanceNameAPI getInstanceName() { return InstanceName.getInstance(); }
  @Override public Lister getLister() { return ListPageHelper.getInstance(); }
  @Override public PageDatabaseMapper getPageDatabaseMapper() { return PageDatabaseMapperImpl.getInstance(); }
  @Override public ReportStatistics getReportStatistics() { return ReportStatisticsImpl.getInstance(); }
  @Override public IDatabaseValidationUtils getDatabaseValidationUtils() { return DatabaseValidationUtilsImpl.getInstance(); }
  @Override public INoDBAUtils getNoDBAUtils() { return NoDBAUtils.getInstance(); }
  @Override public IChangeLogExt getMetaDataLogger() { return ChangeLogImpl.getInstance(); }
  @Override public IChangeLogExt getMetaDataLogger(String aChangedTimeStamp) { return ChangeLogImpl.getInstance(aChangedTimeStamp); }
  /**
   * The customer schema changes come from a static field of CustomerSchemaChangesImpl, while the
   * shipped ones are built anew on each call.
   */
  @Override public ISchemaChangesAPI getCustomerSchemaChanges() { return CustomerSchemaChangesImpl.gInstance; }
  @Override public ISchemaChangesAPI getShippedSchemaChanges() { return new ShippedSchemaChangesImpl(); }
  @Override public IUpgradeApplicationSchema getUpgradeApplicationSchemaImpl() { return new UpgradeApplicationSchemaImpl(); }
  @Override public ChangeLogReader getChangeLogReader() { return new ChangeLogReaderImpl(); }
  @Override public LegacyQueryRunner getLegacyQueryRunner() { return new LegacyQueryRunnerImpl(); }
  @Override public PegaCompareTools getCompareTools() { return new CompareToolsImpl(); }
  @Override public UsageDataExtractor getUsageDataExtractor() { return new UsageDataExtractorImpl(); }
  @Override public UsageDataRequestGenerator getUsageDataRequestGenerator() { return new UsageDataRequestGeneratorImpl(); }
  @Override public RecordManagement getRecordManager() { return RecordManagementImpl.aquire(); }
  @Override public BlobReaderFactory getBlobReaderFactory() { return BlobReaderFactoryImpl.getInstance(new com.lanritec.belvarex.data.udf.directstreamreader.BasicEnvironmentAdapter()); }
  @Override public PRGatewayPagesInfo getGWPagesInfo() { return new PRGatewayPagesInfoImpl(); }
  @Override public RecentsUtils getRecentsUtils() { return com.lanritec.belvarex.data.internal.recents.RecentsUtilsImpl.getInstance(); }
  @Override public IColPopulation getColumnPopulator() { return new com.lanritec.belvarex.data.internal.colpopulate.ColPopulationImpl(); }

  /**
   * Builds a new utility and data model on each call; threadDatabase() supplies the database of
   * the engine thread bound to the calling Java thread, or null when none is bound.
   */
  @Override
  public LegacySchemaChangeUtility getLegacySchemaChangeUtility()
  {
    // The utility works on the thread's database; its data model finds the platform's schema
    // change utility itself when the platform has not handed one on.
    return new LegacySchemaChangeUtilityImpl(new LegacySchemaChangeUtilityDataModelImpl(threadDatabase()));
  }

  @Override
  public BaseDBConnInfo ctorBaseDBConnInfo(int aCheckStatus)
  {
    return new BaseDBConnInfoImpl(aCheckStatus);
  }

  @Override
  public BasicListSpecification ctorBasicListSpecification(String aInstanceClassName, String aObjectClassName, boolean aFilterForRuleResolution,
                                                           boolean aSearchEntireTree, Database aDB) throws BadClassDefinitionException
  {
    // Both overloads build a new list specification; the second also passes the two PALCount
    // arrays through. Problems with the class names surface as BadClassDefinitionException from
    // the constructor.
    return new BasicListSpecificationImpl(aInstanceClassName, aObjectClassName, aFilterForRuleResolution, aSearchEntireTree, aDB);
  }

  @Override
  public BasicListSpecification ctorBasicListSpecification(String aInstanceClassName, String aObjectClassName, boolean aFilterForRuleResolution,
                                                           boolean aSearchEntireTree, PALCount[] aPALCounts, PALCount[] aPALCountsExtra, Database aDB)
    throws BadClassDefinitionException
  {
    return new BasicListSpecificationImpl(aInstanceClassName, aObjectClassName, aFilterForRuleResolution, aSearchEntireTree, aPALCounts, aPALCountsExtra, aDB);
  }

  @Override
  public PageListSpecification ctorPageListSpecification(ClipboardPage aListPage, boolean aCheckSecurity, boolean aSearchUp, EngineDatabase aDB) throws DatabaseException
  {
    // The cast means aDB must be a DatabaseImpl; any other EngineDatabase fails with
    // ClassCastException before the specification is built.
    return new PageListSpecificationImpl(aListPage, aCheckSecurity, aSearchUp, (DatabaseImpl) aDB);
  }

  /**
   * Each ctor method here builds a new object on every call, so the caller owns what it gets.
   */
  @Override public Bootstrap ctorBootstrap(boolean aUseAppendHint) throws DatabaseException { return new BootstrapImpl(aUseAppendHint); }
  @Override public Bootstrap ctorBootstrap() throws DatabaseException { return new BootstrapImpl(); }
  @Override public KeyParser ctorKeyParser(String aKey) { return new KeyParserImpl(aKey); }
  /**
   * The two-argument form passes false for uniqueness, so it matches the three-argument form with
   * aIsUnique false; the one-argument form leaves those choices to KeyParserImpl.
   */
  @Override public KeyParser ctorKeyParser(String aKey, boolean aShared) { return new KeyParserImpl(aKey, aShared, false); }
  @Override public KeyParser ctorKeyParser(String aKey, boolean aShared, boolean aIsUnique) { return new KeyParserImpl(aKey, aShared, aIsUnique); }
  @Override public PageRuleCandidate ctorPageRuleCandidate(ClipboardPage aPage) { return new PageRuleCandidateImpl(aPage); }
  @Override public IRulesetContext ctorRulesetContext(ClipboardPage aRulePage, EngineDatabase aDB) throws DatabaseException { return new RulesetContextImpl(aRulePage, aDB); }
  @Override public RuleSetMaint ctorRuleSetMaint() { return new RuleSetMaintImpl(); }
  @Override public RuleSetMaint ctorRuleSetMaint(int aSortOrder) { return new RuleSetMaintImpl(aSortOrder); }

  @Override
  public RDBListSpecification ctorRDBListSpecification(String aSQL, ClipboardPage aListPage, Database aDB) throws DatabaseException
  {
    return new RDBListSpecificationImpl(aSQL, aListPage, aDB);
  }

  @Override
  public DatabaseTable ctorDatabaseTable(String aDBName, String aReportDBName, String aCatalog, String aSchema, String aTableName) throws DatabaseException
  {
    // The five names are passed in the order given, and the sixth constructor argument is always
    // null here.
    return new DatabaseTableImpl(aDBName, aReportDBName, aCatalog, aSchema, aTableName, null);
  }

  @Override
  public ILockProvider getDBLockProvider(Map<String, Object> aInputDetail)
  {
    try
    {
      // The database comes from the map's "DB" entry. A missing entry passes null on, and a value
      // of another type fails the cast with ClassCastException.
      return new DBLockProviderImpl((Database) aInputDetail.get("DB"));
    }
    catch (DatabaseException e)
    {
      // This method declares no checked exceptions, so a DatabaseException is wrapped in an
      // unchecked PRRuntimeException that keeps the cause.
      throw new com.lanritec.belvarex.pub.PRRuntimeException("Unable to create the database lock provider", e);
    }
  }

  @Override
  public void migrateInstances(String aClassName, EngineDatabaseTable aSrcTable, EngineDatabaseTable aDestTable, DatabaseConnection aConnection) throws DatabaseException
  {
    Migrator.migrateClassInstances(aClassName, aSrcTable, aDestTable, aConnection);
  }

  @Override
  public String formatDBIdentifierWithCorrectCase(String aIdentifier, IDatabaseInformation.IdentifierCase aCase)
  {
    return IDatabaseInformation.formatDBIdentifierWithCorrectCase(aIdentifier, aCase);
  }

  @Override
  public boolean useQuotedColumnNames(String aColumnName)
  {
    // True when the name has mixed case or contains a space. Because && binds tighter than ||, the
    // test inside the parentheses is (not all upper case and not all lower case) or contains a
    // space, and the null check guards all of it. Examples: pyLabel gives true (it differs from
    // both PYLABEL and pylabel), PYLABEL gives false, my col gives true because of the space, and
    // null gives false. The case conversions use the default locale.
    return aColumnName != null && (!aColumnName.equals(aColumnName.toUpperCase()) && !aColumnName.equals(aColumnName.toLowerCase()) || aColumnName.indexOf(' ') >= 0);
  }

  @Override
  public byte[] getStreamBytes(ResultSet aResultSet, ResultSetMetaData aMetaData) throws BadInstanceDataException, SQLException
  {
    // JDBC columns are numbered from 1, which sets the loop bounds. The first column whose name
    // matches pzPVStream ignoring case wins, so PZPVSTREAM also matches. The name comes from
    // getColumnName, not the column label. getBytes returns null for an SQL NULL value.
    for (int i = 1; i <= aMetaData.getColumnCount(); i++)
      if ("pzPVStream".equalsIgnoreCase(aMetaData.getColumnName(i)))
        return aResultSet.getBytes(i);
    // A result set without that column is reported as bad instance data instead of returning null.
    throw new BadInstanceDataException("The result set has no pzPVStream column");
  }

  @Override
  public String decryptPasswordIfEncrypted(String aValue)
  {
    return com.lanritec.belvarex.data.internal.access.ExtractFormattingUtils.decrypt(aValue);
  }

  /**
   * The invoke... methods that follow expose static methods of data-layer classes through the
   * provider, passing arguments and results through unchanged.
   */
  @Override
  public void invokeDatabaseConfigurationValidateDBPage(ClipboardPage aDBPage, PRThread aThread)
  {
    DatabaseConfigurationImpl.validateDBPage(aDBPage, aThread);
  }

  @Override
  public void invokeDatabaseConfigurationValidateDependencies(ClipboardPage aDBPage)
  {
    DatabaseConfigurationImpl.validateDependencies(aDBPage);
  }

  @Override
  public String invokeDatabaseConfigurationRetrieveEncryptedPassword(String aDBName, String aDefault)
  {
    return DataStoreConfigurationUtils.retrieveEncryptedPassword(aDBName, aDefault);
  }

  @Override
  public boolean invokeExceptionInformationIsConnectionException(SQLException aEx)
  {
    return ExceptionInformation.isConnectionException(aEx);
  }

  @Override
  public DatabaseException invokeExceptionInformationCreateExceptionDueToDBFailure(SQLException aEx, int aSeverity, String aDescr, String aDBName, String aSQL, String[] aInserts)
  {
    return ExceptionInformation.createExceptionDueToDBFailure(aEx, aSeverity, aDescr, aDBName, aSQL, aInserts);
  }

  @Override
  public boolean invokeIndexerReWriteIndexes(DatabaseConnection aConnection, List aIndexes, EngineDatabase aDB, ClipboardPage aAlgorithmsPage, boolean aIsFromIndexApply)
  {
    return Indexer.reWriteIndexes(aConnection, aIndexes, aDB, aAlgorithmsPage, aIsFromIndexApply);
  }

  @Override
  public void invokeLockManagerDumpLockInfo(PrintWriter aWriter)
  {
    LockManagerImpl.dumpLockInfo(aWriter);
  }

  @Override
  public List<PegaLockReportDTO> getLockInformationReport()
  {
    // LockManagerImpl.reportLockInfo fills a new list, which is then returned, so each caller gets
    // its own report.
    List<PegaLockReportDTO> report = new ArrayList<PegaLockReportDTO>();
    LockManagerImpl.reportLockInfo(report);
    return report;
  }

  @Override
  public void invokeChangedPropertyListsRemoveFromChangeList(ClipboardProperty aProperty)
  {
    ChangedPropertyListsImpl.removeFromChangeList(aProperty);
  }

  @Override
  public ClipboardPage getDataAdminSystemPage(Database aDB, String aLoginID)
  {
    // The system's instance as stored, by its name: the node puts it on its pxProcess page only
    // after this has found it, and a system generator makes one only when this finds none. Without
    // a name (the access conclusions' loader at the start) it is the system this node belongs to.
    StringMap keys = new HashStringMap();
    // The instance is opened by two keys: its class and pySystemName. A null login ID falls back
    // to the node's system name setting.
    keys.putString("pxObjClass", "Data-Admin-System");
    keys.putString("pySystemName", aLoginID != null ? aLoginID : getSystemNameValue());
    try
    {
      // A failure to open is logged and becomes null, so callers such as getProductionLevel must
      // handle a missing page.
      return aDB.open(keys, false);
    }
    catch (DatabaseException e)
    {
      oLog.error("Unable to open the Data-Admin-System instance of " + aLoginID, e);
      return null;
    }
  }

  @Override
  public int getProductionLevel(Database aDB, String aLoginID)
  {
    ClipboardPage systemPage = getDataAdminSystemPage(aDB, aLoginID);
    // A missing system page gives production level 0 instead of an error; otherwise
    // pyProductionLevel is read from the page as an integer.
    return systemPage == null ? 0 : systemPage.getInteger("pyProductionLevel");
  }

  /**
   * Falls back to the default given in the call when identification/systemname is not set.
   */
  @Override
  public String getSystemNameValue()
  {
    // The node puts this name on its pxProcess page at its start, so it comes from the setting.
    return PREngineProvider.getExec().getSettings().getSetting("identification/systemname", "wfe");
  }

  //==================================================================================================
  //  Rule resolution

  @Override
  public RulesetList invokeRuleResolutionGetDependentRuleSetList(RuleSetSpecification aRuleSet, EngineDatabase aDB) throws DatabaseException
  {
    // RuleResolver holds the logic behind these rule resolution delegates; the provider adds only
    // the casts, defaults and ruleset lookup shown in each method.
    return RuleResolver.getDependentRuleSetList(aRuleSet, aDB);
  }

  @Override
  public void invokeRuleResolutionAddDependentRulesets(RuleSetSpecification aRuleSet, List<RuleSetSpecification> aList, EngineDatabase aDB)
  {
    // The dependent rulesets are added to the caller's list in place; nothing is returned.
    RuleResolver.addDependentRulesetsABVAndRSP(aRuleSet, aList, aDB);
  }

  @Override
  public List invokeRuleResolutionGetRulesForName(StringMap aKeys, Database aDB)
  {
    return RuleResolver.getRulesForName(aKeys, aDB);
  }

  @Override
  public SimpleRuleCandidateIterator invokeRuleResolutiongetRuleCandidateIterator(EngineClassDefinition.I aRuleType, String aInstanceName,
                                                                                 ClassDefinition aClass, EngineDatabase aDB)
    throws BadClassDefinitionException, DatabaseException
  {
    // The name parts come from the instance name; the ruleset list is the one of the thread's
    // authorization (with the base ruleset), as the database's own opens use.
    RulesetList ruleSets = null;
    String ruleSetsHash = null;
    // When the database has no engine thread, both the ruleset list and its hash stay null and are
    // passed on as null.
    IPRThread thread = aDB.getThread();
    if (thread != null)
    {
      ruleSets = ((com.lanritec.belvarex.session.external.authorization.IAuthorization) thread.getAuthorization()).getRuleSets();
      // The base ruleset is added before hashing, so the hash covers the list that is actually
      // searched. The cast above requires the thread's authorization to be an IAuthorization.
      ruleSets.makeSureBaseRulesetIsIncluded();
      ruleSetsHash = PREngineProvider.getSession().static_AuthorizationUtils().getHashForList(ruleSets);
    }
    // The shared InstanceName object parses the inheritance instance name into its parts, which go
    // to the resolver together with the raw name.
    return RuleResolver.getRuleCandidateIterator(aRuleType, aInstanceName, aClass,
      InstanceName.getInstance().getPartsFromInheritanceInstanceName(aInstanceName), ruleSets, ruleSetsHash, aDB);
  }

  @Override
  public RuleCandidate invokeRuleResolutionFilterCachedCandidates(ClassDefinition aClass, String aInstanceName, Object aCandidates, RuleChooser aChooser, EngineDatabase aDB) throws DatabaseException
  {
    // aCandidates is typed Object but must be a Collection or null: casting null succeeds, while
    // any other type throws ClassCastException.
    return RuleResolver.filterCachedCandidates(aClass, aInstanceName, (Collection) aCandidates, aChooser, aDB);
  }

  @Override
  public RuleCandidate invokeRuleResolutionFilterCachedCandidatesAlwaysReturnsCandidate(ClassDefinition aClass, String aInstanceName, Object aCandidates, RuleChooser aChooser, EngineDatabase aDB) throws DatabaseException
  {
    RuleCandidate best = RuleResolver.filterCachedCandidates(aClass, aInstanceName, (Collection) aCandidates, aChooser, aDB);
    // When filtering picks nothing but candidates exist, the first one in the collection's
    // iteration order is returned instead; for example, [r1, r2] with no pick gives r1. For null
    // or empty candidates the result stays null.
    if (best == null && aCandidates != null && !((Collection) aCandidates).isEmpty())
      best = (RuleCandidate) ((Collection) aCandidates).iterator().next();
    return best;
  }

  @Override
  public boolean hasCircumstancedVersion(String aInstanceClass, String aInstanceName, PRThread aThread) throws DatabaseException
  {
    return RuleResolver.hasCircumstancedVersion(aInstanceClass, aInstanceName, aThread);
  }

  @Override
  public boolean invokeRuleChooserRulesAreAsGood(RuleCharacteristics aRule1, RuleCharacteristics aRule2)
  {
    return RuleChooserImpl.rulesAreAsGood(aRule1, aRule2);
  }

  @Override
  public boolean determineIfPreRequisitesAreGood(String aTestRule, Set<String> aPreReqRules, Set<String> aCreatedRules)
  {
    // True when every prerequisite has already been created and the test rule is not among its own
    // prerequisites. Examples with test rule A: prerequisites {B} with created {B, C} gives true;
    // prerequisites {A, B} with created {A, B} gives false; no prerequisites gives true. Both sets
    // must be non-null.
    return aCreatedRules.containsAll(aPreReqRules) && !aPreReqRules.contains(aTestRule);
  }

  @Override
  public ClipboardPage getPageFromRuleCacheForRuleResolution(EngineDatabase aDB, boolean aFinalRulesOnly, EngineClassDefinition.I aClass, String aInstanceName)
  {
    // The rule candidate's page: the instance of that handle as it is stored, taken from the
    // instance cache when the caller allows it (RuleCandidateImpl.getPage passes its use-cache flag here).
    try
    {
      // The cast requires aDB to be a DatabaseImpl.
      return ((DatabaseImpl) aDB).openData(aClass, null, aInstanceName, null, null, false, true, aFinalRulesOnly);
    }
    catch (DatabaseException e)
    {
      // This method declares no checked exceptions, so a DatabaseException becomes an unchecked
      // PRRuntimeException that names the instance.
      throw new com.lanritec.belvarex.pub.PRRuntimeException("Unable to open the rule " + aInstanceName, e);
    }
  }

  @Override
  public List<String> getPropertiesForRuleResolution(boolean aIncludeCircumstanced)
  {
    // Seven properties are always listed, and circumstanced resolution adds four more, for 11 in
    // all. A new modifiable list is made on each call, so a caller can add to it without affecting
    // anyone else.
    List<String> props = new ArrayList<String>(java.util.Arrays.asList("pxObjClass", "pyRuleSet", "pyRuleSetVersion", "pyClassName", "pyRuleAvailable", "pyRuleStarts", "pyRuleEnds"));
    if (aIncludeCircumstanced)
      props.addAll(java.util.Arrays.asList("pyCircumstanceProp", "pyCircumstanceVal", "pyCircumstanceDateProp", "pyCircumstanceDate"));
    return props;
  }

  @Override
  public void releaseFirstLevelCandidatesObject(FirstLevelCandidateResults aResults)
  {
    // Hands the results back to the same factory that the borrow methods acquire them from.
    UnifiedFirstLevelCandidatesFactory.release(aResults);
  }

  @Override
  public <T extends RuleCandidate> FirstLevelCandidateResults<T> borrowFirstLevelCandidateResults(Iterator<T> aIter, RulesetList aRuleSets, EngineClassDefinition.I aClass, boolean aIsStaticRD) throws DatabaseException
  {
    // The iterator is drained into a list first, so it is exhausted afterwards, and the factory
    // receives the same input that the List overload would pass.
    List<T> rules = new ArrayList<T>();
    while (aIter.hasNext())
      rules.add(aIter.next());
    // The database is the current thread's, or null when no engine thread is bound; every borrow
    // method passes the same trailing false and null.
    return UnifiedFirstLevelCandidatesFactory.acquire(rules, threadDatabase(), aRuleSets, aClass, aIsStaticRD, false, null);
  }

  @Override
  public <T extends RuleCandidate> FirstLevelCandidateResults<T> borrowFirstLevelCandidateResults(List<T> aRules, RulesetList aRuleSets, EngineClassDefinition.I aClass, boolean aIsStaticRD) throws DatabaseException
  {
    // The list and array overloads pass the caller's rules straight to the factory, with no copy
    // made here.
    return UnifiedFirstLevelCandidatesFactory.acquire(aRules, threadDatabase(), aRuleSets, aClass, aIsStaticRD, false, null);
  }

  @Override
  public <T extends RuleCandidate> FirstLevelCandidateResults<T> borrowFirstLevelCandidateResults(T[] aRules, RulesetList aRuleSets, EngineClassDefinition.I aClass, boolean aIsStaticRD) throws DatabaseException
  {
    return UnifiedFirstLevelCandidatesFactory.acquire(aRules, threadDatabase(), aRuleSets, aClass, aIsStaticRD, false, null);
  }

  @Override
  public <T extends RuleCandidate> FirstLevelCandidateQuery<T> borrowFirstLevelCandidatesQuery(Class<T> aClazz, RulesetList aRuleSets, EngineClassDefinition.I aClass, boolean aIsStaticRD)
  {
    // Queries are acquired by candidate class rather than from existing candidates, with the same
    // thread database and trailing arguments as the results.
    return UnifiedFirstLevelCandidatesFactory.acquire(aClazz, threadDatabase(), aRuleSets, aClass, aIsStaticRD, false, null);
  }

  /** The database interface of the thread running on this Java thread. */
  private static EngineDatabase threadDatabase()
  {
    // ThreadContainer holds the engine thread bound to the current Java thread; when none is
    // bound, this returns null rather than failing. The method is static and reads no provider
    // state.
    IPRThread thread = (IPRThread) ThreadContainer.get();
    return thread == null ? null : (EngineDatabase) thread.getDatabase();
  }

  //==================================================================================================
  //  Extract, reports and SQL

  @Override
  public Map<String, OutputData> parseExtractTree(ClipboardPage aExtractNode, EngineDatabase aDB)
  {
    // Parsing goes to the shared BasicExtractTreeParser; extraction and deferred SQL both go to
    // the single TransactionalExtractProcessor.
    return com.lanritec.belvarex.data.internal.access.BasicExtractTreeParser.getParser().parse(aExtractNode, aDB);
  }

  @Override
  public void extractWorkObject(ClipboardPage aExtractTree, ExtractInfo aExtractInfo, EngineDatabase aDB)
  {
    com.lanritec.belvarex.data.internal.access.TransactionalExtractProcessor.getProcessor().extract(aExtractTree, aExtractInfo, aDB);
  }

  @Override
  public void executeDeferredSQL(ClipboardPage aExecPage, EngineDatabase aDB)
  {
    com.lanritec.belvarex.data.internal.access.TransactionalExtractProcessor.getProcessor().executeDeferredSQL(aExecPage, aDB);
  }

  @Override
  public void executeCommandLineExtract(String[] aArgs, PRThread aThread)
  {
    // Both extract helpers build a new ExtractImpl on each call that writes to standard output;
    // the thread argument is not passed on.
    new ExtractImpl(System.out).executeCommandLineExtract(aArgs);
  }

  @Override
  public void clearExtractXSDCache(String aClassName, PRThread aThread)
  {
    new ExtractImpl(System.out).clearExtractXSDCache(aClassName);
  }

  @Override
  public String getHistoryClassName(String aClassName, EngineDatabase aDB)
  {
    // Derived from the class name alone, with no database lookup: Work-Item gives
    // History-Work-Item.
    return "History-" + aClassName;
  }

  @Override
  public boolean translateSQL(StringBuilder aSQL, Database aDB, ClassDefinition aClass, boolean aDisableMT) throws DatabaseException
  {
    // The engine's SQL parser puts each {Class:...} table in place and a bind marker for each
    // {reference}; the SQL is rewritten in the builder, and the result tells whether it changed.
    String original = aSQL.toString();
    // The builder is cleared and refilled only after parse succeeds, so after a ParseException it
    // still holds the caller's original SQL. The casts require the database to be an
    // EngineDatabase and the class to be a ClassDefinitionImpl; the trailing null goes to the
    // parser as is.
    try
    {
      String translated = new com.lanritec.belvarex.data.internal.access.rdb.SQLParser(original, (EngineDatabase) aDB,
        (com.lanritec.belvarex.data.internal.dictionary.ClassDefinitionImpl) aClass, aDisableMT, null).parse();
      aSQL.setLength(0);
      aSQL.append(translated);
      // Compares the text, so a parse that returns the same string reports false.
      return !translated.equals(original);
    }
    catch (com.lanritec.belvarex.data.internal.access.rdb.ParseException e)
    {
      // The ParseException is wrapped in a DatabaseException whose message includes the parser's
      // message.
      throw new DatabaseException(e, "Unable to translate the SQL: " + e.getMessage());
    }
  }

  @Override
  public SQLListSpecification createSQLListSpec(ClipboardPage aListPage, Database aDB, ISQLSelectQueryCreator aQueryCreator) throws DatabaseException
  {
    return new com.lanritec.belvarex.data.internal.access.SQLListSpecImpl(aListPage, aDB, aQueryCreator);
  }

  @Override
  public IRDSqlGenerator getRDSqlGenerator(ClipboardPage aPage, ParameterPage aParams, PRThread aThread)
  {
    return com.lanritec.belvarex.data.internal.sqlgeneration.RDSqlGenerator.getInstance(aPage, aParams, aThread);
  }

  /**
   * getWorkPoolOrImplClass calls a static method, while the other two helpers build a new
   * RDCommonUtils on each call.
   */
  @Override public String getWorkPoolOrImplClass(String aClassName, boolean aForWorkPool) { return RDCommonUtils.getWorkPoolOrImplClass(aClassName, aForWorkPool); }
  @Override public String removeTokenFromExpression(String aFilter, String aToken) { return new RDCommonUtils().removeTokenFromExpression(aFilter, aToken); }
  @Override public IRDCommonUtils getRDCommonUtils() { return new RDCommonUtils(); }
  @Override public IContentBuilder getContentBuilder() { throw new UnsupportedOperationException("No part holds an implementation of priv.database.legacyreports.IContentBuilder"); }

  /** Runs the report whose content page is given, through the SQL report executor. */
  @Override
  public void executeReport(ClipboardPage aReportPage, ParameterPage aParams, PRThread aThread)
  {
    // The page is converted to report content first, because the SQL executor takes content rather
    // than pages.
    ReportContent content = com.lanritec.belvarex.data.internal.rd.convert.ClipboardConverter.convert(aReportPage, aThread);
    getSQLExecutor().execute(content, aParams, aThread);
  }

  /** Checks the report whose content page is given against the guardrails of the data stores it may run on, which report their alerts. */
  @Override
  public void checkReportGuardrails(ClipboardPage aReportPage, PRThread aThread)
  {
    // The query definition receives the converter as a function, together with the page and
    // thread, rather than content converted here; the platform modules' query executions then
    // check that definition.
    PRModulesProvider.get().getQueryExecutions().checkGuardrails(
      new com.lanritec.belvarex.data.internal.rd.query.ReportQueryDefinitionImpl(
        com.lanritec.belvarex.data.internal.rd.convert.ClipboardConverter::convert, aReportPage, aThread), aThread);
  }

  /** The SQL of the report whose content page is given, with the prepared values in place. */
  @Override
  @SuppressWarnings("unchecked")
  public String generateQueryWithPreparedValues(ClipboardPage aReportPage, ParameterPage aParams, PRThread aThread)
  {
    // Uses the same conversion as executeReport, but the executor chosen puts the prepared values
    // into the SQL; the unchecked cast relies on that executor returning a String.
    ReportContent content = com.lanritec.belvarex.data.internal.rd.convert.ClipboardConverter.convert(aReportPage, aThread);
    return ((com.lanritec.belvarex.data.external.query.ContentExecutor<ReportContent, String>)
      com.lanritec.belvarex.data.internal.rd.ReportSource.SQL_PREPAREDVALS_REPLACED.getReportExecutor()).execute(content, aParams, aThread);
  }

  @Override
  public ReportContent getSearchSecurityFilterInfo(String aRowData, List<String> aColumns, String aUserName, PRThread aThread, boolean aAvoidRunAs)
  {
    throw new UnsupportedOperationException("No part holds the builder of the security filters of a search");
  }

  @Override
  public INativeSQLBuilder getNativeSQLBuilder()
  {
    // A new, empty builder on each call.
    return new NativeSQLBuilderImpl();
  }

  @Override
  public NativeSQLBuilder getNativeSQLBuilder(ParameterPage aParams, ClipboardPage aReportPage, PRThread aThread) throws BadInputException
  {
    // The builder starts from the report document's content; the parameters go with it to the executor.
    NativeSQLBuilderImpl builder = new NativeSQLBuilderImpl(com.lanritec.belvarex.data.internal.rd.convert.ClipboardConverter.convert(aReportPage, aThread));
    // Each call builds its own builder from freshly converted content. The parameter page is
    // stored on the builder so the executors can read it back through getParameterPage.
    builder.setParameterPage(aParams);
    return builder;
  }

  /**
   * aBuilder must be a NativeSQLBuilderImpl for the cast below. It is changed in place: its
   * results page name is set before the executor runs.
   */
  @Override
  public void executeNativeSQL(String aResultsPageName, INativeSQLBuilder aBuilder, PRThread aThread)
  {
    // The rows go to the clipboard page of that name on the thread, which the executor creates.
    ((com.lanritec.belvarex.data.internal.sqlapi.NativeSQLBuilderImpl) aBuilder).setResultsPageName(aResultsPageName);
    // The parameters passed to the executor are the ones stored on the builder itself.
    com.lanritec.belvarex.data.internal.rd.ReportSource.NATIVE_SQL_API_RETURNS_CLIPBOARD_PAGE.getReportExecutor()
      .execute(aBuilder, aBuilder.getParameterPage(), aThread);
  }

  @Override
  public ResultSetPackager executeNativeSQLReturnResultSet(INativeSQLBuilder aBuilder, PRThread aThread)
  {
    // The three native SQL runs differ only in the ReportSource chosen and the cast of its result:
    // a named clipboard page, a ResultSetPackager, or a list of StringMap rows.
    return (ResultSetPackager) com.lanritec.belvarex.data.internal.rd.ReportSource.NATIVE_SQL_API_RETURNS_RESULTSET
      .getReportExecutor().execute(aBuilder, aBuilder.getParameterPage(), aThread);
  }

  @Override
  @SuppressWarnings("unchecked")
  public List<StringMap> executeNativeSQL(INativeSQLBuilder aBuilder, PRThread aThread)
  {
    return (List<StringMap>) com.lanritec.belvarex.data.internal.rd.ReportSource.NATIVE_SQL_API_RETURNS_LIST
      .getReportExecutor().execute(aBuilder, aBuilder.getParameterPage(), aThread);
  }

  /** The executor of report definitions on relational databases. */
  @SuppressWarnings("unchecked")
  public com.lanritec.belvarex.data.internal.rd.query.LogicalContentExecutor<ReportContent, ClipboardPage> getSQLExecutor()
  {
    // Both executors come from their ReportSource constants; the casts are unchecked and rely on
    // those sources yielding a LogicalContentExecutor over report content.
    return (com.lanritec.belvarex.data.internal.rd.query.LogicalContentExecutor<ReportContent, ClipboardPage>) com.lanritec.belvarex.data.internal.rd.ReportSource.SQL.getReportExecutor();
  }

  /** The executor of report definitions on Cassandra. */
  @SuppressWarnings("unchecked")
  public com.lanritec.belvarex.data.internal.rd.query.LogicalContentExecutor<ReportContent, ClipboardPage> getCQLExecutor()
  {
    return (com.lanritec.belvarex.data.internal.rd.query.LogicalContentExecutor<ReportContent, ClipboardPage>) com.lanritec.belvarex.data.internal.rd.ReportSource.CQL.getReportExecutor();
  }

  @Override
  public String preProcessQueryAndUpdatePreparedInserts(String aSrcTable, Map<String, Value> aMissingCols, List<Object> aMissingColValues)
  {
    return com.lanritec.belvarex.data.internal.rd.utils.DatabaseUtils.preProcessQueryAndUpdatePreparedInserts(aSrcTable, aMissingCols, aMissingColValues);
  }

  @Override
  public boolean isObjClassORed(List<String> aClassNames, String aObjClass)
  {
    return com.lanritec.belvarex.data.internal.rd.utils.ObjClassFilterUtils.isObjClassORed(aClassNames, aObjClass);
  }

  @Override
  public List<String> getDescendantsForClass(String aClassName, Filter aClassFilter, PRThread aThread)
  {
    List<String> result = new ArrayList<String>();
    try
    {
      // Descendants are found through the class map by the name and its upper-case form, so
      // aClassName must not be null; the filter and thread are not used. If the class map throws
      // BadClassDefinitionException, the error is logged and the names gathered so far are
      // returned, which may be none.
      for (Iterator it = mClassMap.getDescendantIter(aClassName, aClassName.toUpperCase()); it.hasNext();)
        result.add(((ClassDefinition) it.next()).getName());
    }
    catch (BadClassDefinitionException e)
    {
      oLog.error("Unable to list the descendants of " + aClassName, e);
    }
    return result;
  }

  @Override
  public void populateDistinctValuesForProperties()
  {
    // The distinct values of properties are read on demand (DistinctValuesRetriever); nothing is preloaded.
  }

  //==================================================================================================
  //  Clipboard and declarative pages

  /** Resolves the references of a report content page (classes, fields, filters, joins) through the report resolver chain, which then generates its SQL. */
  @Override
  public void resolveReferences(ClipboardPage aPage, ParameterPage aParams, PRThread aThread)
  {
    com.lanritec.belvarex.data.internal.reports.RDProcessor.getInstance().resolve(aPage, aParams, aThread);
  }

  @Override
  public String getXML(ClipboardPageAPI aPage, String aApplicationScope)
  {
    return aPage.getXML(aApplicationScope);
  }

  @Override
  public String getJson(ClipboardPage aPage, boolean aExcludeDataPageKeys, StringMap aParams)
  {
    return ClipboardUtilitiesImpl.getJson(aPage, aExcludeDataPageKeys, aParams);
  }

  @Override
  public ClipboardDataStreamMapper getClipboardDataStreamMapper(DataFormat aFormat)
  {
    return ClipboardDataStreamMapperFactory.createClipboardDataStreamMapper(aFormat);
  }

  @Override
  public List<ClipboardPage> createIndexInstanceForContextPageAndPurpose(PublicAPI aTools, ClipboardPage aContextPage, int aIndexCount, IndexDefinition aIndexDef, ClipboardPage aInstancePage)
  {
    return Indexer.createIndexInstanceForContextPageAndPurpose(aTools, aContextPage, aIndexCount, aIndexDef, aInstancePage);
  }

  /** A container of the declarative page instances of that scope and type. */
  @Override
  public DeclarativePageInstanceContainer getDeclarativePageInstanceContainer(DeclarativePageConstantsAPI.Scope aScope, DeclarativePageConstantsAPI.Type aType)
  {
    // Builds a new container on each call; all of them share the one telemetry object from
    // getDataPageTelemetry.
    return new com.lanritec.belvarex.data.internal.clipboard.DeclarativePageInstanceContainerImpl(getDataPageTelemetry(), aScope, aType);
  }

  /**
   * The telemetry of the data pages: the one exec.internal.declare.infengine.pages.DataPageTelemetryImpl,
   * made on first use over the exec provider's cache of data page definitions.
   */
  @Override
  public DataPageTelemetry getDataPageTelemetry()
  {
    // init runs on every call before getInstance, so getInstance is never reached before init has
    // been given the exec provider's definition cache.
    com.lanritec.belvarex.exec.internal.declare.infengine.pages.DataPageTelemetryImpl.init(PREngineProvider.getExec().getDeclarativePageDefinitionCache());
    return com.lanritec.belvarex.exec.internal.declare.infengine.pages.DataPageTelemetryImpl.getInstance();
  }

  /**
   * The container that caches the read-only data pages of a session across the nodes: the local
   * container given, under the platform's global data page cache, for the session (aStoreKey) and
   * tenant (aType) given.
   */
  @Override
  public DeclarativePageInstanceContainer getDPIContainerForCaching(DeclarativePageInstanceContainer aContainer, String aStoreKey, String aType, DataPageDefinitionProvider aDefinitions, ClipboardObject aPage)
  {
    // Builds a new adaptor on each call, wrapping the caller's local container with the platform's
    // global data page cache; the other arguments pass through unchanged.
    return new com.lanritec.belvarex.data.internal.clipboard.DeclarativePageInstanceContainerAdaptor(aContainer,
      PRModulesProvider.get().getDataPageGlobalCache(), aStoreKey, aType, aDefinitions, aPage);
  }

  /** A container of declarative page instances whose operations are synchronized. */
  @Override
  public DeclarativePageInstanceContainer getSyncDeclarativePageInstanceContainer()
  {
    // Builds a new synchronized container on each call, sharing the same telemetry as the
    // unsynchronized containers.
    return new com.lanritec.belvarex.data.external.clipboard.SyncDeclarativePageInstanceContainer(getDataPageTelemetry());
  }

  //==================================================================================================
  //  Result loggers and BI

  @Override public ArchiveResultsLogger getArchiveResultsLogger() { return new com.lanritec.belvarex.data.internal.access.ArchiveResultsLoggerImpl(); }
  /**
   * Each logger getter builds a new logger, so no logger is shared between callers.
   */
  @Override public IndexerResultsLogger getIndexResultsLogger() { return new com.lanritec.belvarex.data.internal.access.IndexerResultsLoggerImpl(); }
  @Override public CrawlerResultsLogger getCrawlerResultsLogger() { return new com.lanritec.belvarex.data.internal.access.CrawlerResultsLoggerImpl(); }
  @Override public PurgeResultsLogger getPurgeResultsLogger() { return new com.lanritec.belvarex.data.internal.access.PurgeResultsLoggerImpl(); }

  @Override
  public void saveBIPublishedDataModel(PegaAPI aTools, ClipboardPage aPage)
  {
    // A new saver is built for each save.
    new com.lanritec.belvarex.data.internal.access.BIApplicationDataModelSaver().savePublishedDataModel(aTools, aPage);
  }

  @Override
  public boolean establishSystemTrustWithBI(PRThread aThread)
  {
    throw new UnsupportedOperationException("search.external.bi.BIHttpConnector sends indexing requests only; no part holds the BI trust and message calls");
  }

  @Override
  public ClipboardPage invokeBIConnector(String aMethod, String aMessageName, String aQuery, Map<String, String> aOptions)
  {
    // This overload passes true for aThrowException to the five-argument form.
    return invokeBIConnector(aMethod, aMessageName, aQuery, true, aOptions);
  }

  @Override
  public ClipboardPage invokeBIConnector(String aMethod, String aMessageName, String aQuery, boolean aThrowException, Map<String, String> aOptions)
  {
    throw new UnsupportedOperationException("search.external.bi.BIHttpConnector sends indexing requests only; no part holds the BI trust and message calls");
  }

  /**
   * The ID generator of the data stores, as the platform modules hand it out.
   */
  public IDGenerator getIDGenerator()
  {
    // Not one of the PRDataProvider overrides; it asks the platform modules on each call and keeps
    // nothing here.
    return PRModulesProvider.get().getIDGenerator();
  }
}
