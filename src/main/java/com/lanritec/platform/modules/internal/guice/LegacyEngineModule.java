/*
 * Exposes the legacy engine's services and per-thread objects to Guice by reading them from the
 * static PREngineProvider accessors (session, exec, data, gen, mon) inside provider methods. The
 * outer module only installs six nested modules, and every nested module except the data one has
 * an empty configure and works solely through @Provides methods. None of the providers is scoped,
 * so Guice calls the method again for each injection; the values tied to the current thread
 * therefore reflect whichever thread performs the injection. The data module also builds
 * multibindings and priority maps during configure by querying the engine, so the engine's data
 * layer must be reachable before the injector is created.
 */
package com.lanritec.platform.modules.internal.guice;

import com.google.inject.AbstractModule;
import com.google.inject.Key;
import com.google.inject.Provides;
import com.google.inject.TypeLiteral;
import com.google.inject.multibindings.MapBinder;
import com.google.inject.multibindings.Multibinder;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.ArchiveResultsLogger;
import com.lanritec.belvarex.data.external.CrawlerResultsLogger;
import com.lanritec.belvarex.data.external.IndexerResultsLogger;
import com.lanritec.belvarex.data.external.LegacyQueryRunner;
import com.lanritec.belvarex.data.external.PRDataProviderForModules;
import com.lanritec.belvarex.data.external.PRExecProviderForModules;
import com.lanritec.belvarex.data.external.PurgeResultsLogger;
import com.lanritec.belvarex.data.external.access.InstanceNameAPI;
import com.lanritec.belvarex.data.external.clipboard.BasicReference;
import com.lanritec.belvarex.data.external.clipboard.BlobReaderFactory;
import com.lanritec.belvarex.data.external.clipboard.ClipboardUtilities;
import com.lanritec.belvarex.data.external.clipboard.PropertyReferencePool;
import com.lanritec.belvarex.data.external.ddlcomp.LegacySchemaChangeUtility;
import com.lanritec.belvarex.data.external.dictionary.ClassMap;
import com.lanritec.belvarex.data.external.query.LegacyElasticSearch;
import com.lanritec.belvarex.data.external.query.ReportQueryDefinitionFactory;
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
import com.lanritec.belvarex.data.external.sqlgeneration.ISQLSelectQueryCreator;
import com.lanritec.belvarex.data.internal.dictionary.ClassMapPageReader;
import com.lanritec.belvarex.exec.external.basic.SystemSettings;
import com.lanritec.belvarex.exec.external.basic.config.Settings;
import com.lanritec.belvarex.exec.external.basic.dictionary.ConclusionCache;
import com.lanritec.belvarex.exec.external.declare.infengine.cbi.ProcessingSupport;
import com.lanritec.belvarex.exec.external.util.PRClassLoader;
import com.lanritec.belvarex.exec.external.util.PRCryptoUtils;
import com.lanritec.belvarex.exec.external.util.PRDateTimeUtils;
import com.lanritec.belvarex.exec.internal.basic.dictionary.ConclusionsLoader;
import com.lanritec.belvarex.generation.external.PRGenProviderForModules;
import com.lanritec.belvarex.generation.external.library.ILibraryRuntime;
import com.lanritec.belvarex.monitor.external.pal.LUStatisticFactory;
import com.lanritec.belvarex.monitor.external.pal.PALStatisticFinder;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.SystemInformation;
import com.lanritec.belvarex.priv.context.NodeClassification;
import com.lanritec.belvarex.priv.context.embedded.EmbeddedEnvironment;
import com.lanritec.belvarex.priv.database.MultiTenantSystemDetector;
import com.lanritec.belvarex.priv.database.SQLListSpecCreator;
import com.lanritec.belvarex.priv.database.SQLListSpecification;
import com.lanritec.belvarex.priv.sqlgeneration.ISQLSelectQuery;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.ISecurityEventLogger;
import com.lanritec.belvarex.pub.context.PRNode;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.crypto.IPRCrypto;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.dictionary.Dictionary;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.search.external.bi.BIHttpConnector;
import com.lanritec.belvarex.session.external.PRSessionProviderForModules;
import com.lanritec.belvarex.session.external.ThreadSwitchHelperForModules;
import com.lanritec.belvarex.session.external.authorization.IContextMap;
import com.lanritec.belvarex.session.external.authorization.context.IContextUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRNode;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.external.mgmt.QuiesceNodeManager;
import com.lanritec.belvarex.session.external.serverpush.PushEngineSettings;
import com.lanritec.platform.clipboard.adapters.internal.LegacyPageAdapter;
import com.lanritec.platform.clipboard.adapters.internal.LegacyPropertyAdapter;
import com.lanritec.platform.clipboard.property.feature.FeatureDataTree;
import com.lanritec.platform.clipboard.property.internal.PropertyInternal;
import com.lanritec.platform.codegeneration.pipeline.LegacyAdapterFactory;
import com.lanritec.platform.datastore.query.PhysicalQueryExecutor;
import com.lanritec.platform.logicalqueryservice.QueryRuntimeContextBuilder;
import com.lanritec.platform.logicalqueryservice.datastores.QueryExecutionPhase;
import com.lanritec.platform.logicalqueryservice.datastores.QueryValidationPhase;
import com.lanritec.platform.logicalqueryservice.es.inject.ElasticSearch;
import com.lanritec.platform.logicalqueryservice.rdbms.inject.RDBMS;

