package com.lanritec.dsm.dnode.impl.server.web;

import com.lanritec.dsm.kafka.impl.bean.Broker;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/**
 * This class models the kafka session monitor.
 * <p>
 * We need to keep track of the broker server session. If it is not reported for a long time
 * the session is reported as unhealthy.
 */
public class KafkaSessionMonitor {

  private final boolean sslEnabled;

  //By default, if the node hasn't seen its session in 5 minutes, it is reported as unhealthy
  private final long MAX_SESSION_TIMEOUT_MS = TimeUnit.MINUTES.toMillis(5);
  //broker ID of this node
  private int nodeBrokerId;
  //max time allowed without a broker session
  private long noSessionTimeout;
  //When no session, stores a timestamp of when the session was first found missing
  private long noSessionTime;
  //Reported addresses of all live brokers
  private Set<String> activeBrokersAddresses;

  public KafkaSessionMonitor(boolean sslEnabled) {
    this.sslEnabled = sslEnabled;
  }

  public void setBrokerDetails(int nodeBrokerId) {
    setBrokerDetails(nodeBrokerId, MAX_SESSION_TIMEOUT_MS);
  }

  void setBrokerDetails(int nodeBrokerId, long sessionTimeoutMs) {
    this.nodeBrokerId = nodeBrokerId;
    this.noSessionTimeout = sessionTimeoutMs;
  }

  /**
   * Compares live broker addresses with the previous call and tracks how long this node's own
   * broker has been missing.
   */
  public Status updateAndGetStatus(Map<Integer, Broker> activeBrokers) {
    boolean isClusterUpdated = false;
    Set<String> addresses = new HashSet<>(getAddresses(activeBrokers.values()));
    // On the first call there is no previous set, so the cluster is never reported as updated.
    if (activeBrokersAddresses != null && !addresses.equals(activeBrokersAddresses)) {
      isClusterUpdated = true;
    }
    activeBrokersAddresses = addresses;
    boolean isSessionUnhealthy = false;
    // A broker id of zero or below means this node runs no broker, so its session is never judged.
    if (isServerMode()) {
      if (activeBrokers.containsKey(nodeBrokerId)) {
        noSessionTime = 0;
      } else if (noSessionTime == 0) {
        noSessionTime = System.currentTimeMillis();
      } else if (System.currentTimeMillis() - noSessionTime >= noSessionTimeout) {
        isSessionUnhealthy = true;
      }
    }
    return new Status(isClusterUpdated, activeBrokersAddresses, isSessionUnhealthy);
  }

  private boolean isServerMode() {
    return nodeBrokerId > 0;
  }

  public Set<String> getActiveBrokersAddresses() {
    return activeBrokersAddresses;
  }


  private List<String> getAddresses(Collection<Broker> brokers) {
    // The connection string must match the listener protocol, so SSL nodes report SSL addresses.
    Broker.SecurityProtocol securityProtocol = sslEnabled ? Broker.SecurityProtocol.SSL : Broker.SecurityProtocol.PLAINTEXT;
    return brokers.stream()
        .map(e -> e.getConnectionString(securityProtocol))
        .collect(Collectors.toList());
  }

  //Resets the no-session timer
  public void reset() {
    noSessionTime = 0;
  }

  public static class Status {
    private final boolean isClusterUpdated;
    private final  boolean isUnhealthy;
    private final Set<String> activeBrokersAddresses;

    public Status(boolean isClusterUpdated, Set<String> activeBrokersAddresses, boolean isUnhealthy) {
      this.isClusterUpdated = isClusterUpdated;
      this.activeBrokersAddresses = activeBrokersAddresses;
      this.isUnhealthy = isUnhealthy;
    }

    public boolean isClusterUpdated() {
      return isClusterUpdated;
    }

    public Set<String> getActiveBrokersAddresses() {
      return activeBrokersAddresses;
    }

    public boolean isUnhealthy() {
      return isUnhealthy;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) {
        return true;
      }
      if (o == null || getClass() != o.getClass()) {
        return false;
      }
      Status status = (Status) o;
      return Objects.equals(isClusterUpdated, status.isClusterUpdated) && Objects
          .equals(isUnhealthy, status.isUnhealthy) && Objects
          .equals(activeBrokersAddresses, status.activeBrokersAddresses);
    }

    @Override
    public int hashCode() {
      return Objects.hash(isClusterUpdated, isUnhealthy, activeBrokersAddresses);
    }

    @Override
    public String toString() {
      return "Status{"
          + "isClusterUpdated=" + isClusterUpdated
          + ", isUnhealthy=" + isUnhealthy
          + ", activeBrokersAddresses=" + activeBrokersAddresses
          + '}';
    }
  }
}
