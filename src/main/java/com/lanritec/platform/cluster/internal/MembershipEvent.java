/*
 * An immutable record of one member joining or leaving, carrying the member's UUID and name; it is
 * serializable so that it can be sent between nodes.
 */
package com.lanritec.platform.cluster.internal;

import java.io.Serializable;
import java.util.UUID;

/**
 * A member's joining or leaving, as the nodes publish it to each other on the cluster's member
 * event topic.
 */
public class MembershipEvent implements Serializable
{
  private static final long serialVersionUID = 1L;

  /**
   * What happened to the member.
   */
  public enum Type
  {
    JOINED,
    LEFT
  }

  /**
   * The fields are final and set only by the constructor; none of them is checked for null.
   */
  private final Type type;
  private final UUID memberUUID;
  private final String memberName;

  public MembershipEvent(Type aType, UUID aMemberUUID, String aMemberName)
  {
    type = aType;
    memberUUID = aMemberUUID;
    memberName = aMemberName;
  }

  public Type getType()
  {
    return type;
  }

  public UUID getMemberUUID()
  {
    return memberUUID;
  }

  public String getMemberName()
  {
    return memberName;
  }

  @Override
  public String toString()
  {
    // Reads, for example, as MembershipEvent{JOINED, node1 (the member's UUID)}.
    return "MembershipEvent{" + type + ", " + memberName + " (" + memberUUID + ")}";
  }
}