import java.io.Serializable;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.inject.Named;

/**
 * Guice module for injecting instances of important engine interfaces (AKA Capabilities), for instance
 * {@link PRSessionProviderForModules}, {@link PRExecProviderForModules}.
 */
public class LegacyEngineModule extends AbstractModule
{

    // module version registration
    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * Guice gathers the bindings of all installed modules before resolving any of them, so install
     * order carries no meaning here, but a key bound in two submodules fails injector creation; a
     * provider for a type already served here must stay in one submodule.
     */
    @Override
    protected void configure()
    {
        install(new LegacySessionModule());
        install(new LegacyExecModule());
        install(new LegacyDataModule());
        install(new LegacyGenModule());
        install(new LegacyMonModule());
        install(new LegacyStartupTaskExecutorModule());
    }

    /**
     * Serves node-, cluster- and thread-level objects from the session part of the engine; the
     * thread-bound providers return null when the calling thread has no engine thread in
     * ThreadContainer.
     */
    public static class LegacySessionModule extends AbstractModule
    {
        /**
         * Required method invocation for all AbstractModule extensions, no specific bind model is
         * included within this implementation. Injections are being configured in the provider
         * methods.
         */
        @Override
        protected void configure()
        {
            //Intentionally empty.
        }

        @Provides
        public PushEngineSettings getPushSettings()
        {
            // Read from the session on every injection, since the method is unscoped.
            return PREngineProvider.getSession().getPushSettings();
        }

        @Provides
        public PRNode provideNode()
        {
            // The node container handed out here is the same object that getQuiesceNodeManager and
            // getCurrentNodeId cast to other interfaces.
            return PREngineProvider.getSession().getNodeContainer();
        }

        @Provides
        public QuiesceNodeManager getQuiesceNodeManager()
        {
            // Class.cast throws ClassCastException when the node container does not implement
            // QuiesceNodeManager; there is no fallback.
            return QuiesceNodeManager.class.cast(PREngineProvider.getSession().getNodeContainer());
        }

        /**
         * @return Supplier for the current PRThread
         */
        @Provides
        public Supplier<PRThread> getThreadSupplier()
        {
            // The method reference defers the lookup to each get() call, so a long-lived holder of
            // this supplier sees the thread that calls get(), unlike getDatabaseHandle, which
            // fixes its result at injection time.
            return ThreadContainer::get;
        }

        @Provides
        public Database getDatabaseHandle()
        {
            // Resolved once per injection from the injecting thread; a consumer that outlives that
            // thread keeps the Database of the thread it was built on.
            PRThread prThread = ThreadContainer.get();
            return prThread != null ? prThread.getDatabase() : null;
        }

        @Provides
        public Supplier<Map<String, FeatureDataTree>> getClassToFeatureSupplier()
        {
            // The map is fetched on each get() call, and the result is null, not an empty map,
            // when no engine thread is bound.
            return () -> {
                PRThread prThread = ThreadContainer.get();
                if (null == prThread) {
                    return null;
                }
                return prThread.getClassToFeatureMap();
            };
        }

        @Provides
        public Dictionary getDictionary()
        {
            // Same rule as the database handle: taken from the injecting thread, null when none is
            // bound.
            PRThread prThread = ThreadContainer.get();

            return prThread != null ? prThread.getDictionary() : null;
        }

