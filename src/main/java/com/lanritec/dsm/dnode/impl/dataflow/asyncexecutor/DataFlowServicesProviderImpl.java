/*
 * Supplies data flow services and config builders by passing each call to a static factory or
 * accessor, with a new builder from each builder call. isDataFlowServiceInitialized and
 * getPartitionPersistence are the only methods with logic. The first turns a missing or failing
 * service into false. The second returns null unless the service is a DataFlowServiceManager.
 */
package com.lanritec.dsm.dnode.impl.dataflow.asyncexecutor;

import com.lanritec.dsm.dnode.api.dataflow.DataFlows;
import com.lanritec.dsm.dnode.api.dataflow.service.ActivityRunConfig;
import com.lanritec.dsm.dnode.api.dataflow.service.DataFlowRunConfig;
import com.lanritec.dsm.dnode.api.dataflow.service.DataFlowService;
import com.lanritec.dsm.dnode.api.dataflow.service.ResilienceConfig;
import com.lanritec.dsm.dnode.api.dataset.stream.StreamDataSet;
import com.lanritec.dsm.dnode.api.dataset.stream.StreamDataSetBuilder;
import com.lanritec.dsm.dnode.api.prpc.service.ServiceManager;
import com.lanritec.dsm.dnode.api.server.StreamServerService;
import com.lanritec.dsm.dnode.impl.dataflow.service.DataFlowServiceManager;
import com.lanritec.dsm.dnode.impl.dataflow.service.persistence.PartitionPersistence;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

public class DataFlowServicesProviderImpl implements DataFlowServicesProvider {
  /**
   * Logs under the QueueProcessorManager key, separate from the QueueProcessorExecutor key used by
   * DataFlowPartitionDAO.
   */
  static final LogHelper QUEUEPROCESSORMANAGER_LOGGER = new LogHelper("QueueProcessorManager");

  public DataFlowService getDataFlowService() {
    return DataFlows.getService();
  }

  public ServiceManager getDSMServiceManager() {
    return ServiceManager.getInstance();
  }

  /**
   * Returns true only when DataFlows.getService() returns non-null. An IllegalStateException from
   * it is logged and yields false; other exceptions propagate.
   */
  public boolean isDataFlowServiceInitialized() {
    boolean isDataFlowServiceInitialized = false;
    try {
      isDataFlowServiceInitialized = null != getDataFlowService();
    } catch (IllegalStateException ex) {
      QUEUEPROCESSORMANAGER_LOGGER.error("Caught exception while checking for data flow service state ", ex);
    }
    return isDataFlowServiceInitialized;
  }

  @Override
  public DataFlowRunConfig.DataFlowRunConfigBuilder getDataFlowRunConfigBuilder(PublicAPI tools) {
    return DataFlowRunConfig.builder(tools);
  }

  @Override
  public DataFlowRunConfig.DataFlowRunConfigBuilder getDataFlowRunConfigBuilder(PublicAPI tools, String dfClassName) {
    return DataFlowRunConfig.builder(tools, dfClassName);
  }

  @Override
  public ResilienceConfig.ResilienceConfigBuilder getResilienceConfigBuilder(PublicAPI tools) {
    return ResilienceConfig.builder(tools);
  }
  
  @Override
  public ActivityRunConfig.ActivityRunConfigBuilder getActivityRunConfigBuilder(PublicAPI tools, String activityClassName, String activityName) {
    return ActivityRunConfig.builder(tools, activityClassName, activityName);
  }

  public StreamServerService getStreamServerService() {
    return StreamServerService.getDefaultInstance();
  }

  public StreamDataSetBuilder getStreamDataSetBuilder() {
    return StreamDataSet.builder();
  }

  /**
   * Reaches partition persistence through the service manager's persistence manager. Any other
   * service type, or a null service, fails the instanceof check and gives null, so callers must
   * check.
   */
  public PartitionPersistence getPartitionPersistence() {
    DataFlowService service = DataFlows.getService();
    if(service instanceof DataFlowServiceManager){
      DataFlowServiceManager dataFlowService = (DataFlowServiceManager) service;
      return dataFlowService.getPersistenceManager().getPartitionPersistence();
    }
    return null;
  }

  public QueueProcessorRunConfig.QueueProcessorRunConfigBuilder getQueueProcessorRunConfigBuilder(PublicAPI tools) {
    return QueueProcessorRunConfig.builder(tools);
  }

  @Override
  public DataFlowRunConfig.DataFlowRunConfigBuilder getDataFlowRunConfigBuilder(ClipboardPage dfRunConfigPage) {
    return DataFlowRunConfig.builder(DataFlowRunConfig.from(dfRunConfigPage));
  }

}
