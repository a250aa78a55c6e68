/*
 * Checks StreamServiceDeployment.mergeWithKnownBrokers, which combines the registry's members with
 * the cluster's brokers into one set, so that each node appears only once.
 */
package com.lanritec.dsm.dnode.impl.server;

import static org.junit.Assert.assertEquals;

import com.google.common.collect.ImmutableSet;
import com.lanritec.dsm.dnode.api.prpc.service.MemberInfo;
import com.lanritec.dsm.kafka.scale.bean.KafkaCluster;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class StreamServiceDeploymentTest {

  /** The registry's own member wins over its broker; a broker with no node id comes in as unknown_ID. */
  @Test
  public void clusterStateAddsOnlyBrokersUnknownToTheRegistry() {
    MemberInfo dnode = MemberInfo.newBuilder().withPrpcId("node1").withState(MemberInfo.MemberState.NORMAL).build();
    // Broker 1 points at node1, which is already a registry member; broker 3 has no prpc node id.
    ImmutableSet<MemberInfo> state = StreamServiceDeployment.mergeWithKnownBrokers(Collections.singletonList(dnode),
        Arrays.asList(KafkaCluster.BrokerInfo.builder(1).setPrpcNodeId("node1").build(),
                      KafkaCluster.BrokerInfo.builder(3).build()));

    // Members are indexed by prpc id, so each can be checked by name whatever order the set
    // returns them in.
    Map<String, MemberInfo> byId = new HashMap<>();
    for (MemberInfo member : state) {
      byId.put(member.getPrpcId(), member);
    }
    assertEquals(2, state.size());
    assertEquals(MemberInfo.MemberState.NORMAL, byId.get("node1").getState());
    // Broker 3 is named from its broker id as unknown_3, marked UNREACHABLE, and keeps that id as
    // a StreamMemberInfo.
    MemberInfo broker = byId.get("unknown_3");
    assertEquals(MemberInfo.MemberState.UNREACHABLE, broker.getState());
    assertEquals(3, ((StreamMemberInfo) broker).getBrokerId());
  }
}