        @Provides
        public PRSessionProviderForModules getLegacySession()
        {
            // Returns the module-facing session provider itself rather than an object obtained
            // from the session.
            return PREngineProvider.getSessionForModules();
        }

        @Provides
        public ISecurityEventLogger getSecurityEventLogger()
        {
            return PREngineProvider.getSession().getSecurityEventLogger();
        }

        @Provides
        public NodeClassification getNodeClassification()
        {
            // Comes from the cluster accessor, not the session, unlike the other node values in
            // this module.
            return PREngineProvider.getCluster().getNodeClassification();
        }

        @Provides
        @Named("CurrentNodeId")
        public String getCurrentNodeId()
        {
            // The cast to IPRNode throws ClassCastException if the node container does not
            // implement it; the @Named qualifier is part of the key, so injection points need
            // @Named("CurrentNodeId") on a String to receive this id.
            return ((IPRNode) PREngineProvider.getSession().getNodeContainer()).getNodeUniqueID();
        }

        @Provides
        public ThreadSwitchHelperForModules getThreadSwitchHelper()
        {
            return PREngineProvider.getSession().getThreadSwitchHelper();
        }

        @Provides
        public IContextUtils getContextUtils()
        {
            return PREngineProvider.getSession().static_ContextUtils();
        }

        @Provides
        public IContextMap getContextMap()
        {
            return PREngineProvider.getSession().static_ContextMap();
        }

        @Provides
        public Function<String, Optional<PropertyInternal>> getReferenceResolver()
        {
            // Serializable resolver of an absolute reference against the current thread's clipboard;
            // data pages are looked up without being loaded.
            return (Function<String, Optional<PropertyInternal>> & Serializable) absoluteReference -> {
                // Null or blank input returns empty before any thread or clipboard is touched.
                if (StringUtils.isBlank(absoluteReference)) {
                    return Optional.empty();
                }

                // The top page name is everything before the first dot, and the rest keeps its
                // leading dot: "Work.Data.Name" gives index 4, top "Work", sub ".Data.Name";
                // "Work" alone has no dot, so the index becomes the length, giving top "Work" and
                // an empty sub.
                int indexOfTopPage = absoluteReference.indexOf(".");
                indexOfTopPage = indexOfTopPage == -1 ? absoluteReference.length() : indexOfTopPage;
                String topPageReference = absoluteReference.substring(0, indexOfTopPage);
                String subReference = absoluteReference.substring(indexOfTopPage);

                PRThread thread = ThreadContainer.get();
                // A missing engine thread, or a reference that starts with a dot (index 0, so the
                // top is empty), falls through to the empty result.
                if (thread != null && StringUtils.isNotBlank(topPageReference)) {
                    // The cast to IPRThread is needed only for the data-page branch, which finds
                    // an existing data page without loading it; other names use the public
                    // findPage lookup.
                    ClipboardPage topPage = thread.getPublicAPI().isValidDataPage(topPageReference)
                            ? ((IPRThread) thread).findDataPageWithoutLoading(topPageReference)
                            : thread.getPublicAPI().findPage(topPageReference);
                    // Only the legacy adapters are unwrapped; a null page or any other page
                    // implementation yields empty, because instanceof is false for both.
                    if (topPage instanceof LegacyPageAdapter) {
                        // A blank sub-reference means the whole reference named only a top page,
                        // so the adapter's base page is returned.
                        if (!StringUtils.isNotBlank(subReference)) {
                            return Optional.of(((LegacyPageAdapter) topPage).getBasePage());
                        }

                        // The sub-reference is passed with its leading dot, for example
                        // ".Data.Name"; a missing property or a non-adapter property leads to the
                        // empty result.
                        ClipboardProperty property = topPage.getIfPresent(subReference);
                        if (property instanceof LegacyPropertyAdapter) {
                            return Optional.of(((LegacyPropertyAdapter) property).getBaseProperty());
                        }
                    }
                }

                return Optional.empty();
            };
        }
    }

    /**
     * Serves execution-side utilities (date/time, crypto, settings, processing support) straight
     * from the exec accessor, one call per injection.
     */
    public static class LegacyExecModule extends AbstractModule
    {
        /**
         * Required method invocation for all AbstractModule extensions, no specific bind model is
         * included within this implementation. Injections are being configured in the provider
         * methods.
         */
        @Override
        protected void configure()
        {
            //Intentionally empty.
        }

