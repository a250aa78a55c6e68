/*
 * Brings up the cluster-facing modules in a fixed order during startup: the remote executor, then
 * the node's cluster state, then clock synchronization, then the system pulse. The remote executor
 * and the system pulse each get a new ServiceDiscoveryLocalUUID wrapping the service discovery
 * module, while ClockSync gets the service discovery module itself.
 */
package com.lanritec.belvarex.session.internal.async.startup;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.external.async.IStartupTask;
import com.lanritec.platform.messaging.internal.servicediscovery.ServiceDiscoveryLocalUUID;
import com.lanritec.platform.modules.PRModulesProvider;

public class RemoteExecutionInitializationTask extends StartupTask {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  public static final LogHelper log = new LogHelper(IStartupTask.class);

  /**
   * Sets the action that StartupTask uses to time, log and retry this task.
   */
  public RemoteExecutionInitializationTask() {
    super();
    mAction = IStartupTask.ACTION.INITIALIZE_REMOTE_EXECUTION;
  }

  @Override
  public void runTask() {

    log.infoForced("Initializing Remote Execution...");

    PRModulesProvider.get().getServiceDiscovery();
    // Nothing here catches exceptions, so a failure skips the later steps and reaches
    // StartupTask.run, which logs it and may run the task again.
    PRModulesProvider.get().getRemoteExecutor().initialize(new ServiceDiscoveryLocalUUID(
        PRModulesProvider.get().getServiceDiscovery()));
    
    log.infoForced("Remote Execution initialized successfully");

    log.infoForced("Setting node cluster state...");
    PREngineProvider.getCluster().getInstance().setNodeClusterState();
    log.infoForced("Node cluster state set");

    log.infoForced("Initializing ClockSync...");
    PRModulesProvider.get().getClockSync().initialize(PRModulesProvider.get().getServiceDiscovery());
    log.infoForced("ClockSync initialized successfully");
    
    log.infoForced("Initializing SystemPulse...");
    PRModulesProvider.get().getSystemPulse().initialize(
        new ServiceDiscoveryLocalUUID(PRModulesProvider.get().getServiceDiscovery()));

  }

}
