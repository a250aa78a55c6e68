/*
 * A mutable, serializable record of one cluster member, built both for the local node and for
 * remote nodes. Identity rests on the UUID alone: equals and hashCode ignore name, address, port
 * and flags, so two infos for the same node collapse into one entry in sets and maps even when
 * their details differ. The name is kept as the NAME entry of an attribute map guarded by the
 * instance lock. The other fields are plain and unsynchronized.
 */
package com.lanritec.platform.cluster.internal.util;

import com.lanritec.platform.cluster.ClusterMember;

import java.io.Serializable;
import java.net.InetAddress;
import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * What the cluster knows of one member: its UUID, name, address and port, whether it is active and
 * whether it takes part as a client. Members are the same when their UUIDs are; a member also
 * equals its own UUID, so a provider can tell whether the UUID of its clustering technology is
 * still the one its member info was built for.
 */
public class ClusterMemberInfo implements ClusterMember, Serializable
{
  private static final long serialVersionUID = 1L;

  private UUID uuid;

  private InetAddress inetAddress;

  private int portNumber;

  private boolean active;

  private boolean clientMode;

  /**
   * Read and written only through the synchronized getAttribute and setAttribute pair.
   */
  private final Map<Attribute, String> attributes = new EnumMap<>(Attribute.class);

  public ClusterMemberInfo()
  {
    // A random UUID, so every info built by default is a distinct member.
    this(UUID.randomUUID());
  }

  public ClusterMemberInfo(UUID aUUID)
  {
    uuid = aUUID;
  }

  public ClusterMemberInfo(UUID aUUID, String aName, InetAddress anAddress, int aPort, boolean isClientMode)
  {
    uuid = aUUID;
    // Goes through setAttribute, so a null name leaves NAME absent instead of storing null.
    setName(aName);
    inetAddress = anAddress;
    portNumber = aPort;
    clientMode = isClientMode;
  }

  @Override
  public synchronized String getAttribute(Attribute aAttribute)
  {
    return attributes.get(aAttribute);
  }

  @Override
  public synchronized void setAttribute(Attribute aAttribute, String aValue)
  {
    if (aValue == null)
    {
      // A null value removes the key, so an attribute that was cleared and one that was never set
      // both read as null.
      attributes.remove(aAttribute);
    }
    else
    {
      attributes.put(aAttribute, aValue);
    }
  }

  @Override
  public String getName()
  {
    return getAttribute(Attribute.NAME);
  }

  public void setName(String aName)
  {
    setAttribute(Attribute.NAME, aName);
  }

  @Override
  public UUID getUUID()
  {
    return uuid;
  }

  public void setUUID(UUID aUUID)
  {
    uuid = aUUID;
  }

  @Override
  public InetAddress getInetAddress()
  {
    return inetAddress;
  }

  public void setInetAddress(InetAddress anAddress)
  {
    inetAddress = anAddress;
  }

  @Override
  public String getIpAddress()
  {
    // Null when no address is known, and getClusterAddress then prints "null" before the port.
    return inetAddress == null ? null : inetAddress.getHostAddress();
  }

  @Override
  public int getPortNumber()
  {
    return portNumber;
  }

  public void setPortNumber(int aPort)
  {
    portNumber = aPort;
  }

  /**
   * @return the address as ip:port
   */
  @Override
  public String getClusterAddress()
  {
    return getIpAddress() + ":" + portNumber;
  }

  @Override
  public boolean isActive()
  {
    return active;
  }

  public void setActiveState(boolean isActive)
  {
    active = isActive;
  }

  @Override
  public boolean isClientMode()
  {
    return clientMode;
  }

  public void setClientMode(boolean isClientMode)
  {
    clientMode = isClientMode;
  }

  @Override
  public boolean equals(Object other)
  {
    if (this == other)
    {
      return true;
    }
    // A bare UUID equals the info that carries it only when the call is made on the info, because
    // UUID.equals accepts only UUIDs.
    if (other instanceof UUID)
    {
      return other.equals(uuid);
    }
    if (!(other instanceof ClusterMember))
    {
      return false;
    }
    // Any ClusterMember implementation with the same UUID is equal whatever its other fields hold,
    // and two null UUIDs also count as equal.
    return Objects.equals(uuid, ((ClusterMember) other).getUUID());
  }

  @Override
  public int hashCode()
  {
    // Equal to the UUID's own hash, which keeps hashCode consistent with both the member branch
    // and the UUID branch of equals.
    return Objects.hashCode(uuid);
  }

  @Override
  public String toString()
  {
    return String.format("Member [%s] [%s] [%s]%s%s", getName(), uuid, getClusterAddress(), clientMode ? " client" : "",
        active ? "" : " inactive");
  }
}
