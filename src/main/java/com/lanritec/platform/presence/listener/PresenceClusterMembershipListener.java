/*
 * Turns a cluster member disconnect into a NODES_CLEANUP NodeLifeCycleEvent for that member's
 * name, published through the wrapper given to the constructor. Joins are ignored. A blank name is
 * logged and dropped. A publish failure is logged, not rethrown, so the membership callback does
 * not fail because of publishing.
 */
package com.lanritec.platform.presence.listener;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.cluster.ClusterMember;
import com.lanritec.platform.cluster.ClusterMembershipListener;
import com.lanritec.platform.presence.NodeLifeCycleEvent;

/**
 * This is a {@link ClusterMembershipListener} implementation that clears presence
 * sessions of nodes leaving the cluster.
 *
 */
@SuppressWarnings("PMD")
public class PresenceClusterMembershipListener implements ClusterMembershipListener {
  /** Used for versioning the code. */
  private static final String VERSION = ModuleVersion.register("$Id:$");

  /** The logger for the class. */
  private final LogHelper oLog = new LogHelper(getClass());

  final private PresenceEventBusWrapper eventBus;

  public PresenceClusterMembershipListener(PresenceEventBusWrapper eventBus) {
    this.eventBus = eventBus;
  }

  @Override
  public void onMemberDisconnect(final ClusterMember aClusterMember) {
    // The member's NAME attribute is used as the node ID whose presence sessions the cleanup
    // targets.
    notifyPresenceForNodeRemoval(aClusterMember.getAttribute(ClusterMember.Attribute.NAME));
  }

  @Override
  public void onMemberJoin(final ClusterMember aClusterMember) {
    // no-op
  }

  void notifyPresenceForNodeRemoval(final String nodeId) {
    // This logs before the blank check, so a blank ID is logged too.
    oLog.infoForced("Clearing presence record sessions for node: %s", nodeId);
    // Blank IDs, as StringUtils.isBlank judges them, publish nothing.
    if (StringUtils.isBlank(nodeId)) {
      oLog.debug("Got null NodeInfo, returning back!");
      return;
    }

    // publishing failures are logged, not thrown up
    try {
      // The node ID in the event is what NodeLifeCycleEventListener passes on when it clears
      // sessions.
      eventBus.publish(new NodeLifeCycleEvent(NodeLifeCycleEvent.EventType.NODES_CLEANUP, nodeId));
    } catch (Exception e) {
      oLog.error(e,
          "Exception occurred in consuming presence event for NODE_LEFT scenario for pega node:"
              + " %s, member id: %s", nodeId, nodeId);
    }
  }
}