        @Provides
        public PRDateTimeUtils getDateTimeUtils()
        {
            return PREngineProvider.getExec().getDateTimeUtils();
        }

        @Provides
        public PRExecProviderForModules getLegacyData()
        {
            return PREngineProvider.getExecProviderForModules();
        }

        @Provides
        public ProcessingSupport getProcessingSupport()
        {
            return PREngineProvider.getExec().getProcessingSupport();
        }

        @Provides
        public PRCryptoUtils getPRCryptoUtils()
        {
            return PREngineProvider.getExec().getPRCryptoUtils();
        }

        @Provides
        public IPRCrypto getCrypto()
        {
            return PREngineProvider.getExec().getCrypto();
        }

        @Provides
        public Settings getSettings()
        {
            return PREngineProvider.getExec().getSettings();
        }

        @Provides
        public SystemSettings getSystemSettings()
        {
            return PREngineProvider.getExec().getSystemSettings();
        }
    }

    /**
     * Besides the provider methods, configure registers the query executor set, the
     * priority-ordered legacy query phases and the BI connector set, all backed by implementations
     * the engine's data layer reports.
     */
    public static class LegacyDataModule extends AbstractModule
    {
        /**
         * Binds the resolution services, the physical query executors, the legacy query phases and
         * the BI connectors. Further injections are configured in the provider methods.
         */
        @Override
        protected void configure()
        {
            //service bindings
            bind(ResolutionServices.class).to(ResolutionServices.InjectedResolutionServices.class);

            // physical executors binding
            Multibinder<PhysicalQueryExecutor> physicalQueryExecutors = Multibinder.newSetBinder(binder(), PhysicalQueryExecutor.class);
            // Each set element points at an annotated key, so the set is filled from the
            // @ElasticSearch and @RDBMS provider methods further down; removing one of those
            // providers leaves this key unbound and injector creation fails.
            physicalQueryExecutors.addBinding().to(Key.get(PhysicalQueryExecutor.class, ElasticSearch.class));
            physicalQueryExecutors.addBinding().to(Key.get(PhysicalQueryExecutor.class, RDBMS.class));

            // validationPhase Bindings
            MapBinder<Integer, QueryValidationPhase<?, ?>> esValidationPhases = MapBinder.newMapBinder(binder(), new TypeLiteral<Integer>()
            {}, new TypeLiteral<QueryValidationPhase<?, ?>>()
            {}, LegacyElasticSearch.class);

            // The engine is queried while the module configures, so its data layer must be ready
            // at injector creation; the returned map's keys become the priority keys, and a
            // priority already registered in this map binder fails unless duplicates are
            // permitted.
            PREngineProvider.getDataForModules().getLegacyQueryPhaseImplementations(
                    QueryValidationPhase.class)
                            .forEach((priority, classDef) -> esValidationPhases.addBinding(priority).to((Class) classDef));

            // Same registration as the validation phases, but for execution phases, in a separate
            // map qualified with LegacyElasticSearch.
            MapBinder<Integer, QueryExecutionPhase<?, ?, ?>> esExecutionPhases = MapBinder.newMapBinder(binder(), new TypeLiteral<Integer>()
            {}, new TypeLiteral<QueryExecutionPhase<?, ?, ?>>()
            {}, LegacyElasticSearch.class);

            PREngineProvider.getDataForModules().getLegacyQueryPhaseImplementations(
                    QueryExecutionPhase.class)
                            .forEach((priority, classDef) -> esExecutionPhases.addBinding(priority).to((Class) classDef));

            // The raw Class cast is needed because the engine returns the provider class with no
            // generic type that toProvider would accept for this map type.
            bind(LogicalQueryServiceModule.getExecutionPhaseMapType()).annotatedWith(LegacyElasticSearch.class).toProvider(
                    (Class) PREngineProvider.getDataForModules().getMergedQueryPhaseProviderImplementation(QueryExecutionPhase.class));

            bind(LogicalQueryServiceModule.getValidationPhaseMapType()).annotatedWith(LegacyElasticSearch.class).toProvider(
                    (Class) PREngineProvider.getDataForModules().getMergedQueryPhaseProviderImplementation(QueryValidationPhase.class));

            //BIHttpConnector provider

            Multibinder<BIHttpConnector> connectorBinder = Multibinder.newSetBinder(binder(), BIHttpConnector.class);
            // The connector set gets one element, built by a provider that the data layer
            // supplies.
            connectorBinder.addBinding().toProvider(PREngineProvider.getDataForModules().getBIHttpConnectorProviderForModules());
        }

