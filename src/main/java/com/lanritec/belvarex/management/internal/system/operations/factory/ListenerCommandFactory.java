/*
 * Resolves a node id to the CommandFactory that targets it. Blank ids are rejected; any other id
 * is then tested as the current node, the cluster and a valid remote node, in that order, and the
 * first match decides. The cluster and remote factories receive the modules provider's cluster
 * remote execution adapter, while the local factory needs none.
 */
package com.lanritec.belvarex.management.internal.system.operations.factory;

import com.lanritec.belvarex.management.internal.utils.RemoteNodeUtil;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.modules.PRModulesProvider;

public abstract class ListenerCommandFactory {

  private static final String VERSION = ModuleVersion.register("$Id$");

  /**
   * Static and package-private, so other classes in this package can reach the same logger.
   */
  static final LogHelper oLog = new LogHelper(ListenerCommandFactory.class);

  /**
   * Picks the command factory for the given node id: the local node, the whole cluster or a remote node.
   */
  public static CommandFactory getFactory(String aNodeId)
    throws PRRuntimeException {
    if (oLog.isDebugEnabled()) {
      oLog.debug("CommandFactory.getFactory( " + aNodeId + "  )");
    }
    // Throws before any RemoteNodeUtil lookup, so a blank id never reaches the node checks and
    // fails with this message rather than the invalid id one.
    if (StringUtils.isBlank(aNodeId)) {
      throw new PRRuntimeException("Node id cannot be blank");
    }

    // The current node test comes first, so an id that would also pass a later check still gets
    // the local factory.
    if (RemoteNodeUtil.isCurrentNode(aNodeId)) {
      return new LocalNodeCommandFactory();
    } else if (RemoteNodeUtil.isCluster(aNodeId)) {
      return new ClusterCommandFactory(PRModulesProvider.get().getClusterRemoteExecutionAdapter());
    } else if (RemoteNodeUtil.isValidRemoteNode(aNodeId)) {
      return new RemoteNodeCommandFactory(aNodeId,
        PRModulesProvider.get().getClusterRemoteExecutionAdapter());
    } else {
      // Reached by any non-blank id that matches none of the three checks.
      throw new PRRuntimeException("Invalid node ID " + aNodeId);
    }
  }

}
