/*
 * Builds cluster-wide listener management commands. Most methods pair a ListenerMgmt operation
 * constant with a job input that holds the caller's arguments and with the job class to run, then
 * hand these and a ClusterRemoteExecutor to ListenerCommandExecutorInCluster. The executor is
 * fixed at construction and shared by the commands built from that instance. The running and
 * enabled listener commands are the exceptions: they look up their executor from PRModulesProvider
 * at call time. Four single-node operations throw UnsupportedOperationException instead of
 * returning a command, and each call creates a new command without caching or running it.
 */
package com.lanritec.belvarex.management.internal.system.operations.factory;

import com.lanritec.belvarex.management.internal.system.operations.EnabledListenersInClusterCommand;
import com.lanritec.belvarex.management.internal.system.operations.ListenerCommand;
import com.lanritec.belvarex.management.internal.system.operations.ListenerCommandExecutorInCluster;
import com.lanritec.belvarex.management.internal.system.operations.RunningListenersInClusterCommand;
import com.lanritec.belvarex.management.internal.system.operations.jobinput.ListenerJobInput;
import com.lanritec.belvarex.management.internal.system.operations.jobinput.RestartListenersByTypeJobInput;
import com.lanritec.belvarex.management.internal.system.operations.jobinput.StartListenerJobInput;
import com.lanritec.belvarex.management.internal.system.operations.jobinput.StopAndRestartListenerJobInput;
import com.lanritec.belvarex.management.internal.system.operations.jobinput.StopListenersByTypeJobInput;
import com.lanritec.belvarex.management.internal.system.operations.jobinput.TerminateTraceJobInput;
import com.lanritec.belvarex.management.internal.system.operations.jobs.EnabledListenersJob;
import com.lanritec.belvarex.management.internal.system.operations.jobs.RestartAllListenersJob;
import com.lanritec.belvarex.management.internal.system.operations.jobs.RestartListenerJob;
import com.lanritec.belvarex.management.internal.system.operations.jobs.RestartListenersByTypeJob;
import com.lanritec.belvarex.management.internal.system.operations.jobs.RunningListenersJob;
import com.lanritec.belvarex.management.internal.system.operations.jobs.StartListenerJob;
import com.lanritec.belvarex.management.internal.system.operations.jobs.StopAllListenersJob;
import com.lanritec.belvarex.management.internal.system.operations.jobs.StopListenerJob;
import com.lanritec.belvarex.management.internal.system.operations.jobs.StopListenersByTypeJob;
import com.lanritec.belvarex.management.internal.system.operations.jobs.TerminateTraceForRuleInClusterJob;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.management.api.IListenerManagementAPI.ListenerMgmt;
import com.lanritec.platform.cluster.ClusterRemoteExecutor;
import com.lanritec.platform.modules.PRModulesProvider;

import java.util.List;

public class ClusterCommandFactory implements CommandFactory {

  /**
   * Registered with ModuleVersion during class initialisation; the value is not read anywhere in
   * this class.
   */
  private static final String VERSION = ModuleVersion.register("$Id$");
  /**
   * Passed unchanged into each ListenerCommandExecutorInCluster built here;
   * ListenerCommandFactory.getFactory supplies the modules provider's cluster remote execution
   * adapter for it.
   */
  private final ClusterRemoteExecutor executor;

  public ClusterCommandFactory(ClusterRemoteExecutor executor) {
    this.executor = executor;
  }

  /*
   * (non-Javadoc)
   *
   * @see
   * com.lanritec.belvarex.management.internal.system.operations.factory.CommandFactory#getStartListenerCommand(java.lang.String,
   * java.lang.String, java.lang.String, java.lang.String)
   */
  @Override
  public ListenerCommand getStartListenerCommand(String aListenerClass, String aListenerName,
    String aServerName, String aListenerJavaClass) {
    // The four arguments go into the job input in the order received, so the cluster job sees them
    // as the caller passed them; no argument is checked for null or blank here.
    return new ListenerCommandExecutorInCluster(ListenerMgmt.startListener,
      new StartListenerJobInput(aListenerClass, aListenerName, aServerName, aListenerJavaClass),
      StartListenerJob.class,
      this.executor);
  }

  /*
   * (non-Javadoc)
   *
   * @see
   * com.lanritec.belvarex.management.internal.system.operations.factory.CommandFactory#getRunningListenersCommand
   * ()
   */
  @Override
  public ListenerCommand getRunningListenersCommand() {
    // Takes its executor from PRModulesProvider's cluster remote execution adapter on each call
    // rather than from the field, and uses RunningListenersInClusterCommand instead of the generic
    // executor command; the job input carries no arguments.
    return new RunningListenersInClusterCommand(ListenerMgmt.getRunningListeners,
      new ListenerJobInput(), RunningListenersJob.class,
      PRModulesProvider.get().getClusterRemoteExecutionAdapter());
  }

  /*
   * (non-Javadoc)
   *
   * @see
   * com.lanritec.belvarex.management.internal.system.operations.factory.CommandFactory#getAvailableListenersCommand
   * ()
   */
  @Override
  public ListenerCommand getAvailableListenersCommand() {
    // Any caller that reaches this factory through a cluster node id gets this exception for the
    // available listeners query, so callers must be ready to catch it.
    throw new UnsupportedOperationException("Available Listeners Command is not allowed on cluster");
  }

