/*
 * Immutable record of a joinable node, built from its socket address and last pulse time and shown
 * as host:port. Both the address and the Date are returned exactly as they were given.
 */
package com.lanritec.platform.cluster;

import java.net.InetSocketAddress;
import java.util.Date;

/**
 * A node that can be joined: its cluster address and the time of its last pulse.
 */
public class ClusterNode
{
  private final InetSocketAddress address;

  private final Date lastPulse;

  public ClusterNode(InetSocketAddress anAddress, Date theLastPulse)
  {
    address = anAddress;
    lastPulse = theLastPulse;
  }

  public InetSocketAddress getAddress()
  {
    return address;
  }

  public Date getLastPulse()
  {
    return lastPulse;
  }

  /**
   * @return the address as host:port, the form the static member list takes
   */
  public String getClusterAddress()
  {
    return address.getHostString() + ":" + address.getPort();
  }

  @Override
  public String toString()
  {
    return getClusterAddress();
  }
}
