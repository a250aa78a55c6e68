/*
 * Builds the VBD view of the cluster by joining the deployment's service nodes with the
 * service-discovery members registered under "pega". A node and a member are matched when the
 * member's NAME attribute equals the node's PRPC id, and the match supplies the node's cluster
 * UUID. Node listing, the topology table and the local-node lookups query the deployment and
 * service discovery afresh on every call, so nothing is cached. isClusterUp needs the remote
 * executor to be initialized, then sends a functional-check message to each functional node until
 * one answers true.
 */
package com.lanritec.decision.vbd.node.impl;

import com.google.common.base.Stopwatch;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.lanritec.decision.vbd.node.VBDDSMService;
import com.lanritec.decision.vbd.node.VBDNodeInfo;
import com.lanritec.decision.vbd.node.VBDTopology;
import com.lanritec.decision.vbd.service.VBDServiceNotActiveException;
import com.lanritec.dsm.dnode.api.prpc.service.MemberInfo;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.cluster.ClusterMember;
import com.lanritec.platform.cluster.ClusterRemoteExecutor;
import com.lanritec.platform.servicediscovery.internal.Member;
import com.lanritec.platform.servicediscovery.internal.ServiceDiscovery;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PRPCVBDTopology implements VBDTopology {
   private static final Logger LOGGER = LoggerFactory.getLogger(PRPCVBDTopology.class);

   private final ServiceDiscovery serviceDiscovery;
   private final ClusterRemoteExecutor remoteExecutor;
   private final VBDDSMService vbdDsmService;

   public PRPCVBDTopology(VBDDSMService vbdDsmService, ClusterRemoteExecutor remoteExecutor,
            ServiceDiscovery serviceDiscovery) {
      this.remoteExecutor = remoteExecutor;
      this.serviceDiscovery = serviceDiscovery;
      this.vbdDsmService = vbdDsmService;
   }

   @Override
   public ClusterRemoteExecutor getDistributedExecutor() {
      return remoteExecutor;
   }

   @Override
   public List<VBDNodeInfo> getVBDNodes() {
      return getVBDNodes(false);
   }

   @Override
   public List<VBDNodeInfo> getFunctionalVBDNodes() {
      return getVBDNodes(true);
   }

   /**
    * With functionalOnly the deployment's functional server nodes are used as they are. Otherwise
    * all server nodes are kept only if their state is NORMAL, PENDING_JOINING, JOINING or STOPPED.
    * The caller receives an immutable copy.
    */
   private List<VBDNodeInfo> getVBDNodes(boolean functionalOnly) {
      List<VBDNodeInfo> nodes = new ArrayList<>();

      // Members are fetched once per call, and each service node is then compared with every
      // member.
      Collection<Member> clusterMembers = serviceDiscovery.getMembersByServiceName("pega");

      // Retrieve released (in the application sense) nodes.
      ImmutableSet<MemberInfo> serviceNodes = functionalOnly
               ? vbdDsmService.getDeployment().getFunctionalServerNodes() :
               vbdDsmService.getDeployment().getServerNodes().stream()
                        .filter(mi -> MemberInfo.MemberState.NORMAL.equals(mi.getState())
                                 || MemberInfo.MemberState.PENDING_JOINING.equals(mi.getState())
                                 || MemberInfo.MemberState.JOINING.equals(mi.getState())
                                 || MemberInfo.MemberState.STOPPED.equals(mi.getState()))
                        .collect(Collectors.collectingAndThen(Collectors.toSet(), ImmutableSet::copyOf));

      for (MemberInfo memberInfo : serviceNodes) {
         UUID clusterUuid = null;
         // The loop does not break, so if several members carry the same NAME, the last one in
         // iteration order supplies the UUID.
         for (Member clusterMember : clusterMembers) {
            if (clusterMember.getAttribute(ClusterMember.Attribute.NAME).equals(memberInfo.getPrpcId())) {
               clusterUuid = clusterMember.getUUID();
            }
         }

         // Skip a node if it has not yet received an UUID from the ClusterManager
         if (clusterUuid != null) {
            VBDNodeInfo nodeInfo = new VBDNodeInfo.Builder()
                     .withAddress(memberInfo.getAddress())
                     .withPrpcNodeId(memberInfo.getPrpcId())
                     .withPrpcMemberUuid(clusterUuid)
                     .build();
            nodes.add(nodeInfo);
         }
      }

      // In case we got some provisioned but no assigned uuids then probably cluster manager is unusable
      if (!serviceNodes.isEmpty() && nodes.isEmpty()) {
         // The info-level check means the topology table is built only when it will actually be
         // logged.
         if (LOGGER.isInfoEnabled()) {
            LOGGER.info("VBD Topology:\n" + logTopology());
         }

         throw new VBDServiceNotActiveException(String.format(
                  "Cluster manager does not have uuids for any provisioned service nodes (cluster=%s, vbd=%s);",
                  clusterMembers.size(), serviceNodes.size()));
      }

      return ImmutableList.copyOf(nodes);
   }

   private boolean isClusterUsable() {
      return remoteExecutor.isInitialized();
   }

   @Override
   public InetAddress getLocalInetAddress() {
      return serviceDiscovery.getLocalMemberByServiceName("pega").getInetAddress();
   }

   @Override
   public UUID getLocalPrpcMemberUuid() {
      return serviceDiscovery.getLocalMemberByServiceName("pega").getUUID();
   }

   @Override
   public boolean isClusterUp() {
      // When the executor is not initialized, no node is contacted at all.
      if (!isClusterUsable()) {
         LOGGER.error("Cluster on local node is not usable");
         return false;
      }

      // The timing check sits in the finally block, so it also covers the early return and the
      // exception path. elapsed(SECONDS) truncates, so a 10.9 s check logs no warning, while an 11
      // s check does.
      Stopwatch tracker = Stopwatch.createStarted();
      try {
         ImmutableSet<MemberInfo> serviceNodes = vbdDsmService.getDeployment().getFunctionalServerNodes();
         for (MemberInfo memberInfo : serviceNodes) {
            // Returns at the first node confirming it is functional, so later nodes are not
            // contacted. An empty node set falls through to false.
            if (checkRemoteService(memberInfo)) {
               return true;
            }
         }

         return false;
      } catch (Exception e) {
         LOGGER.error("Unable to determine if VBD nodes are up", e);
         return false;
      } finally {
         if (tracker.elapsed(TimeUnit.SECONDS) > 10) {
            LOGGER.warn("Cluster check took [{}s]", tracker.elapsed(TimeUnit.SECONDS));
         }
      }
   }

   private boolean checkRemoteService(MemberInfo memberInfo) {
      try {
         List<Boolean> verifiedFunctional = vbdDsmService.getDeployment().postMessage(new VBDNodeFunctionalCheck(), memberInfo)
                  .await(null);
         // Only the first reply counts: an empty reply list, or a first element of false, means
         // the node is not functional.
         if (verifiedFunctional.isEmpty() || !verifiedFunctional.get(0)) {
            return false;
         } else {
            return true;
         }
      } catch (Exception e) {
         // Logged only at debug level and turned into false, so isClusterUp simply moves on to the
         // next node.
         LOGGER.debug(String.format("Unable to retrieve state for PRPC node %s. Reason: %s", memberInfo.getAddress(),
                  e.toString()));
         return false;
      }

   }

   @Override
   public Member getClusterMember(UUID uuid) {
      return serviceDiscovery.getMemberByUUIDAndServiceName(uuid, "pega");
   }

   @Override
   public String logTopology() {
      return logTopology(vbdDsmService.getDeployment().getServerNodes(),
               serviceDiscovery.getMembersByServiceName("pega"));
   }

   /**
    * Each service node produces one padded row: PRPC id, address, cluster UUID, deployment state
    * and member liveness. The UUID and liveness columns show "?" when no member matched. Unlike
    * getVBDNodes, all server nodes are listed here without any state filter.
    */
   private String logTopology(ImmutableSet<MemberInfo> serviceNodes, Collection<Member> clusterMembers) {
      final int NODE_COL = 40;
      final int ADDR_COL = 20;
      final int UUID_COL = 40;
      final int STATE_COL = 20;
      final int ALIVE_COL = 11;

      StringBuilder log = new StringBuilder();
      for (MemberInfo memberInfo : serviceNodes) {
         Member clusterMember = null;
         for (Member member : clusterMembers) {
            // As in getVBDNodes, the last member with a matching NAME wins.
            if (member.getAttribute(ClusterMember.Attribute.NAME).equals(memberInfo.getPrpcId())) {
               clusterMember = member;
            }
         }

         log.append(StringUtils.padRight(memberInfo.getPrpcId(), NODE_COL))
                  .append(StringUtils.padRight(memberInfo.getAddress(), ADDR_COL));

         if (clusterMember == null) {
            log.append(StringUtils.padRight("?", UUID_COL));
         } else {
            log.append(StringUtils.padRight(clusterMember.getUUID().toString(), UUID_COL));
         }

         log.append(StringUtils.padRight(memberInfo.getState().name(), STATE_COL));

         if (clusterMember == null) {
            log.append(StringUtils.padRight("?", ALIVE_COL));
         } else {
            boolean active = clusterMember.isActive();
            log.append(StringUtils.padRight(active ? "Active" : "Not Active", ALIVE_COL));
         }

         log.append('\n');
      }
      return log.toString();
   }

   @Override
   public String getLocalPrpcId() {
      // Taken from the deployment's own node record rather than from service discovery, unlike
      // getLocalPrpcMemberUuid.
      return vbdDsmService.getDeployment().getThisNode().getPrpcId();
   }

}
