/*
 * Removes a service member from its cluster, either the member given at construction or one found
 * by node id. Both paths end in decommissionMember, which wraps the work in an observable built by
 * DecommissionOperationClosure2 from this operation and the target member. The node-id path
 * returns an empty observable in three cases: a blank id, an id that matches no cluster member, or
 * a reachable, functional remote node.
 */
package com.lanritec.dsm.dnode.api.prpc.service.operation;

import com.lanritec.dsm.dnode.api.prpc.service.AbstractDsmService;
import com.lanritec.dsm.dnode.api.prpc.service.MemberInfo;
import com.lanritec.dsm.dnode.api.stream.DataObservable;
import com.lanritec.dsm.dnode.api.stream.DataObservables;
import com.lanritec.dsm.dnode.impl.prpc.service.ServiceHelper;
import com.lanritec.dsm.dnode.util.PrpcRunnable;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.Optional;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Operation to decommission a Decision service from a cluster
 */
public abstract class DecommissionOperation extends NodeAwareServiceOperation<Void> {
  private static final Logger log = LoggerFactory.getLogger(DecommissionOperation.class);

  public static final String NAME = "Decommission";

  protected final AbstractDsmService service;
  /**
   * The member that execute and decommission act on; decommissionNode ignores it and resolves its
   * own target.
   */
  protected final MemberInfo member;

  public DecommissionOperation(AbstractDsmService service, MemberInfo member) {
    super(NAME, service);
    // Kept here as well because the parent's copy is private, and decommissionNode needs the
    // deployment.
    this.service = service;
    this.member = member;
  }

  @Override
  public DataObservable<Void> execute(PublicAPI tools, ClipboardPage stepPage, ClipboardPage param) {
    return this.decommission();
  }

  @ServiceOperation.ManagedOperation
  public DataObservable<Void> decommission() {
    return decommissionMember(this.member);
  }

  @ServiceOperation.ManagedOperation
  public DataObservable<Void> decommissionNode(final String nodeID) {

    // One empty result is shared by every branch that skips the decommission.
    DataObservable<Void> decommission = DataObservables.empty();

    if (StringUtils.isBlank(nodeID)) {
      log.info("No node id given to perform decommission operation upon");

      return decommission;
    }

    // Cluster state is read inside a PRPC context. The first member whose PRPC id equals nodeID
    // wins, so duplicate ids resolve to the earliest in stream order.
    Optional<MemberInfo> info = ServiceHelper.executeInPrpcContext(new PrpcRunnable<Optional<MemberInfo>>() {
      @Override
      public Optional<MemberInfo> run(PublicAPI tools) {
        return service
            .getDeployment()
            .getClusterState(tools)
            .stream()
            .filter(memberInfo -> nodeID.equals(memberInfo.getPrpcId()))
            .findFirst();
      }
    });

    if (!info.isPresent()) {
      log.info("No node with id [{}] found for service [{}]", nodeID, service);

      return decommission;
    }

    MemberInfo targetNode = info.get();

    // Order matters. The local node always proceeds, then an unreachable remote proceeds, and a
    // reachable remote is refused only when its state is functional. A reachable remote in a
    // non-functional state falls through without logging and is decommissioned.
    if(isLocal(targetNode)) {
      log.info("Decommissioning local node [{}] from service [{}]", nodeID, service);
    } else if(!isReachable(targetNode)) {
      log.info("Decommissioning non-local unreachable node [{}] from service [{}]", nodeID, service);
    } else if(targetNode.getState().isFunctional()) {
      log.info("Cannot target non-local functional node [{}] from service [{}]", nodeID, service);

      return decommission;
    }

    return decommissionMember(targetNode);
  }

  private DataObservable<Void> decommissionMember(MemberInfo memberInfo){
    return DataObservables.create(new DecommissionOperationClosure2(this, memberInfo));
  }

  protected abstract DataObservable<Void> decommissionLocal();

  protected abstract DataObservable<Void> decommissionUnreachable(MemberInfo node);


  @Override
  public boolean isAvailable(MemberInfo.MemberState state) {
    // Offered when the state may move to LEAVING, or when the node is already UNREACHABLE, even if
    // that state allows no such transition.
    return state.allowsTransitionTo(MemberInfo.MemberState.LEAVING)
        || state == MemberInfo.MemberState.UNREACHABLE;
  }

  @Override
  public boolean isVisible(PegaAPI pega, MemberInfo.MemberState state) {
    // Hidden whenever pega.isPegaCloud() is true, whatever the member state.
    return !pega.isPegaCloud();
  }

  // Gives the decommission emitter access to the logger
  static Logger access$000() {
    return log;
  }

}
