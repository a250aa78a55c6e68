/*
 * Models one cluster node: its address, UUID, name, named attributes and role. It also defines the
 * Predicate that ClusterMemberUtility and ClusterRemoteExecutor use to pick members.
 */
package com.lanritec.platform.cluster;

import java.net.InetAddress;
import java.util.UUID;

/**
 * One node of the cluster: where it is reached, its identity and its named attributes.
 */
public interface ClusterMember
{
  String VERSION = "$Id:$";

  /**
   * Named values a member carries besides its address; NAME is the node id.
   */
  enum Attribute
  {
    NAME
  }

  /**
   * Selects members, for example those a task is to run on.
   */
  @FunctionalInterface
  interface Predicate
  {
    boolean test(ClusterMember member);
  }

  String getAttribute(Attribute aAttribute);

  /**
   * Stores the value under the attribute. getAttribute reads it back.
   */
  void setAttribute(Attribute aAttribute, String aValue);

  /**
   * Address and port the member is reached on in the cluster, as "ip:port".
   */
  String getClusterAddress();

  UUID getUUID();

  String getIpAddress();

  /**
   * The port part of the "ip:port" form that getClusterAddress returns.
   */
  int getPortNumber();

  String getName();

  InetAddress getInetAddress();

  /**
   * Whether the member takes part in the cluster's work.
   */
  boolean isActive();

  /**
   * Whether the member joined as a client rather than as a full server member.
   */
  boolean isClientMode();
}
