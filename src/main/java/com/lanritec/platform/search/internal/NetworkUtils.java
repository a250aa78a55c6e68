/*
 * Picks a local interface address for when the host lookup gives nothing usable. Interfaces and
 * their sub-interfaces are collected and sorted by NetworkUtilsClosure. The first one that is up
 * and not loopback supplies its addresses, and getFirstNonLoopBackAddress prefers IPv4 among them
 * over IPv6. isValidNonLoopBackAddress treats null and loopback addresses alike as unusable.
 */
package com.lanritec.platform.search.internal;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NetworkUtils {
	
	private static final String VERSION = ModuleVersion.register ("$Id:$");
	
	private static final LogHelper oLog = new LogHelper("PegaSearch.SearchManager.NetworkUtils");

	/**
	 * Helper method to return the addresses of the first network interface that is up and not a loopback.
	 * @return a InetAdress[] representation of the addresses bound to that interface
     */
	private static InetAddress[] getNonLoopbackNetworkAddress() {
		// Because of the break, only the first matching interface in sorted order contributes. A
		// SocketException is logged, and whatever was collected is returned, possibly an empty
		// array.
		List<InetAddress> list = new ArrayList<>();
		try {
			for (NetworkInterface intf : getInterfaces()) {
				if (!intf.isLoopback() && intf.isUp()) {    
						for (InetAddress addr : Collections.list(intf.getInetAddresses())) {
		                        list.add(addr);
		                }
						break;
				}
			}
		}
		catch(SocketException se)
		{
			oLog.error("Exception occured while trying to find if the network interface is up and running "+ se);
		}
		
		return list.toArray(new InetAddress[list.size()]);
	}
	
	private static List<NetworkInterface> getInterfaces() throws SocketException {
        List<NetworkInterface> all = new ArrayList<NetworkInterface>();
        addAllInterfaces(all, Collections.list(NetworkInterface.getNetworkInterfaces()));
        Collections.sort(all, new NetworkUtilsClosure());
        return all;
    }
	
	/**
	 * Appends a whole level first, then recurses into each interface's sub-interfaces; an empty
	 * level ends the recursion.
	 */
	private static void addAllInterfaces(List<NetworkInterface> target, List<NetworkInterface> level) {
        if (!level.isEmpty()) {
            target.addAll(level);
            for (NetworkInterface intf : level) {
                addAllInterfaces(target, Collections.list(intf.getSubInterfaces()));
            }
        }
    }
	
	public static InetAddress getFirstNonLoopBackAddress() {
		InetAddress[] addresses = getNonLoopbackNetworkAddress();
		InetAddress networkAddress = null; 
		boolean foundvalidAddress = false;
		if(addresses != null)
		{
			for (InetAddress address : addresses) {
				if (address instanceof Inet4Address)
				{
					foundvalidAddress = true;
					networkAddress = address;
					break;
				}
			}
			if (!foundvalidAddress) {
				for (InetAddress address : addresses) {
					if (address instanceof Inet6Address)
					{
						networkAddress = address;
						break;
					}
				}
			}
		}
		return networkAddress;
	}
	
	public static boolean isValidNonLoopBackAddress(InetAddress addr) {
		if (addr == null || addr.isLoopbackAddress()) {
			return false;
		}
		return true;
	}
}
