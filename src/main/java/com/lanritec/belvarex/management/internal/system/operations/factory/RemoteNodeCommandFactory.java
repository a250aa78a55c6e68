/*
 * Builds listener commands aimed at the single node given at construction. Each start, stop or
 * restart command pairs a listener-management operation with its job input and job class. It hands
 * them, together with the shared cluster executor and the node id, to
 * ListenerCommandExecutorInCluster. Listing running or enabled listeners works differently: it
 * runs the cluster-wide listing command and then removes every row that does not belong to this
 * node. Available listeners, listener types and tracing operations are refused with
 * UnsupportedOperationException.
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
import com.lanritec.belvarex.management.internal.system.operations.jobs.EnabledListenersJob;
import com.lanritec.belvarex.management.internal.system.operations.jobs.RestartAllListenersJob;
import com.lanritec.belvarex.management.internal.system.operations.jobs.RestartListenerJob;
import com.lanritec.belvarex.management.internal.system.operations.jobs.RestartListenersByTypeJob;
import com.lanritec.belvarex.management.internal.system.operations.jobs.RunningListenersJob;
import com.lanritec.belvarex.management.internal.system.operations.jobs.StartListenerJob;
import com.lanritec.belvarex.management.internal.system.operations.jobs.StopAllListenersJob;
import com.lanritec.belvarex.management.internal.system.operations.jobs.StopListenerJob;
import com.lanritec.belvarex.management.internal.system.operations.jobs.StopListenersByTypeJob;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.management.api.IListenerManagementAPI.ListenerMgmt;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.platform.cluster.ClusterRemoteExecutor;
import com.lanritec.platform.pegamanagement.systemoperation.SystemOperation;

import java.util.List;

/**
 * Commands for the listeners of one other node of the cluster: each runs the listener job of the
 * operation on that node. Running and enabled listeners are gathered as the cluster commands
 * gather them, from the one node.
 */
public class RemoteNodeCommandFactory implements CommandFactory {

  private static final String VERSION = ModuleVersion.register("$Id$");

  /**
   * Target node for every command built here. It is also the value that rows are matched against
   * when cluster listings are narrowed.
   */
  private final String nodeId;
  /**
   * Shared by every command from this factory, including the inner listing command, which reads it
   * from the enclosing instance.
   */
  private final ClusterRemoteExecutor executor;

  public RemoteNodeCommandFactory(String aNodeId, ClusterRemoteExecutor aExecutor) {
    this.nodeId = aNodeId;
    this.executor = aExecutor;
  }

  @Override
  public ListenerCommand getStartListenerCommand(String aListenerClass, String aListenerName,
    String aServerName, String aListenerJavaClass) {
    // The listener class, name, server name and Java class all go into the job input;
    // StartListenerJob is the job class given for nodeId.
    return new ListenerCommandExecutorInCluster(ListenerMgmt.startListener,
      new StartListenerJobInput(aListenerClass, aListenerName, aServerName, aListenerJavaClass),
      StartListenerJob.class, executor, nodeId);
  }

  @Override
  public ListenerCommand getRunningListenersCommand() {
    // Not sent to nodeId directly. The running list is gathered across the cluster and then
    // filtered down to this node (see RemoteListenersListCommand).
    return new RemoteListenersListCommand(ListenerMgmt.getRunningListeners, RunningListenersJob.class);
  }

  @Override
  public ListenerCommand getAvailableListenersCommand() {
    // Only listener actions and the running and enabled listings are supported for a remote node.
    // Callers must choose another factory for this operation or handle the exception.
    throw new UnsupportedOperationException("Available Listeners Command is not allowed on a remote node");
  }

  @Override
  public ListenerCommand getEnabledListenersCommand() {
    return new RemoteListenersListCommand(ListenerMgmt.getEnabledListeners, EnabledListenersJob.class);
  }

  @Override
  public ListenerCommand getStopListenersCommand(List<String> aListenersList) {
    // Stop and restart share StopAndRestartListenerJobInput and differ only in the operation
    // constant and the job class, so the same list of listener names drives either.
    return new ListenerCommandExecutorInCluster(ListenerMgmt.stopListeners,
      new StopAndRestartListenerJobInput(aListenersList), StopListenerJob.class, executor, nodeId);
  }