        @Provides
        public PRDataProviderForModules getLegacyData()
        {
            return PREngineProvider.getDataForModules();
        }

        @Provides
        public ClipboardUtilities.StaticI getLegacyClipboardUtilities()
        {
            // The StaticI providers in this module hand out the data layer's static caller
            // objects, so modules can reach those utilities through injection.
            return PREngineProvider.getData().getClipboardUtilitiesStaticCaller();
        }

        @Provides
        public PropertyReferencePool.StaticI providePropertyReferencePool()
        {
            return PREngineProvider.getData().getPropertyReferencePoolStaticCaller();
        }

        @Provides
        public BasicReference.StaticI getBasicReference()
        {
            return PREngineProvider.getData().getBasicReferenceStaticCaller();
        }

        @Provides
        public ClassMap getClassMap()
        {
            return PREngineProvider.getData().getClassMap();
        }

        @Provides
        public static final LegacyQueryRunner getLegacyQueryRunner()
        {
            return PREngineProvider.getData().getLegacyQueryRunner();
        }

        @Provides
        public static final ArchiveResultsLogger getArchiveResultsLogger()
        {
            return PREngineProvider.getData().getArchiveResultsLogger();
        }

        @Provides
        public static final IndexerResultsLogger getIndexResultsLogger()
        {
            return PREngineProvider.getData().getIndexResultsLogger();
        }

        @Provides
        public static final CrawlerResultsLogger getCrawlerResultsLogger()
        {
            return PREngineProvider.getData().getCrawlerResultsLogger();
        }

        @Provides
        public static final PurgeResultsLogger getPurgeResultsLogger()
        {
            return PREngineProvider.getData().getPurgeResultsLogger();
        }

        /**
         * This method creates a SQLListSpecCreatorImpl instance which has implementation to
         * create a SQLListSpecification based on legacy code.
         */
        @Provides
        public static SQLListSpecCreator getSQLListSpecCreator()
        {
            // A new instance per injection; the implementation holds no state and delegates
            // everything to the data layer.
            return new SQLListSpecCreatorImpl();
        }

        /**
         * Adapts the public SQLListSpecCreator interface to the data layer's legacy list-spec
         * creation.
         */
        private static class SQLListSpecCreatorImpl implements SQLListSpecCreator
        {
            @Override
            public SQLListSpecification createSQLListSpec(
                    final ClipboardPage aListPage,
                    final Database aDB,
                    ISQLSelectQuery aQueryCreator) throws DatabaseException
            {
                // Only creators that also implement ISQLSelectQueryCreator can be handed to the
                // data layer; any other ISQLSelectQuery ends in the PRRuntimeException below.
                if (aQueryCreator instanceof ISQLSelectQueryCreator) {
                    return PREngineProvider.getData().createSQLListSpec(aListPage, aDB, (ISQLSelectQueryCreator) aQueryCreator);
                }
                // A null creator also reaches this branch, and then getClass() throws
                // NullPointerException before the message is built.
                throw new PRRuntimeException(String.format("Unable to create List Spec because of class cast issue. The class of QueryCreator is %s",
                        aQueryCreator.getClass().getSimpleName()));
            }

        }

        @Provides
        @Named("GDCPropertiesForRuleResolution")
        public static final String[] getGDCPropertiesForRuleResolution()
        {
            // Depends on the data layer returning a list that supports remove, since the next step
            // edits it in place.
            List<String> properties = PREngineProvider.getData().
                    getPropertiesForRuleResolution(true);
            removeRuleResolutionProperties(properties);

            // Passing an array sized to the list lets toArray fill it directly; the result has the
            // data layer's properties minus the five standard keys.
            return properties.toArray(new String[properties.size()]);
        }

        /**
         * List.remove(Object) drops only the first matching element, so a name listed twice keeps
         * one copy; a name that is absent is ignored.
         */
        private static void removeRuleResolutionProperties(List<String> properties)
        {
            // Drop the standard rule resolution keys from the list.
            properties.remove("pyRuleSetVersion");
            properties.remove("pxObjClass");
            properties.remove("pyRuleSet");
            properties.remove("pyClassName");
            properties.remove("pzInsKey");
        }

