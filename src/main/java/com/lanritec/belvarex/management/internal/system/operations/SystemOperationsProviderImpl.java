/*
 * Builds, once per process, the system-operations management objects for the current node and
 * hands them out through getters, while doOperation sends a step page to a request handler chosen
 * by that page's class. The private constructor reads the cluster remote executor and this node's
 * unique ID once and passes them into most of the API objects it creates. It also registers each
 * delegate with the factory, and some of those delegates wrap the API objects just built.
 * getInstance creates the single provider on its first call. Some getters return the objects built
 * in the constructor, others return separate shared instances or build a new object on every call.
 */
package com.lanritec.belvarex.management.internal.system.operations;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.management.internal.system.operations.delegate.AdvancedReportsDelegate;
import com.lanritec.belvarex.management.internal.system.operations.delegate.AgentManagementDelegate;
import com.lanritec.belvarex.management.internal.system.operations.delegate.JobManagementDelegate;
import com.lanritec.belvarex.management.internal.system.operations.delegate.LogUsageReportDelegate;
import com.lanritec.belvarex.management.internal.system.operations.delegate.ModuleVersionReportDelegate;
import com.lanritec.belvarex.management.internal.system.operations.delegate.NodeSettingsManagementDelegate;
import com.lanritec.belvarex.management.internal.system.operations.delegate.QueueProcessorManagementDelegate;
import com.lanritec.belvarex.management.internal.system.operations.delegate.QuiesceManagementDelegate;
import com.lanritec.belvarex.management.internal.system.operations.delegate.RequestorManagementDelegate;
import com.lanritec.belvarex.management.internal.system.operations.delegate.SystemDiagnosticsDelegate;
import com.lanritec.belvarex.management.internal.system.operations.delegate.SystemOperationsManagementDelegate;
import com.lanritec.belvarex.management.internal.system.operations.delegate.SystemStateManagementDelegate;
import com.lanritec.belvarex.management.internal.system.operations.delegate.VirtualTableManagementDelegate;
import com.lanritec.belvarex.management.internal.system.operations.factory.SystemOperationsManagementFactory;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.management.PegaManagementResultBase;
import com.lanritec.belvarex.priv.management.api.IAdvancedReportsAPI;
import com.lanritec.belvarex.priv.management.api.IAgentManagementAPI;
import com.lanritec.belvarex.priv.management.api.IAppCentricCacheManagementAPI;
import com.lanritec.belvarex.priv.management.api.IClusterManagementAPI;
import com.lanritec.belvarex.priv.management.api.IClusterMembersManagementAPI;
import com.lanritec.belvarex.priv.management.api.IClusterPageDirectory;
import com.lanritec.belvarex.priv.management.api.IConclusionCacheManagementAPI;
import com.lanritec.belvarex.priv.management.api.IConfigurationManagementAPI;
import com.lanritec.belvarex.priv.management.api.IDatabaseManagementAPI;
import com.lanritec.belvarex.priv.management.api.IDeclarativePageCacheManagementAPI;
import com.lanritec.belvarex.priv.management.api.IDeclarativeRulesManagementAPI;
import com.lanritec.belvarex.priv.management.api.IJobSchedulerManagementAPI;
import com.lanritec.belvarex.priv.management.api.IListenerManagementAPI;
import com.lanritec.belvarex.priv.management.api.ILogManagementAPI;
import com.lanritec.belvarex.priv.management.api.ILogUsageReportAPI;
import com.lanritec.belvarex.priv.management.api.IModuleVersionReportAPI;
import com.lanritec.belvarex.priv.management.api.IPurgeManagementAPI;
import com.lanritec.belvarex.priv.management.api.IQueueManagementAPI;
import com.lanritec.belvarex.priv.management.api.IQueueProcessorManagementAPI;
import com.lanritec.belvarex.priv.management.api.IReportsManagementAPI;
import com.lanritec.belvarex.priv.management.api.IRequestorManagementAPI;
import com.lanritec.belvarex.priv.management.api.IRequestorPoolManagementAPI;
import com.lanritec.belvarex.priv.management.api.IRuleCacheManagementAPI;
import com.lanritec.belvarex.priv.management.api.ISystemRuntimeContextAPI;
import com.lanritec.belvarex.priv.management.api.ISystemStateManagementAPI;
import com.lanritec.belvarex.priv.management.api.IVirtualTableManagementAPI;
import com.lanritec.belvarex.priv.management.api.SystemOperationsProvider;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.session.external.mgmt.IPRNode;
import com.lanritec.platform.cluster.ClusterRemoteExecutor;
import com.lanritec.platform.logicaldatastore.metadata.DatastoreMetadataService;
import com.lanritec.platform.modules.PRModulesProvider;
import com.lanritec.platform.pegamanagement.systemoperation.ISystemOperationsAuthorizationHelper;

