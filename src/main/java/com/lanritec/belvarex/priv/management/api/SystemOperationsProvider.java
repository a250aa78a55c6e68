package com.lanritec.belvarex.priv.management.api;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.platform.pegamanagement.systemoperation.ISystemOperationsAuthorizationHelper;

/**
 * The entry point for using the packaged system operations.  Normal users will not need
 * to explicitly access this interface.
 * 
 * @see PegaManagement
 * @see ClipboardPage
 */
public interface SystemOperationsProvider
{
  /**
   * Registered with ModuleVersion when the interface is first initialized. doOperation dispatches
   * a request described by a clipboard page and returns its result as a clipboard page. The
   * getters below expose each management area as a separate API object.
   */
  static final String VERSION = ModuleVersion.register("$Id: SystemOperationsProvider.java 205350 2016-07-26 16:17:10Z developer2 $");

  /**
   * @return the cluster management API
   */
  IClusterManagementAPI getClusterManagementAPI();
  /**
   * Return the ClipboardPage containing the results of using any one of the public interface methods.
   */
  ClipboardPage doOperation(ClipboardPage pRequest, ParameterPage pParamPage);
  
  /**
   * @return the Agent management API
   */
  IAgentManagementAPI getAgentManagementAPI();
  
  /**
   * @return the Requestor management API
   */
  IRequestorManagementAPI getRequestorManagementAPI();
  
  /**
   * @return the Logging management API
   */
  ILogManagementAPI getLogManagementAPI();

  /**
   * Gets the management API for listening posts
   * @return ListenerManagementAPI
   */
  IListenerManagementAPI getListenerManagementAPI();
  
  /**
   * Gets the management API for Queues
   * @return QueueManagamentAPI
   */
  IQueueManagementAPI getQueueManagementAPI();

  /**
   * @return the Reports management API
   */
  IReportsManagementAPI getReportsManagementAPI();

  /** 
   * @return the Cluster page directory API
   */
  IClusterPageDirectory getRemoteClipboardAPI();

  /**
   * @return the cache metrics API
   */
  IDeclarativePageCacheManagementAPI getDeclarativePageCacheManagementAPI();
  
  /**
   * @return the cache metrics API
   */
  IConclusionCacheManagementAPI getConclusionCacheManagementAPI();

  /**
   * @return the declarative rules management API
   */
  IDeclarativeRulesManagementAPI getDeclarativeRulesManagementAPI();

  /**
   * @return the cache metrics API
   */
  IAppCentricCacheManagementAPI getAppCentricCacheManagementAPI();

  /**
   * Returns the cluster members management API.
   */
  IClusterMembersManagementAPI getClusterMembersManagementAPI();

  /**
   * @return the rule cache API
   */
  IRuleCacheManagementAPI getRuleCacheManagementAPI();

  /**
   * @return the requestor pool API
   */
  IRequestorPoolManagementAPI getRequestorPoolManagementAPI();
  
  /**
   * @return the module version report API
   */
  IModuleVersionReportAPI getModuleVersionReportAPI();

  /**
   * @return the virtual table management API
   */
  IVirtualTableManagementAPI getVirtualTableManagementAPI();
  /**
   * @return the database management API
   */
  IDatabaseManagementAPI getDatabaseManagementAPI();

  /**
   * @return the purge management API
   */
  IPurgeManagementAPI getPurgeManagementAPI();

  /**
   * @return the configuration management API
   */
  IConfigurationManagementAPI getConfigurationManagementAPI();

  /**
   * @return the job scheduler management API
   */
  IJobSchedulerManagementAPI getJobSchedulerManagementAPI();
  
  /**
   * @return the Queue Processor API. 
   */
  IQueueProcessorManagementAPI getQueueProcessorManagementAPI();
  
  /**
   * @return the log usage report API. 
   */
  ILogUsageReportAPI getLogUsageReportAPI();
  
  /**
   * @return the advanced reports API. 
   */
  IAdvancedReportsAPI getAdvanceReportsAPI();

  /**
   * @return the system operations authorization helper API. 
   */
  public ISystemOperationsAuthorizationHelper getSystemOperationsAuthorizationHelper();

  /**
   * @return the ISystemRuntimeContextAPI interface
   */
  public ISystemRuntimeContextAPI getSystemRuntimeContextAPI();
  

  /**
   * @return the ISystemStateManagementAPI interface
   */
  public ISystemStateManagementAPI getSystemStateManagementAPI();
  
}
