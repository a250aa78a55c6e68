/*
 * A predicate that accepts any member that is not null.
 */
package com.lanritec.platform.cluster.predicate;

import com.lanritec.platform.cluster.ClusterMember;

import java.io.Serializable;

/**
 * Accepts every member.
 */
public class AllMembersPredicate implements ClusterMember.Predicate, Serializable
{
  private static final long serialVersionUID = 1L;

  @Override
  public boolean test(ClusterMember member)
  {
    return member != null;
  }
}