  @Override
  public ListenerCommand getStopAllListenersCommand() {
    // An empty ListenerJobInput: stop-all carries no parameters beyond the target node.
    // Restart-all below works the same way.
    return new ListenerCommandExecutorInCluster(ListenerMgmt.stopAllListeners,
      new ListenerJobInput(), StopAllListenersJob.class, executor, nodeId);
  }

  @Override
  public ListenerCommand getStopListenersByTypeCommand(String aListenerType) {
    // Only the listener type travels in the input; the job on the node decides which listeners
    // match it.
    return new ListenerCommandExecutorInCluster(ListenerMgmt.stopListenersByType,
      new StopListenersByTypeJobInput(aListenerType), StopListenersByTypeJob.class, executor, nodeId);
  }

  @Override
  public ListenerCommand getRestartListenersCommand(List<String> aListenersList) {
    return new ListenerCommandExecutorInCluster(ListenerMgmt.restartListeners,
      new StopAndRestartListenerJobInput(aListenersList), RestartListenerJob.class, executor, nodeId);
  }

  @Override
  public ListenerCommand getRestartListenersByTypeCommand(String aListenerType, String aListenerClass) {
    return new ListenerCommandExecutorInCluster(ListenerMgmt.restartListenersByType,
      new RestartListenersByTypeJobInput(aListenerType, aListenerClass),
      RestartListenersByTypeJob.class, executor, nodeId);
  }

  @Override
  public ListenerCommand getRestartAllListenersCommand() {
    return new ListenerCommandExecutorInCluster(ListenerMgmt.restartAllListeners,
      new ListenerJobInput(), RestartAllListenersJob.class, executor, nodeId);
  }

  @Override
  public ListenerCommand getAvailableListenerTypesCommand() {
    // Listener types are refused for a remote node, the same as available listeners.
    throw new UnsupportedOperationException("Available Listener Types Command is not allowed on a remote node");
  }

  @Override
  public ListenerCommand getPzInsKeyOfSeviceForListener(String aListenerId) {
    // This lookup and both terminate-trace commands below always throw
    // UnsupportedOperationException, whatever the argument.
    throw new UnsupportedOperationException("Listener tracing is not allowed on a remote node");
  }

  @Override
  public ListenerCommand getTerminateTraceForRuleOnNodeCommand(String aPzInsKey) {
    throw new UnsupportedOperationException("Terminate trace on a remote node Command is not allowed");
  }

  @Override
  public ListenerCommand getTerminateTraceForRuleInClusterCommand(String aPzInsKey) {
    throw new UnsupportedOperationException("Terminate trace in cluster Command is not allowed on a remote node");
  }

  /**
   * The listener list of the cluster command, kept to the listeners of this factory's node.
   */
  private final class RemoteListenersListCommand implements ListenerCommand {

    /**
     * Built once per instance. Every executeCommand call runs it again and filters its result
     * afresh.
     */
    private final ListenerCommand clusterCommand;

    RemoteListenersListCommand(SystemOperation aOperation, Class aJobClass) {
      // Only EnabledListenersJob selects the enabled-listeners cluster command. Any other job
      // class, such as RunningListenersJob, gets the running-listeners one. Both use an empty job
      // input and the enclosing factory's executor.
      clusterCommand = aJobClass == EnabledListenersJob.class
        ? new EnabledListenersInClusterCommand(aOperation, new ListenerJobInput(), aJobClass, executor)
        : new RunningListenersInClusterCommand(aOperation, new ListenerJobInput(), aJobClass, executor);
    }

    @Override
    public ClipboardPage executeCommand() {
      // The cluster-wide listing is trimmed in place, and the same page object is returned.
      ClipboardPage listenersPage = clusterCommand.executeCommand();
      ClipboardProperty results = listenersPage.getProperty("pxResults");
      // Walks from the last index down to 1 because removing an entry shifts the ones after it.
      // Example: with 3 rows where rows 2 and 3 belong to other nodes, removing 3 and then 2
      // leaves row 1. A forward walk would skip the row that slides into a removed slot. Indexes
      // run from 1 to size.
      for (int i = results.size(); i >= 1; i--) {
        // nodeId is the receiver of equals, so a row whose node value is null counts as a mismatch
        // and is removed.
        if (!nodeId.equals(results.getPageValue(i).getString(REMOTE_NODE_ID))) {
          results.remove(i);
        }
      }
      return listenersPage;
    }
  }
}
