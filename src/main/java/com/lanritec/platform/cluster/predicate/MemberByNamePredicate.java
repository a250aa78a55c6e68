/*
 * A predicate that matches a single name, compared with equalsIgnoreCase against the member's name
 * as it stands when test runs.
 */
package com.lanritec.platform.cluster.predicate;

import com.lanritec.platform.cluster.ClusterMember;

import java.io.Serializable;

/**
 * Accepts the member of the given name (node id); names match regardless of case. A null name
 * or member matches nothing.
 */
public class MemberByNamePredicate implements ClusterMember.Predicate, Serializable
{
  private static final long serialVersionUID = 1L;

  private final String name;

  public MemberByNamePredicate(String aName)
  {
    name = aName;
  }

  @Override
  public boolean test(ClusterMember member)
  {
    // equalsIgnoreCase returns false for a null member name, so an unnamed member never matches;
    // the name "Node1" matches a member named "node1".
    return member != null && name != null && name.equalsIgnoreCase(member.getName());
  }

  @Override
  public String toString()
  {
    return "MemberByNamePredicate{name='" + name + "'}";
  }
}
