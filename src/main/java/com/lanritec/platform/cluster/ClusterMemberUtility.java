/*
 * Runs linear searches over member collections. Both methods test members in iteration order and
 * treat a null collection as empty.
 */
package com.lanritec.platform.cluster;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Finds cluster members by a predicate.
 */
public final class ClusterMemberUtility
{
  private ClusterMemberUtility()
  {
  }

  /**
   * @return the first member the predicate accepts, or null when none does
   */
  public static ClusterMember findMember(Collection<ClusterMember> theMembers, ClusterMember.Predicate aPredicate)
  {
    // A null collection returns null, just as a collection with no match does. The predicate is
    // called only when there are members to test.
    if (theMembers != null)
    {
      for (ClusterMember member : theMembers)
      {
        if (aPredicate.test(member))
        {
          return member;
        }
      }
    }
    return null;
  }

  /**
   * @return the members the predicate accepts, in the order of the collection
   */
  public static List<ClusterMember> findMembers(Collection<ClusterMember> theMembers, ClusterMember.Predicate aPredicate)
  {
    // A new list is always returned. It is empty when nothing matches or the collection is null.
    List<ClusterMember> found = new ArrayList<>();
    if (theMembers != null)
    {
      for (ClusterMember member : theMembers)
      {
        if (aPredicate.test(member))
        {
          found.add(member);
        }
      }
    }
    return found;
  }
}
