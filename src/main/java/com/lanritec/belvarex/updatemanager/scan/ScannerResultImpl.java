/*
 * Holds one scan's hotfixes in a map keyed by hotfix ID, which addHotFixInstallInfo fills and
 * which ID lookup, iteration and toString read.
 */
package com.lanritec.belvarex.updatemanager.scan;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 *         An implementation of the Scanner Result that stores hotfix
 *         information.
 */
public class ScannerResultImpl implements IScannerResult {
	/** Standard "Version" member. */
	private static final String VERSION = ModuleVersion.register("$Id: ScannerResultImpl.java 99719 2014-07-30 19:18:27Z PatLee $");

	/**
	 * Each entry is keyed by the info's own getID(), so adding a second info with the same ID
	 * replaces the first.
	 */
	public Map<String, HotFixInstallInfo> hotfixes = new HashMap<>();

	/*
	 * (non-Javadoc)
	 * @see com.lanritec.belvarex.updatemanager.scan.ScannerResult#getHotFixInformation(java.lang.String)
	 */
	public HotFixInstallInfo getHotFixInformation(final String aHfxId) {
		// Gives null for an ID that was never added.
		return hotfixes.get(aHfxId);
	}

	/*
	 * (non-Javadoc)
	 * @see com.lanritec.belvarex.updatemanager.scan.IScannerResult#addHotFixInstallInfo(com.lanritec.belvarex.updatemanager.scan.HotFixInstallInfo)
	 */
	public void addHotFixInstallInfo(final HotFixInstallInfo info) {
		hotfixes.put(info.getID(), info);
	}

	public String toString() {

		final StringBuilder oBuffer = new StringBuilder();
		oBuffer.append("Scanner Result, hotfixes = \n");
		// Lines come out in HashMap order, not in the order the hotfixes were added.
		for (final String key : hotfixes.keySet()) {
			oBuffer.append(hotfixes.get(key) + "\n");
		}
		return oBuffer.toString();
	}
    public Iterator<HotFixInstallInfo> iterator()
    {
        // Iterates the same map values, also in HashMap order.
        return hotfixes.values().iterator();
    }
}
