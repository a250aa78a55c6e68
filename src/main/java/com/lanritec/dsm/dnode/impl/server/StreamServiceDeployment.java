/*
 * Builds the full cluster topology by taking the delegate registry's members and adding one entry
 * for each broker the sync monitor reports. Each added entry is marked UNREACHABLE and server mode
 * and carries its broker id. getClusterState fetches both sources on every call and hands them to
 * mergeWithKnownBrokers.
 */
package com.lanritec.dsm.dnode.impl.server;

import com.google.common.collect.ImmutableSet;
import com.lanritec.dsm.dnode.api.prpc.service.DelegatingServiceDeployment;
import com.lanritec.dsm.dnode.api.prpc.service.MemberInfo;
import com.lanritec.dsm.dnode.api.prpc.service.ServiceDeployment;
import com.lanritec.dsm.kafka.scale.bean.KafkaCluster;
import com.lanritec.dsm.kafka.scale.service.KafkaSyncMonitor;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.Collection;

import org.apache.commons.lang.StringUtils;

/**
 * Decorates a regular service registry (that only knows about dnodes) to add information from the cluster in order to have
 * the full cluster topology.
 *
 */
public class StreamServiceDeployment extends DelegatingServiceDeployment {

  private final KafkaSyncMonitor kafkaMonitor;

  public StreamServiceDeployment(ServiceDeployment deployment, KafkaSyncMonitor kafkaMonitor) {
    super(deployment);
    this.kafkaMonitor = kafkaMonitor;
  }

  @Override
  public ImmutableSet<MemberInfo> getClusterState(PublicAPI tools) {
    // The registry state is fetched first and kept whole; brokers can only add entries to it,
    // never replace one.
    return mergeWithKnownBrokers(super.getClusterState(tools), kafkaMonitor.getClusterStatus().getBrokers());
  }

  /**
   * When a broker has no PRPC node id, a placeholder is built from its broker id, so broker 3 with
   * a blank id becomes "unknown_3".
   */
  static ImmutableSet<MemberInfo> mergeWithKnownBrokers(Collection<MemberInfo> registryState, Collection<KafkaCluster.BrokerInfo> knownBrokers) {
    ImmutableSet.Builder<MemberInfo> clusterState = ImmutableSet.<MemberInfo>builder().addAll(registryState);
    for (KafkaCluster.BrokerInfo broker : knownBrokers) {
      MemberInfo memberInfo = MemberInfo.newBuilder()
          .withPrpcId(StringUtils.isBlank(broker.getPrpcNodeId()) ? "unknown_" + broker.getId() : broker.getPrpcNodeId())
          .withState(MemberInfo.MemberState.UNREACHABLE)
          .withServerMode(true)
          .build();
      //Add stream info
      StreamMemberInfo streamMemberInfo = new StreamMemberInfoBuilder(memberInfo)
          .setBrokerId(broker.getId()).build();
      //Make sure the topology doesn't contain it already
      if (!registryState.contains(streamMemberInfo)) {
        // Whether a broker is skipped here depends on how StreamMemberInfo equals registry
        // entries. Any equal entry that does get added is still collapsed by the set builder.
        clusterState.add(streamMemberInfo);
      }
    }
    return clusterState.build();
  }
}