        @Provides
        @Named("SystemDeclareChangesColumns")
        public static final Set<String> getSystemDeclareChangesColumns()
        {
            // A new set on each injection, so callers may change their copy; it holds 14 names, or
            // 15 when the tenant id column is added, and HashSet keeps no insertion order.
            Set<String> gSystemDeclareChangesColumns = new HashSet<>();
            gSystemDeclareChangesColumns.add("pzInsKey");
            gSystemDeclareChangesColumns.add("pxInsName");
            gSystemDeclareChangesColumns.add("pxObjClass");
            // The multi-tenant check runs at each injection, so the tenant column follows the
            // environment state at that moment.
            if (PREngineProvider.getData().isMultiTenantEnvironment()) {
                gSystemDeclareChangesColumns.add("pzTenantId");
            }
            gSystemDeclareChangesColumns.add("pxChangeClass");
            gSystemDeclareChangesColumns.add("pxChangeProperty");
            gSystemDeclareChangesColumns.add("pxChangeObjClass");
            gSystemDeclareChangesColumns.add("pxChangePurpose");
            gSystemDeclareChangesColumns.add("pxChangeType");
            gSystemDeclareChangesColumns.add("pxDefIndex");
            gSystemDeclareChangesColumns.add("pxRuleKey");
            gSystemDeclareChangesColumns.add("pxRuleObjClass");
            gSystemDeclareChangesColumns.add("pxRuleSet");
            gSystemDeclareChangesColumns.add("pxRuleSetVersion");
            gSystemDeclareChangesColumns.add("pxRuleAppliesTo");

            return gSystemDeclareChangesColumns;
        }

        @Provides
        public static final CommonsService getCommonsService()
        {
            // The service providers below all read their object from the module-facing data
            // provider on each injection.
            return PREngineProvider.getDataForModules().getCommonsService();
        }

        @Provides
        public static final ClipboardService getClipboardService()
        {
            return PREngineProvider.getDataForModules().getClipboardService();
        }

        @Provides
        public static final PreparedValueService getPreparedValueService()
        {
            return PREngineProvider.getDataForModules().getPreparedValueService();
        }

        @Provides
        public static final ResolverService getResolverService()
        {
            return PREngineProvider.getDataForModules().getResolverService();
        }

        @Provides
        public static final SecurityPolicyService getSecurityPolicyService()
        {
            return PREngineProvider.getDataForModules().getSecurityPolicyService();
        }

        @Provides
        public static final ValidationsService getValidationsService()
        {
            return PREngineProvider.getDataForModules().getValidationsService();
        }

        @Provides
        public static final LogicService getLogicService()
        {
            return PREngineProvider.getDataForModules().getLogicService();
        }

        @Provides
        public static final SymbolicDateService getSymbolicDateService()
        {
            return PREngineProvider.getDataForModules().getSymbolicDateService();
        }

        @Provides
        public static final ObjClassFilterService getObjClassFilterService()
        {
            return PREngineProvider.getDataForModules().getObjClassFilterService();
        }

        @Provides
        public static final ModelConversionService getModelConversionService()
        {
            return PREngineProvider.getDataForModules().getModelConversionService();
        }

        @Provides
        public static final SearchEventService getSearchEventService()
        {
            return PREngineProvider.getDataForModules().getSearchEventService();
        }

        @Provides
        public static final HealthCheckService getHealthCheckService()
        {
            return PREngineProvider.getDataForModules().getHealthCheckService();
        }

        @Provides
        @ElasticSearch
        public static final PhysicalQueryExecutor getPhysicalESExecutor(ResolutionServices resolutionServices)
        {
            // The "ES" key picks which legacy implementation the data layer returns for this type;
            // this provider backs the @ElasticSearch key referenced by the executor set in
            // configure.
            return PREngineProvider.getDataForModules().getLegacyImplementationFor(resolutionServices, PhysicalQueryExecutor.class, "ES");
        }

        @Provides
        @RDBMS
        public static final PhysicalQueryExecutor getPhysicalRDBMSExecutor(ResolutionServices resolutionServices)
        {
            // Backs the @RDBMS element of the executor set, with "RDBMS" choosing the
            // implementation.
            return PREngineProvider.getDataForModules().getLegacyImplementationFor(resolutionServices, PhysicalQueryExecutor.class, "RDBMS");
        }