/**
 * Provides access to Pega(R) Platform System Operations Management APIs.
 * 
 * @see SystemOperationsProvider
 *
 */

public class SystemOperationsProviderImpl implements SystemOperationsProvider
{
    private static final String VERSION = ModuleVersion.register("$Id: SystemOperationsProviderImpl.java 205350 2016-07-26 16:17:10Z RobinExample $");
    
    /**
     * Public and static so other classes can share it; it logs under the SystemOperationsProvider
     * interface's name rather than this class's, and doOperation writes to it only when debug is
     * enabled.
     */
    public static final LogHelper O_LOG = new LogHelper(SystemOperationsProvider.class);
    /**
     * String.format fills %s with the exception message as is, so a message of bad class becomes
     * { error: "bad class" } with a leading space.
     */
    private static final String ERROR_MESSAGE_FORMAT = " { error: \"%s\" }";
    /**
     * Maps a step page's class name to the delegate that handles it; it is filled only in the
     * constructor and is read by doOperation and getSystemOperationsManagementFactory.
     */
    private SystemOperationsManagementFactory sysOpsFactory;

    /**
     * Holds the one provider made by getInstance and stays null until the first call.
     */
    private static SystemOperationsProvider G_INSTANCE = null;

    /**
     * Built in the constructor and returned as is by its getter; it is also passed into the
     * advanced reports API, so both see the same object.
     */
    private IConclusionCacheManagementAPI mConclusionCacheManagementAPI;

    /**
     * Shared with AdvancedReportsAPI, which the constructor builds after this field is set.
     */
    private IReportsManagementAPI mReportsManagementAPI;

    private IDeclarativeRulesManagementAPI mDeclarativeRulesManagementAPI;

    private IClusterMembersManagementAPI mClusterMembersManagementAPI;
    private IRequestorPoolManagementAPI mRequestorPoolManagementAPI;
    private IModuleVersionReportAPI mModuleVersionReportAPI;
    private IVirtualTableManagementAPI mVirtualTableManagementAPI;
    private IClusterManagementAPI mClusterManagementAPI;
    private IRuleCacheManagementAPI mRuleCacheManagementAPI;
    private IDeclarativePageCacheManagementAPI mDeclarativePageCacheManagementAPI;
    private IAppCentricCacheManagementAPI mAppCentricCacheManagementAPI;
    private IListenerManagementAPI mListenerManagementAPI;
    private IDatabaseManagementAPI mDatabaseManagementAPI;
    private IPurgeManagementAPI mPurgeManagementAPI;
    /**
     * Wraps calls to the module version report API in proxies aimed at a given node ID; only the
     * private getModuleVersionReportAPI(String) reads it.
     */
    private DynamicHandlerFactory mDynamicHandlerFactory;
    private IConfigurationManagementAPI mConfigurationManagementAPI;
    private ILogUsageReportAPI mLogUsageReportAPI;
    private IAdvancedReportsAPI mAdvancedReportsAPI;
    private ISystemRuntimeContextAPI mSystemRuntimeContextAPI;
    private ISystemStateManagementAPI mSystemStateManagementAPI;
    /**
     * The only final API field, so the constructor must assign it before it ends, and it is never
     * replaced.
     */
    private final LogManagementAPI mLogManagementAPI;

