package com.lanritec.dsm.dnode.api.prpc.service.operation;

import com.lanritec.dsm.dnode.api.prpc.service.DsmService;
import com.lanritec.dsm.dnode.api.prpc.service.MemberInfo;
import com.lanritec.dsm.dnode.impl.prpc.service.RemoteServiceOperation;

/**
 * A {@link ServiceOperation} that can be invoked on a specific {@link MemberInfo} node
 */
public abstract class NodeAwareServiceOperation<T> extends ServiceOperation<T> {
  private final DsmService service;

  public NodeAwareServiceOperation(String name, DsmService service) {
    super(name);
    this.service = service;
  }

  /**
   * Get the target node for this operation. when the supplied member is the current node a reference to this is
   * returned. If the supplied member is an external node a reference to an
   * {@link #newExternalInstance(com.lanritec.dsm.dnode.api.prpc.service.MemberInfo) external instance} is returned
   * <p>
   * For reachable remote nodes a {@link RemoteServiceOperation} is returned. Otherwise an
   * {@link #newUnreachableInstance(com.lanritec.dsm.dnode.api.prpc.service.MemberInfo) unreachable instance} is returned.
   *
   * @param node node
   * @return target service operation
   */
  public NodeAwareServiceOperation<T> withNode(MemberInfo node) {
    // The order matters: local is checked before external, and external before reachability, so an
    // external node never goes through RemoteServiceOperation.
    if (isLocal(node)) {
      return this;
    } else if (node.isExternalNode()) {
      return newExternalInstance(node);
    } else if (isReachable(node)) {
      return remote(node);
    } else {
      return newUnreachableInstance(node);
    }
  }

  /**
   * Returns an new {@link NodeAwareServiceOperation} that can be invoked to target an unreachable node. Depending on
   * the operations state this may be this instance.
   *
   * @param node node
   * @return a {@link NodeAwareServiceOperation} that is able to process for an unreachable node
   */
  protected abstract NodeAwareServiceOperation<T> newUnreachableInstance(MemberInfo node);

  /**
   * Returns an new {@link NodeAwareServiceOperation} that can be invoked to target an external non-Pega node. Depending on
   * the operations state this may be this instance.
   *
   * @param node node
   * @return a {@link NodeAwareServiceOperation} that is able to process for an external node
   */
  protected NodeAwareServiceOperation<T> newExternalInstance(MemberInfo node) {
    // Returns null unless overridden, so withNode on an external node yields null here.
    return null;
  }

  /**
   * Get the remote operation that delegates this operation to a Pega node. By default the remote operation {@link
   * RemoteServiceOperation#create(DsmService, ServiceOperation) delegates within PRPC}.
   *
   * @param node location of node to target
   * @return the remote operation targeting the node
   */
  protected NodeAwareServiceOperation<T> remote(MemberInfo node) {
    return RemoteServiceOperation.create(service, this).withNode(node);
  }

  protected boolean isLocal(MemberInfo info) {
    // A null info counts as local and as reachable, which keeps a missing node on the local path.
    MemberInfo thisNode = service.getDeployment().getThisNode();
    return info == null //when no local node keep things simpler and consider local
        || thisNode.getPrpcId().equals(info.getPrpcId());
  }

  protected boolean isReachable(MemberInfo info) {
    // UNKNOWN is treated the same as UNREACHABLE.
    return info == null || (info.getState() != MemberInfo.MemberState.UNKNOWN && info.getState() != MemberInfo.MemberState.UNREACHABLE);
  }
}
