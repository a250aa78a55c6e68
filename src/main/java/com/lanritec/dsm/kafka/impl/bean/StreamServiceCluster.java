/*
 * Keeps an immutable snapshot of the cluster's brokers, server nodes and SSL flag for toString.
 * Apart from any instance, it builds a readable broker listing by joining a map of broker id to
 * node id with the server nodes' records.
 */
package com.lanritec.dsm.kafka.impl.bean;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.lanritec.dsm.dnode.api.prpc.service.MemberInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Description of the stream service cluster: the active Kafka brokers, the functional server nodes
 * of the stream service and whether the brokers are reached over SSL.
 */
public class StreamServiceCluster {

  private final ImmutableList<Broker> activeBrokers;
  private final ImmutableSet<MemberInfo> serverNodes;
  private final boolean sslEnabled;

  /**
   * Copies both collections into Guava immutable ones, so later changes to the caller's
   * collections are not seen; a null element makes the copy throw.
   */
  public StreamServiceCluster( Collection<Broker> activeBrokers, Set<MemberInfo> serverNodes, boolean sslEnabled ) {
    this.activeBrokers = ImmutableList.copyOf( activeBrokers );
    this.serverNodes = ImmutableSet.copyOf( serverNodes );
    this.sslEnabled = sslEnabled;
  }

  /**
   * One line per broker, in broker id order: its id, the node it belongs to and that node's
   * address and state among the server nodes, or that the node is not a server node.
   */
  public static String getBrokerDescription( Map<Integer, String> prpcBrokers, Set<MemberInfo> serverNodes ) {
    List<String> lines = new ArrayList<>();
    // The TreeMap copy orders the lines by broker id whatever the order of the given map; brokers
    // 3 and 1 give the line for 1 first.
    for ( Map.Entry<Integer, String> broker : new TreeMap<>( prpcBrokers ).entrySet() ) {
      String prpcId = broker.getValue();
      MemberInfo node = null;
      // Linear search for each broker; the first server node with the same prpc id wins.
      for ( MemberInfo serverNode : serverNodes ) {
        if ( serverNode.getPrpcId().equals( prpcId ) ) {
          node = serverNode;
          break;
        }
      }
      if ( node != null ) {
        lines.add( String.format( "Broker %d on node %s (%s, %s)", broker.getKey(), prpcId, node.getAddress(), node.getState() ) );
      } else {
        lines.add( String.format( "Broker %d on node %s (not a stream service node)", broker.getKey(), prpcId ) );
      }
    }
    // %n gives the platform's line separator between lines, with none after the last; an empty map
    // gives an empty string.
    return String.join( String.format( "%n" ), lines );
  }

  @Override
  public String toString() {
    return "StreamServiceCluster[activeBrokers=" + activeBrokers + ", serverNodes=" + serverNodes + ", ssl=" + sslEnabled + "]";
  }
}