  /*
   * (non-Javadoc)
   *
   * @see
   * com.lanritec.belvarex.management.internal.system.operations.factory.CommandFactory#getEnabledListenersCommand
   * ()
   */
  @Override
  public ListenerCommand getEnabledListenersCommand() {
    // Obtains its executor through getCluster().getClusterRemoteExecutor() on the modules
    // provider, a different path from both the field and the running listeners command, so
    // changing the constructor argument does not affect this command.
    return new EnabledListenersInClusterCommand(ListenerMgmt.getEnabledListeners,
      new ListenerJobInput(), EnabledListenersJob.class,
      PRModulesProvider.get().getCluster().getClusterRemoteExecutor());
  }

  /*
   * (non-Javadoc)
   *
   * @see
   * com.lanritec.belvarex.management.internal.system.operations.factory.CommandFactory#getStopListenersCommand
   * (java.util.List)
   */
  @Override
  public ListenerCommand getStopListenersCommand(List<String> aListenersList) {
    // Stop and restart share StopAndRestartListenerJobInput; only the job class, StopListenerJob
    // here and RestartListenerJob below, tells them apart.
    return new ListenerCommandExecutorInCluster(ListenerMgmt.stopListeners,
      new StopAndRestartListenerJobInput(aListenersList), StopListenerJob.class, executor);
  }

  /**
   * The empty ListenerJobInput fills the input slot because this operation takes no arguments from
   * the caller.
   */
  @Override
  public ListenerCommand getStopAllListenersCommand() {
    return new ListenerCommandExecutorInCluster(ListenerMgmt.stopAllListeners,
      new ListenerJobInput(), StopAllListenersJob.class, executor);
  }

  /*
   * (non-Javadoc)
   *
   * @see
   * com.lanritec.belvarex.management.internal.system.operations.factory.CommandFactory#getStopListenersByTypeCommand
   * (java.lang.String)
   */
  @Override
  public ListenerCommand getStopListenersByTypeCommand(String aListenerType) {
    // Only the type string is forwarded; which listeners it matches is left to
    // StopListenersByTypeJob.
    return new ListenerCommandExecutorInCluster(ListenerMgmt.stopListenersByType,
      new StopListenersByTypeJobInput(aListenerType), StopListenersByTypeJob.class, executor);
  }

  /*
   * (non-Javadoc)
   *
   * @see
   * com.lanritec.belvarex.management.internal.system.operations.factory.CommandFactory#getRestartListenersCommand
   * (java.util.List)
   */
  @Override
  public ListenerCommand getRestartListenersCommand(List<String> aListenersList) {
    return new ListenerCommandExecutorInCluster(ListenerMgmt.restartListeners,
      new StopAndRestartListenerJobInput(aListenersList), RestartListenerJob.class, executor);
  }

  /*
   * (non-Javadoc)
   *
   * @see
   * com.lanritec.belvarex.management.internal.system.operations.factory.CommandFactory#getRestartListenersByTypeCommand
   * (java.lang.String, java.lang.String)
   */
  @Override
  public ListenerCommand getRestartListenersByTypeCommand(String aListenerType, String aListenerClass) {
    // The type and class go into the job input in that order, matching the parameter order of the
    // interface method.
    return new ListenerCommandExecutorInCluster(ListenerMgmt.restartListenersByType,
      new RestartListenersByTypeJobInput(aListenerType, aListenerClass),
      RestartListenersByTypeJob.class, executor);
  }

  /*
   * (non-Javadoc)
   *
   * @see
   * com.lanritec.belvarex.management.internal.system.operations.factory.CommandFactory#getRestartAllListenersCommand
   * ()
   */
  @Override
  public ListenerCommand getRestartAllListenersCommand() {
    return new ListenerCommandExecutorInCluster(ListenerMgmt.restartAllListeners,
      new ListenerJobInput(), RestartAllListenersJob.class, executor);
  }

  /*
   * (non-Javadoc)
   *
   * @see
   * com.lanritec.belvarex.management.internal.system.operations.factory.CommandFactory#getAvailableListenerTypesCommand
   * ()
   */
  @Override
  public ListenerCommand getAvailableListenerTypesCommand() {
    // Like the available listeners query, listing listener types is refused here and has a command
    // only in the local node factory.
    throw new UnsupportedOperationException(
      "Available Listener Types Command is not allowed on cluster");
  }

  @Override
  public ListenerCommand getPzInsKeyOfSeviceForListener(String aListenerId) {
    // Looking up the service for a listener throws for every listener id on the cluster path.
    throw new UnsupportedOperationException("Listener tracing is not allowed on cluster");
  }

  @Override
  public ListenerCommand getTerminateTraceForRuleOnNodeCommand(String aPzInsKey) {
    // The node-scoped trace termination is refused for the cluster;
    // getTerminateTraceForRuleInClusterCommand below is the cluster form.
    throw new UnsupportedOperationException(
      "Terminate trace on node Command is not allowed on cluster");
  }

  @Override
  public ListenerCommand getTerminateTraceForRuleInClusterCommand(String aPzInsKey) {
    // The key is wrapped unchanged in TerminateTraceJobInput and handed over with the shared
    // executor, like the other executor-field commands.
    return new ListenerCommandExecutorInCluster(
      ListenerMgmt.terminateTraceForServiceInCluster,
      new TerminateTraceJobInput(aPzInsKey),
      TerminateTraceForRuleInClusterJob.class, executor);
  }
}
