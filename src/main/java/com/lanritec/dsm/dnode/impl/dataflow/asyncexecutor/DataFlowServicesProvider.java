package com.lanritec.dsm.dnode.impl.dataflow.asyncexecutor;

import com.lanritec.dsm.dnode.api.dataflow.service.ActivityRunConfig;
import com.lanritec.dsm.dnode.api.dataflow.service.DataFlowRunConfig;
import com.lanritec.dsm.dnode.api.dataflow.service.DataFlowService;
import com.lanritec.dsm.dnode.api.dataflow.service.ResilienceConfig;
import com.lanritec.dsm.dnode.api.dataset.stream.StreamDataSetBuilder;
import com.lanritec.dsm.dnode.api.prpc.service.ServiceManager;
import com.lanritec.dsm.dnode.api.server.StreamServerService;
import com.lanritec.dsm.dnode.impl.dataflow.service.persistence.PartitionPersistence;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

/**
 * Single point through which queue processor code gets data flow services and config builders, so
 * they can be replaced in tests.
 */
public interface DataFlowServicesProvider {
  /**
   * @return Data flow service
   */
  DataFlowService getDataFlowService();

  /**
   * @return DSM service manager
   */
  ServiceManager getDSMServiceManager();

  /**
   * @return whether the data flow service is available
   */
  boolean isDataFlowServiceInitialized();

  /**
   * @param tools PublicAPI
   * @return DataFlowRunConfigBuilder
   */
  DataFlowRunConfig.DataFlowRunConfigBuilder getDataFlowRunConfigBuilder(PublicAPI tools);

  /**
   * @param tools PublicAPI
   * @param dfClassName Data flow class name
   * @return DataFlowRunConfigBuilder
   */
  DataFlowRunConfig.DataFlowRunConfigBuilder getDataFlowRunConfigBuilder(PublicAPI tools, String dfClassName);

  /**
   * @param dfRunConfigPage dataflow Run config page
   * @return DataFlowRunConfigBuilder
   */
  DataFlowRunConfig.DataFlowRunConfigBuilder getDataFlowRunConfigBuilder(ClipboardPage dfRunConfigPage);
  
  /**
   * @param tools PublicAPI
   * @return QueueProcessorRunConfigBuilder
   */
  QueueProcessorRunConfig.QueueProcessorRunConfigBuilder getQueueProcessorRunConfigBuilder(PublicAPI tools);

  /**
   * @param tools PublicAPI
   * @return ResilienceConfigBuilder
   */
  ResilienceConfig.ResilienceConfigBuilder getResilienceConfigBuilder(PublicAPI tools);

  /**
   * @return StreamServerService
   */
  StreamServerService getStreamServerService();

  /**
   * @return StreamDataSetBuilder
   */

  StreamDataSetBuilder getStreamDataSetBuilder();

  /**
   * @return PartitionPersistence
   */
  PartitionPersistence getPartitionPersistence();

  /**
   * @param tools PublicAPI
   * @param activityClassName activity class name
   * @param activityName activity rule
   * @return ActivityRunConfigBuilder
   */
  ActivityRunConfig.ActivityRunConfigBuilder getActivityRunConfigBuilder(PublicAPI tools, String activityClassName, String activityName);

}
