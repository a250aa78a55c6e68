package com.lanritec.dsm.dnode.api.prpc.service;

import com.google.common.collect.ImmutableSet;
import com.lanritec.dsm.dnode.api.stream.DataObservable;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.io.Serializable;

/**
 * View of the members serving a service and the messaging between them.
 */
public interface ServiceDeployment {

  ImmutableSet<MemberInfo> getClusterState(PublicAPI pegaRequestor);

  ImmutableSet<MemberInfo> getFunctionalServerNodes();

  ImmutableSet<MemberInfo> getServerNodes();

  /**
   * Returns last known state of the deployment (without guarantees that the nodes are still alive) and the status of the cluster members
   */
  ImmutableSet<MemberInfo> getLastKnownSnapshot();

  MemberInfo getThisNode();

  void broadcast(Serializable message, MemberInfo... targets);

  void broadcastToAll(Serializable message);

  void broadcastToServerNodes(Serializable message);

  <T extends Serializable> DataObservable<T> postMessage(CallableMessage<T> message, MemberInfo target);

  void shutdown();

}
