/*
 * Chooses the module version report command factory for a node id. It mirrors
 * ListenerCommandFactory but works through one shared instance rather than a static method. Blank
 * ids throw; otherwise the id is tried as the current node, then a valid remote node, then the
 * cluster. That order differs from the listener factory, where the cluster test comes before the
 * remote test. The remote and cluster factories get the modules provider's cluster remote
 * execution adapter.
 */
package com.lanritec.belvarex.management.internal.system.operations.factory;

import com.lanritec.belvarex.management.internal.system.operations.MVRClusterCommandFactory;
import com.lanritec.belvarex.management.internal.system.operations.MVRCommandFactory;
import com.lanritec.belvarex.management.internal.system.operations.MVRLocalNodeCommandFactory;
import com.lanritec.belvarex.management.internal.system.operations.MVRRemoteNodeCommandFactory;
import com.lanritec.belvarex.management.internal.utils.RemoteNodeUtil;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.modules.PRModulesProvider;

public class ModuleVersionReportCommandFactory {

  private static final String VERSION = ModuleVersion.register("$Id$");
  
  /**
   * Used as the exception message for a blank node id; since it is public, other code can refer to
   * the same text.
   */
  public static final String NODE_ID_CANNOT_BE_BLANK = "Node id cannot be blank";

  /**
   * Created eagerly during class initialisation; getInstance returns this object on every call.
   */
  private static ModuleVersionReportCommandFactory gInstance = new ModuleVersionReportCommandFactory();

  /**
   * Private, so no other class can create instances and gInstance is the only one made here.
   */
  private ModuleVersionReportCommandFactory() {
  }

  public static ModuleVersionReportCommandFactory getInstance() {
    return gInstance;
  }

  public MVRCommandFactory getFactory(String aNodeId) {
    if (StringUtils.isBlank(aNodeId)) {
      throw new PRRuntimeException(NODE_ID_CANNOT_BE_BLANK);
    }

    if (RemoteNodeUtil.isCurrentNode(aNodeId)) {
      return new MVRLocalNodeCommandFactory();
    } else if (RemoteNodeUtil.isValidRemoteNode(aNodeId)) {
      // If an id passes both the remote node check and the cluster check, this branch wins because
      // it is tested first.
      return new MVRRemoteNodeCommandFactory(aNodeId, PRModulesProvider.get().getClusterRemoteExecutionAdapter());
    } else if (RemoteNodeUtil.isCluster(aNodeId)) {
      return new MVRClusterCommandFactory(PRModulesProvider.get().getClusterRemoteExecutionAdapter());
    } else {
      // Any non-blank id that fails all three checks ends here.
      throw new PRRuntimeException("Invalid node ID " + aNodeId);
    }
  }

}
