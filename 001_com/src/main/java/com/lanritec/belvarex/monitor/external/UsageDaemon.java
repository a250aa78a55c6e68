/*
 * Declares the contract for a usage-tracking worker that runs as a Runnable and also receives
 * events as an EventSubscriber. Implementations keep agent snapshots, readable as one flat list or
 * grouped by agent name, and a master index that callers read and advance. They also expose entry
 * points that process usage data or take snapshots for an IPRRequestor.
 */
package com.lanritec.belvarex.monitor.external;

import com.lanritec.bushe.event.EventSubscriber;
import com.lanritec.belvarex.monitor.external.pal.LUSnapShot;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.external.mgmt.IPRNode;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;

import java.util.List;
import java.util.Map;

public abstract interface UsageDaemon extends Runnable, EventSubscriber
{
	public static final String VERSION = ModuleVersion.register("$Id: UsageDaemon.java 75819 2013-12-11 10:25:41Z JaneDoe $");
	public static final double minimumPrecision = 1.0E-006D;

	public abstract void onEvent(Object paramObject);

	public abstract boolean isUsageTrackingEnabled();

	public abstract int getMasterIndex();

	public abstract List<LUSnapShot> getAgentSnapshots();

	/**
	 * Groups the same kind of snapshots that getAgentSnapshots returns as one flat list, keyed by
	 * agent name.
	 */
	public abstract Map<String, List<LUSnapShot>> getSnapshotsByAgentName();

	public abstract void incrementMasterIndex();

	public abstract void initialize(IPRNode paramIPRNode);

	public abstract void interrupt();

	/**
	 * Redeclares Runnable.run, so this is the body that runs when the daemon is handed to a
	 * Thread.
	 */
	public abstract void run();

	public abstract void processUsageData(IPRRequestor paramIPRRequestor, Object paramObject1, Object paramObject2, Object[] paramArrayOfObject, Map paramMap);

	public abstract void Snapshot(String paramString);

	public abstract void processSnapshotOnDemand(IPRRequestor paramIPRRequestor, Object paramObject1, Object paramObject2, Object[] paramArrayOfObject, Map paramMap);
}
