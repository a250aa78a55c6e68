/*
 * Removes presence sessions for nodes that are not active, when presence is enabled. It asks the
 * service registry for the services registered under one fixed name and keeps their non-null node
 * IDs. It then drops this node's own ID and passes the remaining list to
 * clearPresenceSessionsOfNonActiveNodes on the presence life-cycle event manager. A registry
 * failure is rethrown as PRRuntimeException and ends the task. The no-argument constructor looks
 * up every collaborator through the module and engine providers, while the five-argument one takes
 * them directly.
 */
package com.lanritec.belvarex.session.internal.async.startup;

import com.google.common.collect.ImmutableList;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.session.external.async.IStartupTask;
import com.lanritec.belvarex.session.external.mgmt.IPRNode;
import com.lanritec.belvarex.session.external.presence.PresenceServiceInternal;
import com.lanritec.platform.modules.PRModulesProvider;
import com.lanritec.platform.presence.IPresenceLifeCycleEventManager;
import com.lanritec.platform.serviceregistry.RegistryException;
import com.lanritec.platform.serviceregistry.ServiceDefinition;
import com.lanritec.platform.serviceregistry.ServiceRegistry;

import java.util.List;
import java.util.stream.Collectors;

public class ClearPresenceDataStartupTask extends StartupTask
{
  public static final String COPYRIGHT = "Copyright (c) 2020  Example Corp.";
  public static final String VERSION = ModuleVersion.register("$Id:$");

  private final PresenceServiceInternal mPresenceService;
  private IPresenceLifeCycleEventManager mPresenceLifeCycleEventManager;
  private ServiceRegistry mServiceRegistry;
  /**
   * ID of the node running this task; it is taken out of the active list before the list is passed
   * on.
   */
  private String mNodeId;

  public ClearPresenceDataStartupTask()
  {
    // The collaborators are looked up once, when the task is built. The node ID is read by casting
    // the session's node container to IPRNode, which throws ClassCastException if the container is
    // another type.
    this(PRModulesProvider.get().getOperatorPresence().getPresenceService(),
         PRModulesProvider.get().getOperatorPresence().getPresenceLifeCycleEventManager(),
         PRModulesProvider.get().getServiceRegistry(),
         ((IPRNode) PREngineProvider.getSession().getNodeContainer()).getNodeUniqueID(),
         IStartupTask.ACTION.CLEAR_PRESENCE_DATA);
  }

  public ClearPresenceDataStartupTask(PresenceServiceInternal presenceService, IPresenceLifeCycleEventManager aPresenceLifeCycleEventManager, ServiceRegistry aServiceRegistry, String aNodeId, IStartupTask.ACTION action)
  {
    mPresenceService = presenceService;
    mPresenceLifeCycleEventManager = aPresenceLifeCycleEventManager;
    mServiceRegistry = aServiceRegistry;
    mNodeId = aNodeId;
    mAction = action;
  }

  @Override
  public void runTask()
  {
    // When presence is disabled the task returns after a debug log, so the registry is never
    // queried.
    if (!mPresenceService.isEnabled())
    {
      oLog.debug("Presence is disabled skipping clearing presence data task.");
      return;
    }

    oLog.infoForced("Initializing clear presence data task...");

    ImmutableList<ServiceDefinition> activeNodesList;
    try
    {
      activeNodesList = mServiceRegistry.getServicesByName("pega");
    }
    catch (RegistryException e)
    {
      // Wrapping the RegistryException makes the task fail outright instead of clearing sessions
      // from an incomplete node list.
      throw new PRRuntimeException("Exception during clear presence data task", e);
    }

    // Definitions with a null node ID are filtered out before mapping, and duplicate IDs are kept.
    // For example, definitions with node IDs A, null and B produce [A, B].
    List<String> activeNodes = activeNodesList.stream()
                                              .filter(e -> e.getNodeId() != null)
                                              .map(ServiceDefinition::getNodeId)
                                              .collect(Collectors.toList());

    // List.remove(Object) drops only the first match of mNodeId and leaves the list unchanged if
    // the ID is absent. With [A, B] and mNodeId B, the list [A] is passed on.
    activeNodes.remove(mNodeId);

    mPresenceLifeCycleEventManager.clearPresenceSessionsOfNonActiveNodes(activeNodes);

    oLog.infoForced("Clear presence data task completed successfully");
  }

}