        @Provides
        public static final ReportQueryDefinitionFactory getReportQueryDefinitionFactory(ResolutionServices resolutionServices)
        {
            // Without a key argument, the data layer chooses the implementation by type alone.
            return PREngineProvider.getDataForModules().getLegacyImplementationFor(resolutionServices, ReportQueryDefinitionFactory.class);
        }

        @Provides
        @LegacyElasticSearch
        public static final Consumer<? extends QueryRuntimeContextBuilder> getLegacyESContextTransformationEnhancer(ResolutionServices resolutionServices)
        {
            // Consumer is requested as a raw class, so the data layer's result is typed only by
            // this method's return type; the string key selects which consumer is returned.
            return PREngineProvider.getDataForModules().getLegacyImplementationFor(resolutionServices, Consumer.class, "esContextTransformationEnhancer");
        }

        @Provides
        public static InstanceNameAPI getInstancenName()
        {
            return PREngineProvider.getData().getInstanceName();
        }

        @Provides
        public static MultiTenantSystemDetector getMultiTenantSystemDetector()
        {
            // Stateless, so a fresh instance per injection is enough; it asks the data layer each
            // time it is queried.
            return new MultiTenantSystemDetectorImpl();
        }

        private static class MultiTenantSystemDetectorImpl implements MultiTenantSystemDetector
        {
            @Override
            public boolean isMTSystem()
            {
                // Not cached: each call reflects the data layer's current multi-tenant answer.
                return PREngineProvider.getData().isMultiTenantEnvironment();
            }
        }

        @Provides
        public static SystemInformation getSystemInformation()
        {
            // A new anonymous instance per injection; every check reads the engine at call time
            // rather than at construction.
            return new SystemInformation()
            {
                public static final String PEGA_CLOUD = "PegaCloud";
                protected static final String DEPLOYMENT_TOPOLOGY = "DeploymentTopology";
                protected static final String ON_PEGA_CLOUD = "onPegaCloud";

                @Override
                public boolean isJunitMode()
                {
                    // Boolean.TRUE.equals yields false when the environment object is missing or
                    // is not a Boolean.
                    return Boolean.TRUE.equals(EmbeddedEnvironment.getInstance().getEnvironmentObject("com.lanritec.embedded.init.junit"));
                }

                @Override
                public boolean isPegaCloud()
                {
                    // Both dynamic settings are read on each call.
                    String environmentValueThroughDeploymentTopology = environmentValueThroughDeploymentTopology();
                    String environmentValueThroughOnPegaCloud = environmentValueThroughOnPegaCloud();

                    // Boolean.valueOf is true only for "true" in any case and false for null, so
                    // for example a null on-cloud setting with a topology value equal to the
                    // class's cloud constant, ignoring case, still yields true; either condition
                    // alone is enough.
                    return Boolean.valueOf(environmentValueThroughOnPegaCloud) || PEGA_CLOUD
                            .equalsIgnoreCase(environmentValueThroughDeploymentTopology);
                }

                protected String environmentValueThroughOnPegaCloud()
                {
                    // Looked up through the exec accessor's system settings on each call.
                    return PREngineProvider.getExec().getSystemSettings().getDynamic("Pega-RULES", ON_PEGA_CLOUD);
                }

                protected String environmentValueThroughDeploymentTopology()
                {
                    return PREngineProvider.getExec().getSystemSettings().getDynamic("Pega-RULES", DEPLOYMENT_TOPOLOGY);
                }

                @Override
                public boolean isMT()
                {
                    // Delegates to the same detector as the MultiTenantSystemDetector provider, so
                    // both report the same answer.
                    return new MultiTenantSystemDetectorImpl().isMTSystem();
                }
            };
        }

        @Provides
        public static BlobReaderFactory getBlobReaderFactory()
        {
            return PREngineProvider.getData().getBlobReaderFactory();
        }

        @Provides
        public static LegacySchemaChangeUtility getLegacySchemaChangeUtility()
        {
            return PREngineProvider.getData().getLegacySchemaChangeUtility();
        }
    }

    /**
     * Serves code-generation objects: the module-facing gen provider, the legacy adapter factory,
     * the class loader and the library runtime.
     */
    public static class LegacyGenModule extends AbstractModule
    {
        /**
         * Required method invocation for all AbstractModule extensions, no specific bind model is
         * included within this implementation. Injections are being configured in the provider
         * methods.
         */
        @Override
        protected void configure()
        {
            //Intentionally empty.
        }

        @Provides
        public PRGenProviderForModules getLegacyGen()
        {
            return PREngineProvider.getGenForModules();
        }

