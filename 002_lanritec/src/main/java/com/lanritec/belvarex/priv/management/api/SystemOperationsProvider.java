/*
 * Single access point for system operations, in which each getter hands out the management
 * interface for one area, such as cluster, agents, requestors, listeners, queues, caches,
 * database, purge, job scheduling or system state. doOperation is the one generic call; it takes a
 * ClipboardPage with a ParameterPage and returns a ClipboardPage.
 * getSystemOperationsAuthorizationHelper exposes the authorization helper type from the platform
 * systemoperation package.
 */
package com.lanritec.belvarex.priv.management.api;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.platform.pegamanagement.systemoperation.ISystemOperationsAuthorizationHelper;

public interface SystemOperationsProvider
{
    public static final String VERSION = ModuleVersion.register("$Id: SystemOperationsProvider.java 0 2019-10-10 14:59:46Z - $");

    public IClusterManagementAPI getClusterManagementAPI();

    /**
     * This is the only method here that acts on data instead of returning an API object: input
     * arrives as a page plus parameters, and the result comes back as a page.
     */
    public ClipboardPage doOperation(ClipboardPage in, ParameterPage params);

    public IAgentManagementAPI getAgentManagementAPI();

    public IRequestorManagementAPI getRequestorManagementAPI();

    public IListenerManagementAPI getListenerManagementAPI();

    public IQueueManagementAPI getQueueManagementAPI();

    public IReportsManagementAPI getReportsManagementAPI();

    public IClusterPageDirectory getRemoteClipboardAPI();

    public IDeclarativePageCacheManagementAPI getDeclarativePageCacheManagementAPI();

    public IConclusionCacheManagementAPI getConclusionCacheManagementAPI();

    public IDeclarativeRulesManagementAPI getDeclarativeRulesManagementAPI();

    public IAppCentricCacheManagementAPI getAppCentricCacheManagementAPI();

    public IClusterMembersManagementAPI getClusterMembersManagementAPI();

    public IRuleCacheManagementAPI getRuleCacheManagementAPI();

    public IRequestorPoolManagementAPI getRequestorPoolManagementAPI();

    public IModuleVersionReportAPI getModuleVersionReportAPI();

    public IVirtualTableManagementAPI getVirtualTableManagementAPI();

    public IDatabaseManagementAPI getDatabaseManagementAPI();
    
    public IPurgeManagementAPI getPurgeManagementAPI();
    
    public IConfigurationManagementAPI getConfigurationManagementAPI();
    
    public IJobSchedulerManagementAPI getJobSchedulerManagementAPI();
    
    public IQueueProcessorManagementAPI getQueueProcessorManagementAPI();
    
    public ILogUsageReportAPI getLogUsageReportAPI();
    
    /**
     * The method is spelled getAdvanceReportsAPI while it returns IAdvancedReportsAPI, so
     * implementations must use exactly this name.
     */
    public IAdvancedReportsAPI getAdvanceReportsAPI();
    
    public ISystemOperationsAuthorizationHelper getSystemOperationsAuthorizationHelper();
    
    public ISystemRuntimeContextAPI getSystemRuntimeContextAPI();
    
	public ISystemStateManagementAPI getSystemStateManagementAPI();

}
