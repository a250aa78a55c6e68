/*
 * Builds listener management commands that act on the node running this code. Each method wraps
 * its arguments in the same job input classes that ClusterCommandFactory uses and passes them to a
 * command class for that operation; operations with no arguments construct their command with no
 * input. No executor is involved here. Every interface method returns a command rather than
 * throwing, including the queries the cluster factory refuses. ListenerCommandFactory.getFactory
 * returns this factory when the node id is the current node.
 */
package com.lanritec.belvarex.management.internal.system.operations.factory;

import com.lanritec.belvarex.management.internal.system.operations.AvailableListenerTypesOnLocalNodeCommand;
import com.lanritec.belvarex.management.internal.system.operations.AvailableListenersOnLocalNodeCommand;
import com.lanritec.belvarex.management.internal.system.operations.EnabledListenersOnLocalNodeCommand;
import com.lanritec.belvarex.management.internal.system.operations.FetchServiceForListenerOnLocalNodeCommand;
import com.lanritec.belvarex.management.internal.system.operations.ListenerCommand;
import com.lanritec.belvarex.management.internal.system.operations.RestartAllListenersOnLocalNodeCommand;
import com.lanritec.belvarex.management.internal.system.operations.RestartListenersByTypeOnLocalNodeCommand;
import com.lanritec.belvarex.management.internal.system.operations.RestartListenersOnLocalNodeCommand;
import com.lanritec.belvarex.management.internal.system.operations.RunningListenersOnLocalNodeCommand;
import com.lanritec.belvarex.management.internal.system.operations.StartListenerOnLocalNodeCommand;
import com.lanritec.belvarex.management.internal.system.operations.StopAllListenersOnLocalNodeCommand;
import com.lanritec.belvarex.management.internal.system.operations.StopListenersByTypeOnLocalNodeCommand;
import com.lanritec.belvarex.management.internal.system.operations.StopListenersOnLocalNodeCommand;
import com.lanritec.belvarex.management.internal.system.operations.TerminateTraceForRuleInClusterCommand;
import com.lanritec.belvarex.management.internal.system.operations.TerminateTraceForRuleOnLocalNodeCommand;
import com.lanritec.belvarex.management.internal.system.operations.jobinput.ListenerIdJobInput;
import com.lanritec.belvarex.management.internal.system.operations.jobinput.RestartListenersByTypeJobInput;
import com.lanritec.belvarex.management.internal.system.operations.jobinput.StartListenerJobInput;
import com.lanritec.belvarex.management.internal.system.operations.jobinput.StopAndRestartListenerJobInput;
import com.lanritec.belvarex.management.internal.system.operations.jobinput.StopListenersByTypeJobInput;
import com.lanritec.belvarex.management.internal.system.operations.jobinput.TerminateTraceJobInput;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.List;

public class LocalNodeCommandFactory implements CommandFactory {

  /**
   * Registered during class initialisation and not read in this class.
   */
  private static final String VERSION = ModuleVersion.register("$Id$");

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

    // Uses the same StartListenerJobInput as the cluster factory, so both paths carry class, name,
    // server and Java class in the same order.
    return new StartListenerOnLocalNodeCommand(new StartListenerJobInput(aListenerClass, aListenerName,
      aServerName, aListenerJavaClass));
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
    // No job input or job class is needed, unlike the cluster version of this query, which also
    // needs a remote executor.
    return new RunningListenersOnLocalNodeCommand();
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
    // This query returns a command only here; the cluster factory throws
    // UnsupportedOperationException for it.
    return new AvailableListenersOnLocalNodeCommand();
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
    // Takes no input, while the cluster form of the same query wraps an empty ListenerJobInput and
    // a job class.
    return new EnabledListenersOnLocalNodeCommand();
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
    // The list goes in unchanged; stop and restart build the same input type and differ only in
    // the command class.
    return new StopListenersOnLocalNodeCommand(new StopAndRestartListenerJobInput(aListenersList));
  }

  /*
   * (non-Javadoc)
   *
   * @see
   * com.lanritec.belvarex.management.internal.system.operations.factory.CommandFactory#getStopAllListenersCommand
   * ()
   */
  @Override
  public ListenerCommand getStopAllListenersCommand() {
    // Takes no input; unlike the stop by list and stop by type variants, the caller selects no
    // listeners.
    return new StopAllListenersOnLocalNodeCommand();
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
    // The type string is carried unchanged in StopListenersByTypeJobInput, as in the cluster
    // factory.
    return new StopListenersByTypeOnLocalNodeCommand(new StopListenersByTypeJobInput(aListenerType));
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
    // Same input as the stop-by-list method above; RestartListenersOnLocalNodeCommand alone
    // decides that the listed listeners are restarted.
    return new RestartListenersOnLocalNodeCommand(new StopAndRestartListenerJobInput(aListenersList));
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
    // Type first and class second, matching both the interface parameters and the cluster
    // factory's input.
    return new RestartListenersByTypeOnLocalNodeCommand(new RestartListenersByTypeJobInput(
      aListenerType, aListenerClass));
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
    return new RestartAllListenersOnLocalNodeCommand();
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
    // Like the available listeners query, this has a command only on the local node path.
    return new AvailableListenerTypesOnLocalNodeCommand();
  }

  @Override
  public ListenerCommand getPzInsKeyOfSeviceForListener(String aListenerId) {

    // The listener id is wrapped in ListenerIdJobInput, an input type no other method of these
    // factories uses.
    return new FetchServiceForListenerOnLocalNodeCommand(new ListenerIdJobInput(aListenerId));
  }

  @Override
  public ListenerCommand getTerminateTraceForRuleOnNodeCommand(String aPzInsKey) {
    // The key is passed unchanged; this node-scoped form is the one the cluster factory refuses.
    return new TerminateTraceForRuleOnLocalNodeCommand(new TerminateTraceJobInput(aPzInsKey));
  }

  @Override
  public ListenerCommand getTerminateTraceForRuleInClusterCommand(String aPzInsKey) {
    // Returns TerminateTraceForRuleInClusterCommand, the only command class in this factory not
    // named for the local node, even though this factory is chosen for the current node.
    return new TerminateTraceForRuleInClusterCommand(new TerminateTraceJobInput(aPzInsKey));
  }

}
