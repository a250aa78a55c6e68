/*
 * Declares the listener management commands that a node target must supply: starting, listing
 * running, available, enabled and available-type listeners, stopping, restarting, looking up a
 * listener's service, and terminating a trace. ListenerCommandFactory.getFactory picks an
 * implementation for each node id. ClusterCommandFactory throws UnsupportedOperationException for
 * four of these methods, while LocalNodeCommandFactory returns a command for every one.
 */
package com.lanritec.belvarex.management.internal.system.operations.factory;

import com.lanritec.belvarex.management.internal.system.operations.ListenerCommand;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.List;

public interface CommandFactory {

  /**
   * Interface fields are implicitly public, static and final, so this registration runs once, when
   * the interface is initialised.
   */
  static final String VERSION = ModuleVersion.register("$Id$");

  public ListenerCommand getStartListenerCommand(String aListenerClass, String aListenerName,
    String aServerName, String aListenerJavaClass);

  public ListenerCommand getRunningListenersCommand();

  public ListenerCommand getAvailableListenersCommand();

  public ListenerCommand getEnabledListenersCommand();

  public ListenerCommand getStopListenersCommand(List<String> aListenersList);

  public ListenerCommand getStopAllListenersCommand();

  public ListenerCommand getStopListenersByTypeCommand(String aListenerType);

  public ListenerCommand getRestartListenersCommand(List<String> aListenersList);

  public ListenerCommand getRestartListenersByTypeCommand(String aListenerType, String aListenerClass);

  public ListenerCommand getRestartAllListenersCommand();

  public ListenerCommand getAvailableListenerTypesCommand();

  public ListenerCommand getPzInsKeyOfSeviceForListener(String aListenerId);

  public ListenerCommand getTerminateTraceForRuleOnNodeCommand(String aPzInsKey);

  public ListenerCommand getTerminateTraceForRuleInClusterCommand(String aPzInsKey);

}