    /**
     * Needs an active engine session whose node container is an IPRNode, because the node ID is
     * read through that cast; any other container type makes the cast throw ClassCastException.
     */
    private SystemOperationsProviderImpl()
    {
        // The first eight delegates need no API object; the four registered further down each wrap
        // an API field, so they must come after that field is assigned.
        sysOpsFactory = new SystemOperationsManagementFactory();
        sysOpsFactory.registerDelegate(new VirtualTableManagementDelegate());
        sysOpsFactory.registerDelegate(new QuiesceManagementDelegate());
        sysOpsFactory.registerDelegate(new NodeSettingsManagementDelegate());
        sysOpsFactory.registerDelegate(new AgentManagementDelegate());
        sysOpsFactory.registerDelegate(new RequestorManagementDelegate());
        sysOpsFactory.registerDelegate(new JobManagementDelegate());
        sysOpsFactory.registerDelegate(new QueueProcessorManagementDelegate());
        sysOpsFactory.registerDelegate(new SystemDiagnosticsDelegate());
        // The executor, node ID and metadata service are read once here and shared by the API
        // objects below, so they all act for the node that built the provider.
        ClusterRemoteExecutor executor = PRModulesProvider.get().getClusterRemoteExecutionAdapter();
        String nodeId = ((IPRNode) PREngineProvider.getSession().getNodeContainer()).getNodeUniqueID();
        DatastoreMetadataService metadataService = PRModulesProvider.get().getLogicalDataStore().getMetadataService();
        mClusterManagementAPI = new ClusterManagementAPI(executor, nodeId, metadataService);
        mConclusionCacheManagementAPI = new ConclusionCacheManagementAPI(executor, nodeId);

        mReportsManagementAPI = new ReportsManagementAPI(executor);

        mDeclarativeRulesManagementAPI = new DeclarativeRulesManagementAPI(executor, nodeId);
        mClusterMembersManagementAPI = new ClusterMembersManagementAPI(executor, nodeId);
        // Takes the multi-tenant flag as read from engine data while the provider is being built,
        // along with the shared executor and node ID.
        mRequestorPoolManagementAPI = new RequestorPoolManagementAPI(executor, PREngineProvider.getData().isMultiTenantEnvironment(), nodeId);
        // Several APIs get their own ClusterManagementRemoteStub; this one and the later ones pass
        // the node ID, while the stub for mDynamicHandlerFactory is built from the executor alone.
        mModuleVersionReportAPI = new ModuleVersionReportAPI(PREngineProvider.getEnvClassLoader(), nodeId,
                new ClusterManagementRemoteStub(executor, nodeId));
        mVirtualTableManagementAPI = new VirtualTableManagementAPI(executor, PREngineProvider.getData());
        mRuleCacheManagementAPI = new RuleCacheManagementAPI(executor, nodeId);
        mDeclarativePageCacheManagementAPI = new DeclarativePageCacheManagementAPI(executor, nodeId);
        mAppCentricCacheManagementAPI = new AppCentricCacheManagementAPI(executor, nodeId);
        mListenerManagementAPI = new ListenerManagementAPI(executor);
        mDatabaseManagementAPI = new DatabaseManagementAPI(executor);
        mPurgeManagementAPI = new PurgeManagementAPI(executor);
        mDynamicHandlerFactory = new DynamicHandlerFactory(nodeId, new ClusterManagementRemoteStub(executor));
        mConfigurationManagementAPI = new ConfigurationManagementAPI(executor, nodeId);
        // Registered only after mModuleVersionReportAPI is assigned, so the delegate receives the
        // built object instead of null; the same order holds for the log usage, advanced reports
        // and system state delegates.
        sysOpsFactory.registerDelegate(new ModuleVersionReportDelegate(mModuleVersionReportAPI));
        mLogUsageReportAPI = new LogUsageReportAPI(new ClusterManagementRemoteStub(executor, nodeId));
        sysOpsFactory.registerDelegate(new LogUsageReportDelegate(mLogUsageReportAPI));
        // Must follow the assignments of the reports and conclusion cache fields above, since it
        // takes both as arguments along with a new DatabaseReportsAPI.
        mAdvancedReportsAPI = new AdvancedReportsAPI(new ClusterManagementRemoteStub(executor, nodeId),
                mReportsManagementAPI, mConclusionCacheManagementAPI, new DatabaseReportsAPI());
        sysOpsFactory.registerDelegate(new AdvancedReportsDelegate(mAdvancedReportsAPI));
        mSystemRuntimeContextAPI = new SystemRuntimeContextAPI();
        mSystemStateManagementAPI = new SystemStateManagementAPI(new ClusterManagementRemoteStub(executor, nodeId));
        sysOpsFactory.registerDelegate(new SystemStateManagementDelegate(mSystemStateManagementAPI));
        this.mLogManagementAPI = new LogManagementAPI(executor, nodeId);
    }