        @Provides
        public LegacyAdapterFactory createLegacyAdapterFactory()
        {
            // Because the provider is unscoped, the factory method on the gen provider runs again
            // for each injection.
            return PREngineProvider.getGenForModules().createLegacyAdapterFactory();
        }

        @Provides
        public PRClassLoader getPRClassLoader()
        {
            return PREngineProvider.getGen().getPRClassLoader();
        }

        @Provides
        public ILibraryRuntime getLibraryRuntime()
        {
            return PREngineProvider.getGen().getLibraryRuntime();
        }

    }

    /**
     * Serves the monitoring statistic factory and finder from the mon accessor.
     */
    public static class LegacyMonModule extends AbstractModule
    {
        /**
         * Required method invocation for all AbstractModule extensions, no specific bind model is
         * included within this implementation. Injections are being configured in the provider
         * methods.
         */
        @Override
        protected void configure()
        {
            //Intentionally empty.
        }

        @Provides
        public LUStatisticFactory getLUStatisticFactory()
        {
            return PREngineProvider.getMon().getLUStatisticFactory();
        }

        @Provides
        public PALStatisticFinder getPALStatFinder()
        {
            return PREngineProvider.getMon().getPALStatFinder();
        }

    }

    public static class LegacyStartupTaskExecutorModule extends AbstractModule
    {

        /**
         * Required method invocation for all AbstractModule extensions, no specific bind model is
         * included within this implementation. Injections are being configured in the provider
         * methods.
         */
        @Override
        protected void configure()
        {
            //Intentionally empty.
        }

        @Provides
        public ClassMapPageReader getClassMapPageReader()
        {
            // Comes from the module-facing data provider, while the conclusion cache below comes
            // from the exec accessor.
            return PREngineProvider.getDataForModules().getClassMapPageReader();
        }

        @Provides
        public ConclusionCache getConclusionCache()
        {
            return PREngineProvider.getExec().getConclusionCache();
        }

        @Provides
        @Named("FieldValueConclusionsLoader")
        public ConclusionsLoader getFieldValueConclusionsLoader()
        {
            // All loaders below share the ConclusionsLoader type, so the @Named value is the only
            // thing in the key that separates them; an injection point must carry exactly the same
            // name to receive a given loader.
            return PREngineProvider.getExecProviderForModules().getFieldValueConclusionsLoader();
        }

        @Provides
        @Named("AccessInfoConclusionsLoader")
        public ConclusionsLoader getAccessInfoConclusionsLoader()
        {
            return PREngineProvider.getExecProviderForModules().getAccessInfoConclusionsLoader();
        }

        @Provides
        @Named("OverrideConclusionsLoader")
        public ConclusionsLoader getOverrideConclusionsLoader()
        {
            return PREngineProvider.getExecProviderForModules().getOverrideConclusionsLoader();
        }

        @Provides
        @Named("ClassInfoConclusionsLoader")
        public ConclusionsLoader getClassInfoConclusionsLoader()
        {
            return PREngineProvider.getExecProviderForModules().getClassInfoConclusionsLoader();
        }

        @Provides
        @Named("PxPropertyInfoConclusionsLoader")
        public ConclusionsLoader getPxPropertyInfoConclusionsLoader()
        {
            // The Px, Py and Pz property-info loaders are three separate keys, each fetched from
            // its own accessor on the exec provider.
            return PREngineProvider.getExecProviderForModules().getPxPropertyInfoConclusionsLoader();
        }

        @Provides
        @Named("PyPropertyInfoConclusionsLoader")
        public ConclusionsLoader getPyPropertyInfoConclusionsLoader()
        {
            return PREngineProvider.getExecProviderForModules().getPyPropertyInfoConclusionsLoader();
        }

        @Provides
        @Named("PzPropertyInfoConclusionsLoader")
        public ConclusionsLoader getPzPropertyInfoConclusionsLoader()
        {
            return PREngineProvider.getExecProviderForModules().getPzPropertyInfoConclusionsLoader();
        }

        @Provides
        @Named("RuleFileBinaryConclusionsLoader")
        public ConclusionsLoader getRuleFileBinaryConclusionsLoader()
        {
            // Like the other loaders, fetched again from the exec provider on every injection.
            return PREngineProvider.getExecProviderForModules().getRuleFileBinaryConclusionsLoader();
        }

    }
}
