/*
 * The view of cluster membership that the local member works with: lookups of the active members
 * and of one member by UUID, their count, the local member itself, and registration of listeners
 * for joins and departures.
 */
package com.lanritec.platform.cluster.internal.util;

import com.lanritec.platform.cluster.ClusterMember;
import com.lanritec.platform.cluster.ClusterMembershipListener;

import java.util.Collection;
import java.util.UUID;

/**
 * The members of the cluster as the local member sees them, and the listeners told when members
 * join or leave.
 */
public interface ClusterMembershipManager
{
  /**
   * @return the active members, the local member among them
   */
  Collection<ClusterMember> getMembers();

  /**
   * @return the member of that UUID, or null when none is known
   */
  ClusterMember getMemberByUUID(UUID uuid);

  void addListener(ClusterMembershipListener aListener);

  /**
   * @return the number of active members
   */
  int size();

  ClusterMember getLocalMember();
}