    /**
     * API for Pega(R) Platform System Operations
     */
    @Override
    public ClipboardPage doOperation(ClipboardPage myStepPage, ParameterPage aParamPage)
    {
        // Only IllegalArgumentException is handled; any other exception from the delegate lookup
        // or from the delegate passes to the caller.
        try
        {
            // A null step page yields null with no logging and no error recorded; the catch block
            // below needs a page to write the error onto.
            if (null == myStepPage)
            {
                return null;
            }

            if (O_LOG.isDebugEnabled())
            {
             O_LOG.debug("Request");
             O_LOG.debug(myStepPage.getXML());
             O_LOG.debug(aParamPage);
            }
            
            // The delegate is picked by the step page's pxObjClass value, so the page class
            // decides which of the twelve registered delegates runs.
            SystemOperationsManagementDelegate delegate = 
                    sysOpsFactory.getDelegate(myStepPage.getString("pxObjClass"));
            
            // The delegate receives both pages, and the page it returns is handed back unchanged.
            ClipboardPage httpResponsePage = delegate.doAction(myStepPage, aParamPage);
            if (O_LOG.isDebugEnabled())
            {
             O_LOG.debug("Response");
             O_LOG.debug(httpResponsePage.getXML());
             O_LOG.debug(aParamPage);
            }
            
            return httpResponsePage;
        }
        catch (IllegalArgumentException e)
        {
            // On IllegalArgumentException the failure is written onto the incoming step page
            // itself, and the response code is the FAIL status's HTTP code as a decimal string.
            myStepPage.putString("pyHTTPResponseCode", String.valueOf(PegaManagementResultBase.Status.FAIL.getHttpStatus()));
            // The error text goes into pyErrorMessage on the page held by pyHTTPResponse, so the
            // step page must already carry that page property.
            myStepPage.getProperty("pyHTTPResponse").getPageValue().putString("pyErrorMessage",
                    String.format(ERROR_MESSAGE_FORMAT, e.getMessage())); 
            // Returns null just as for a null step page; callers must read the outcome from the
            // step page.
            return null;
        }
    }   

    /**
     * Returns the one ClusterManagementAPI built in the constructor from the shared executor, node
     * ID and metadata service.
     */
    @Override
    public IClusterManagementAPI getClusterManagementAPI()
    {
        return mClusterManagementAPI;
    }

    /**
     * This method returns instance of SystemOperationsProvider.
     * @return   Instance of SystemOperationsProvider
     */
    public static SystemOperationsProvider getInstance()
    {
        // Lazy creation: the first call runs the constructor with its session and module-provider
        // lookups, and later calls return that same object.
        if (G_INSTANCE == null)
        {
            G_INSTANCE = new SystemOperationsProviderImpl();        
        }
        return G_INSTANCE;
    }

    /**
     * @see SystemOperationsProvider#getAgentManagementAPI()
     */
    @Override
    public IAgentManagementAPI getAgentManagementAPI()
    {
        // The agent API is not built by this provider; it comes from AgentManagementAPI's own
        // getInstance, as do the queue, remote clipboard, job scheduler, queue processor and
        // authorization objects below.
        return AgentManagementAPI.getInstance();
    }

    /**
     * @see SystemOperationsProvider#getRequestorManagementAPI()
     */
    @Override
    public IRequestorManagementAPI getRequestorManagementAPI()
    {
    	// Unlike most getters, this builds a new RequestorManagementAPI on every call, reading the
    	// node ID from the current session each time.
    	return new RequestorManagementAPI(((IPRNode) PREngineProvider.getSession().getNodeContainer()).getNodeUniqueID());
    }

    @Override
    public ILogManagementAPI getLogManagementAPI()
    {
        return mLogManagementAPI;
    }

    /**
     * @see SystemOperationsProvider#getListenerManagementAPI()
     */
    @Override
    public IListenerManagementAPI getListenerManagementAPI()
    {
        return mListenerManagementAPI;
    }
    
    /**
     * @see SystemOperationsProvider#getQueueManagementAPI()
     */
    @Override
    public IQueueManagementAPI getQueueManagementAPI()
    {
        return QueueManagementAPI.getInstance();
    }

