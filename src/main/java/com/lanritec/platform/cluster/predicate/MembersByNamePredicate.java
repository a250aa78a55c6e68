/*
 * A predicate over a set of names. The constructor lower-cases every given name once, and test
 * lower-cases the member's name the same way before looking it up in the set.
 */
package com.lanritec.platform.cluster.predicate;

import com.lanritec.platform.cluster.ClusterMember;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Accepts the members whose names are among the given ones; names match regardless of case.
 */
public class MembersByNamePredicate implements ClusterMember.Predicate, Serializable
{
  private static final long serialVersionUID = 1L;

  private final Set<String> names = new HashSet<>();

  public MembersByNamePredicate(Set<String> theNames)
  {
    // theNames must not be null or hold null elements, or this loop throws NullPointerException.
    // Names that differ only in case collapse: {"Node1", "NODE1"} becomes {"node1"}.
    for (String name : theNames)
    {
      // Locale.ROOT keeps the lower-casing the same whatever the default locale is, so names on
      // both sides fold alike.
      names.add(name.toLowerCase(Locale.ROOT));
    }
  }

  @Override
  public boolean test(ClusterMember member)
  {
    // An unnamed member never matches.
    return member != null && member.getName() != null && names.contains(member.getName().toLowerCase(Locale.ROOT));
  }

  @Override
  public String toString()
  {
    return "MembersByNamePredicate{names=" + names + "}";
  }
}
