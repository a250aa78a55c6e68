/*
 * Compares two network interfaces by the index the system gives them, smallest first, so sorting a
 * list of interfaces yields the same order each time.
 */
package com.lanritec.platform.search.internal;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.Serializable;
import java.net.NetworkInterface;
import java.util.Comparator;

/**
 * Orders network interfaces by their index, so the first interface that is up and no loopback is
 * the same one on every start.
 */
class NetworkUtilsClosure implements Comparator<NetworkInterface>, Serializable {
	private static final long serialVersionUID = 1L;
	private static final String VERSION = ModuleVersion.register("$Id:$");

	@Override
	public int compare(NetworkInterface left, NetworkInterface right) {
		// Integer.compare gives the sign without subtracting, so large indexes cannot overflow;
		// two interfaces with the same index count as equal.
		return Integer.compare(left.getIndex(), right.getIndex());
	}
}
