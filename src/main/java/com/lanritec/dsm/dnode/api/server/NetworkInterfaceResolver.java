package com.lanritec.dsm.dnode.api.server;

import com.hazelcast.util.AddressUtil;
import com.lanritec.belvarex.common.PREngineProvider;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/** Encapsulates network interface resolution logic for a node. */
class NetworkInterfaceResolver {

  // Local IP address.
  private final String localAddress;

  // The list of IP addresses to choose from.
  private final List<String> availableAddresses;

  // The list of IP addresses that are explicitly specified in the settings (via cluster/hazelcast/interface).
  private final List<String> preferredInterfaces;

  private NetworkInterfaceResolver(String localAddress, List<String> availableAddresses, List<String> preferredInterfaces) {
    this.localAddress = localAddress;
    this.availableAddresses = availableAddresses;
    this.preferredInterfaces = preferredInterfaces;
  }

  /** Creates a new instance of the resolver with custom detected network values. */
  public static NetworkInterfaceResolver newInstance(String localAddress, List<String> availableAddresses, List<String> preferredInterfaces) {
    return new NetworkInterfaceResolver(localAddress, availableAddresses, preferredInterfaces);
  }

  /** Creates an instance of a resolver that uses actual detected network values of the system. */
  public static NetworkInterfaceResolver systemDefault() {
    return new NetworkInterfaceResolver(
        localAddress(),
        availableAddresses(),
        preferredInterfaces()
    );
  }

  /** Resolves the cluster network address. */
  public String resolve() {
    // An empty setting, including an absent one, falls back to matching the host's own address.
    if(preferredInterfaces.isEmpty()){
      return resolveViaLocalAddress();
    }
    return resolveViaPreferredInterfaces();
  }

  /** Resolves the IP address based on the configuration from cluster/hazelcast/interface */
  private String resolveViaPreferredInterfaces() {
    // The first match wins, so the order in which the OS lists interfaces decides between several
    // matching addresses.
    for (String address : availableAddresses) {
      if (AddressUtil.matchAnyInterface(address, preferredInterfaces)) {
        return address;
      }
    }
    // Configured interfaces are never ignored: if none matches, startup fails instead of falling
    // back to the local address.
    throw new IllegalStateException("Unable to find proper network interface. None of the configured interfaces are valid: " + preferredInterfaces);
  }

  /**
   * Tries to return the network interface the host IP (from hostname) is bound to. If it cannot be found, then select
   * the last available interface (based on the list of interfaces returned from OS).
   */
  private String resolveViaLocalAddress() {
    for (String address : availableAddresses) {
      if (AddressUtil.matchAnyInterface(address, Collections.singleton(localAddress))) {
        return address;
      }
    }

    // Checked only after the loop, since an empty list simply skips it; without this check get(-1)
    // would throw an index error.
    if (availableAddresses.isEmpty()) {
      throw new IllegalStateException("There are no local interfaces available");
    }

    return availableAddresses.get(availableAddresses.size()-1);
  }

  /** Preferred network interfaces (from the cluster/hazelcast/interface setting) as a list of IP addresses. */
  private static List<String> preferredInterfaces(){
    List<String> preferredAddresses = new ArrayList<>();

    String setting = PREngineProvider.getExec().getSettings().getSetting("cluster/hazelcast/interface");
    if(setting != null && !setting.trim().isEmpty()){
      for(String i : setting.split(",")){
        preferredAddresses.add(i.trim());
      }
    }
    return preferredAddresses;
  }

  private static String localAddress() {
    try {
      return InetAddress.getLocalHost().getHostAddress();
    } catch (UnknownHostException e) {
      throw new IllegalStateException("Cannot get local host address", e);
    }
  }

  private static List<String> availableAddresses() {
    try {
      List<String> result = new ArrayList<>();

      Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
      for (NetworkInterface ni : Collections.list(interfaces)) {
        // Interfaces that are down or virtual are dropped, and only IPv4 addresses are collected,
        // so an IPv6-only host yields an empty list.
        boolean skip = !ni.isUp() || ni.isVirtual();
        if (!skip) {
          Enumeration<InetAddress> addresses = ni.getInetAddresses();
          for (InetAddress address : Collections.list(addresses)) {
            if (address instanceof Inet4Address) {
              result.add(address.getHostAddress());
            }
          }
        }
      }

      return result;
    } catch (SocketException e) {
      throw new IllegalStateException("Cannot enumerate local network interfaces", e);
    }
  }
}
