/*
 * A predicate that accepts the member whose UUID equals the one given.
 */
package com.lanritec.platform.cluster.predicate;

import com.lanritec.platform.cluster.ClusterMember;

import java.io.Serializable;
import java.util.UUID;

/**
 * Accepts the member of the given UUID.
 */
public class MembersUUIDPredicate implements ClusterMember.Predicate, Serializable
{
  private static final long serialVersionUID = 1L;

  private final UUID uuid;

  public MembersUUIDPredicate(UUID aUUID)
  {
    uuid = aUUID;
  }

  @Override
  public boolean test(ClusterMember member)
  {
    // A null UUID matches nothing, and calling equals on the stored UUID means a member with a
    // null UUID gives false instead of throwing.
    return member != null && uuid != null && uuid.equals(member.getUUID());
  }
}
