/*
 * Classifies a node id for operations routing: as a member found by service discovery, as the
 * whole cluster, or as this node. The current node's id is read once, when the class is
 * initialised, and cached, while the member list is fetched again on every validity check.
 */
package com.lanritec.belvarex.management.internal.utils;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.external.mgmt.IPRNode;
import com.lanritec.platform.cluster.ClusterMember;
import com.lanritec.platform.modules.PRModulesProvider;
import com.lanritec.platform.servicediscovery.internal.Member;

import java.util.Collection;

public class RemoteNodeUtil {
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private static final String CURRENT_NODE_ID =
          ((IPRNode)PREngineProvider.getSession().getNodeContainer()).getNodeUniqueID();

  public static final String CLUSTER_ID = "All Nodes";

  private RemoteNodeUtil() {
  }

  /**
   * Each discovered member's NAME attribute is compared case-sensitively, unlike isCluster and
   * isCurrentNode, which ignore case. aNodeId must not be null, since equals is called on it.
   */
  public static boolean isValidRemoteNode(final String aNodeId) {
    for (Member member : getMembersInfoInCluster()) {
      if (aNodeId.equals(member.getAttribute(ClusterMember.Attribute.NAME))) {
        return true;
      }
    }

    return false;
  }

  private static Collection<Member> getMembersInfoInCluster() {
    return PRModulesProvider.get().getServiceDiscovery().getMembersByServiceName("pega");
  }

  public static boolean isCluster(final String aNodeId) {
    // The id "All Nodes", in any letter case, selects the whole cluster, e.g. "all nodes" matches.
    return CLUSTER_ID.equalsIgnoreCase(aNodeId);
  }

  public static boolean isCurrentNode(final String aNodeId) {
    return CURRENT_NODE_ID.equalsIgnoreCase(aNodeId);
  }
}