    /**
     * @see SystemOperationsProvider#getReportsManagementAPI()
     */
    @Override
    public IReportsManagementAPI getReportsManagementAPI()
    {
        return mReportsManagementAPI;
    }

    /**
     * @see SystemOperationsProvider#getRemoteClipboardAPI()
     */
    @Override
    public IClusterPageDirectory getRemoteClipboardAPI()
    {
        return ClusterPageDirectory.getInstance();
    }
    
    /**
     * @see SystemOperationsProvider#getConclusionCacheManagementAPI()
     */
    @Override
    public IConclusionCacheManagementAPI getConclusionCacheManagementAPI()
    {
        return mConclusionCacheManagementAPI;
    }

    @Override
    public IDeclarativeRulesManagementAPI getDeclarativeRulesManagementAPI()
    {
        return mDeclarativeRulesManagementAPI;
    }

    /**
     * @see SystemOperationsProvider#getDeclarativePageCacheManagementAPI()
     */
    @Override
    public IDeclarativePageCacheManagementAPI getDeclarativePageCacheManagementAPI()
    {
        return mDeclarativePageCacheManagementAPI;
    }

    @Override
    public IAppCentricCacheManagementAPI getAppCentricCacheManagementAPI()
    {
        return mAppCentricCacheManagementAPI;
    }

    @Override
    public IRuleCacheManagementAPI getRuleCacheManagementAPI() {
        return  mRuleCacheManagementAPI;
    }

    @Override
    public IVirtualTableManagementAPI getVirtualTableManagementAPI()
    {
        return mVirtualTableManagementAPI;
    }

    @Override
    public IClusterMembersManagementAPI getClusterMembersManagementAPI()
    {
        return mClusterMembersManagementAPI;
    }

    @Override
    public IRequestorPoolManagementAPI getRequestorPoolManagementAPI()
    {
        return mRequestorPoolManagementAPI;
    }

    @Override
    public IModuleVersionReportAPI getModuleVersionReportAPI()
    {
        return mModuleVersionReportAPI;
    }

    private IModuleVersionReportAPI getModuleVersionReportAPI(String aNodeId)
    {
        // Passes the shared module version report API, the target node ID and this getter's name
        // to the dynamic handler factory, and returns the proxy it gives back.
        return mDynamicHandlerFactory.getProxyFor(mModuleVersionReportAPI, aNodeId, "getModuleVersionReportAPI");
    }

    @Override
    public IPurgeManagementAPI getPurgeManagementAPI() {
        return mPurgeManagementAPI;
    }

    @Override
    public IDatabaseManagementAPI getDatabaseManagementAPI() {
        return mDatabaseManagementAPI;
    }

    @Override
    public IConfigurationManagementAPI getConfigurationManagementAPI()
    {
        return mConfigurationManagementAPI;
    }

    /**
     * @see SystemOperationsProvider#getJobSchedulerManagementAPI()
     */
    @Override
    public IJobSchedulerManagementAPI getJobSchedulerManagementAPI()
    {
        return JobSchedulerManagementAPI.getInstance();
    }
    
    /**
     * Returns SystemOperationsManagementFactory instance
     * @return  SystemOperationsManagementFactory instance
     */
    SystemOperationsManagementFactory getSystemOperationsManagementFactory()
    {
        // Package-private so code in this package can reach the same factory that doOperation
        // uses.
        return sysOpsFactory;
    }

    @Override
    public IQueueProcessorManagementAPI getQueueProcessorManagementAPI()
    {
        return QueueProcessorManagementAPI.getInstance();
    }

    @Override
    public ILogUsageReportAPI getLogUsageReportAPI() {
        return mLogUsageReportAPI;
    }

    @Override
    public IAdvancedReportsAPI getAdvanceReportsAPI() {
        return mAdvancedReportsAPI;
    }

    @Override
    public ISystemOperationsAuthorizationHelper getSystemOperationsAuthorizationHelper()
    {
        return SystemOperationsAuthHandler.getInstance();
    }

    @Override
    public ISystemRuntimeContextAPI getSystemRuntimeContextAPI() {
        return mSystemRuntimeContextAPI;
    }

    @Override
    public ISystemStateManagementAPI getSystemStateManagementAPI() {
        return mSystemStateManagementAPI;
    }
}
