/*
 * An immutable, serializable cluster member built by a fluent builder. The builder gathers
 * identity, address, mode, version and tags, and build() checks that a UUID and a non-blank node
 * id are present before copying every value into a new instance. Equality and hashing rest only on
 * the UUID, so two definitions with the same UUID and different addresses count as one member in
 * sets. The IP address is taken from the InetAddress when one was given and otherwise from the
 * plain address string.
 */
package com.lanritec.platform.servicediscovery.internal;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.cluster.ClusterMember;

import java.io.Serializable;
import java.net.InetAddress;
import java.util.UUID;

public class MemberDefinition implements Member, Serializable
{
  private static final String VERSION = ModuleVersion.register("$Id:$");
  private static final long serialVersionUID = 1L;
  private String address;
  private int portNumber;
  private UUID uuid;
  private String nodeId;
  private InetAddress inetAddress;
  private boolean isActiveMember;
  private boolean isClientMode;
  private String hostname;
  private String serviceVersion;
  /**
   * Built once from the builder's list builder, so tags added to the builder after build() do not
   * reach this instance.
   */
  private ImmutableList<String> tags;

  private MemberDefinition(Builder builder)
  {
    address = builder.address;
    portNumber = builder.portNumber;
    uuid = builder.uuid;
    nodeId = builder.nodeId;
    inetAddress = builder.inetAddress;
    isActiveMember = builder.isActiveMember;
    isClientMode = builder.isClientMode;
    hostname = builder.hostname;
    serviceVersion = builder.serviceVersion;
    tags = builder.tags.build();
  }

  @Override
  public String getAttribute(ClusterMember.Attribute aAttribute)
  {
    // Returns the node id whatever attribute is asked for, so NAME and every other attribute read
    // the same value.
    return nodeId;
  }

  @Override
  public void setAttribute(ClusterMember.Attribute aAttribute, String aValue)
  {
  }

  @Override
  public String getClusterAddress()
  {
    // Joins the IP from getIpAddress with the port, e.g. port 8080 gives the IP followed by
    // ":8080"; an unset port shows as 0.
    return String.format("%s:%s", getIpAddress(), portNumber);
  }

  @Override
  public UUID getUUID()
  {
    return uuid;
  }

  @Override
  public String getIpAddress()
  {
    // The InetAddress wins over the address string, so the string is used only when no InetAddress
    // was set.
    if (null != inetAddress)
    {
      return inetAddress.getHostAddress();
    }
    return address;
  }
  @Override
  public int getPortNumber()
  {
    return portNumber;
  }
  @Override
  public String getName()
  {
    return nodeId;
  }
  @Override
  public InetAddress getInetAddress()
  {
    return inetAddress;
  }

  private String getOperatingMode()
  {
    return isClientMode() ? "CLIENT" : "SERVER";
  }

  @Override
  public String toString()
  {
    StringBuilder builder = new StringBuilder();
    builder.append("Member: [");
    builder.append("name=").append(getName()).append(", ");
    builder.append("address=");
    // The hostname and a slash are written only when it is non-blank, giving "host/ip:port" or
    // just "ip:port".
    if (!StringUtils.isBlank(hostname))
    {
      builder.append(hostname);
      builder.append("/");
    }
    builder.append(getClusterAddress()).append(", ");
    builder.append("serviceVersion=").append(serviceVersion).append(", ");
    // getUUID() is non-null here because build() rejects a null UUID.
    builder.append("uuid=").append(getUUID().toString()).append(", ");
    builder.append("mode=").append(getOperatingMode());
    builder.append("]");
    return builder.toString();
  }

  @Override
  public boolean isActive()
  {
    return this.isActiveMember;
  }

  @Override
  public boolean isClientMode()
  {
    return isClientMode;
  }

  @Override
  public boolean equals(Object aObj)
  {
    if (null == aObj)
    {
      return false;
    }
    if (aObj == this)
    {
      return true;
    }
    // Any Member, not only a MemberDefinition, is equal when its UUID matches.
    if (aObj instanceof Member)
    {
      return getUUID().equals(((Member) aObj).getUUID());
    }
    // A bare UUID also compares equal to the member that carries it.
    if (aObj instanceof UUID)
    {
      return getUUID().equals(aObj);
    }

    return super.equals(aObj);
  }

  @Override
  public int hashCode()
  {
    // Hashes the UUID alone, matching equals for Member comparisons.
    return getUUID().hashCode();
  }

  @Override
  public ImmutableList<String> getTags()
  {
    return tags;
  }

  @VisibleForTesting
  public String getHostName()
  {
    return hostname;
  }

  @VisibleForTesting
  @Override
  public String  getServiceVersion()
  {
    return serviceVersion;
  }

  public static Builder builder(UUID uuid)
  {
    return new Builder(uuid);
  }

  public static class Builder
  {
    private UUID uuid;
    private String nodeId;
    private InetAddress inetAddress;
    private String address;
    private int portNumber;
    private boolean isActiveMember;
    private boolean isClientMode;
    private String hostname;
    private String serviceVersion;
    private ImmutableList.Builder<String> tags;

    /**
     * The UUID is fixed at creation; it is checked for null only in build().
     */
    private Builder(UUID uuid)
    {
      this.uuid = uuid;
      this.tags = ImmutableList.builder();
    }

    public Builder nodeId(String nodeId)
    {
      this.nodeId = nodeId;
      return this;
    }

    public Builder inetAddress(InetAddress inetAddress)
    {
      this.inetAddress = inetAddress;
      return this;
    }

    public Builder address(String address)
    {
      this.address = address;
      return this;
    }

    /**
     * The Integer is unboxed into an int, so passing null throws NullPointerException; leaving
     * port unset gives 0.
     */
    public Builder port(Integer port)
    {
      this.portNumber = port;
      return this;
    }

    public Builder isActiveMember(boolean isActiveMember)
    {
      this.isActiveMember = isActiveMember;
      return this;
    }

    public Builder isClientMode(boolean isClientMode)
    {
      this.isClientMode = isClientMode;
      return this;
    }

    public Builder serviceVersion(String serviceVersion)
    {
      this.serviceVersion = serviceVersion;
      return this;
    }

    public Builder hostname(String hostname)
    {
      this.hostname = hostname;
      return this;
    }

    /**
     * Tags keep call order and duplicates; the list builder rejects a null tag.
     */
    public Builder tag(String tag)
    {
      this.tags.add(tag);
      return this;
    }

    public MemberDefinition build()
    {
      // A null UUID throws NullPointerException and a blank or null node id throws
      // IllegalStateException, so every built member has both.
      Preconditions.checkNotNull(uuid, "UUID cannot be null");
      Preconditions.checkState(StringUtils.isNotBlank(nodeId), "NodeId cannot be blank");
      return new MemberDefinition(this);
    }
  }
}
