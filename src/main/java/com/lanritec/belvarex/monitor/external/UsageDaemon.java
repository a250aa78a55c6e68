/*
 * Declares the contract for a usage-tracking daemon that runs as a Runnable and also receives
 * published events as an EventSubscriber. Implementations keep agent snapshots, readable as one
 * list or grouped by agent name, and a master index that callers read and advance.
 */
package com.lanritec.belvarex.monitor.external;

import org.bushe.swing.event.EventSubscriber;
import com.lanritec.belvarex.monitor.external.pal.LUSnapShot;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.external.mgmt.IPRNode;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;

import java.util.List;
import java.util.Map;

public interface UsageDaemon extends Runnable, EventSubscriber {

    /**
     * Holds the value ModuleVersion.register returns for this keyword string, computed once when
     * the interface is initialized.
     */
    public static final String VERSION = ModuleVersion.register("$Id: UsageDaemon.java 75819 2013-12-11 10:25:41Z JamieQuinn $");

    /**
     * Tolerance for comparing double usage values; differences below it count as zero.
     */
    public static final double minimumPrecision = 0.000001;
    
	public void onEvent(Object event);

	public boolean isUsageTrackingEnabled();

	public int getMasterIndex();

	public List<LUSnapShot> getAgentSnapshots();

	/**
	 * Keys are agent names, and each maps to that agent's snapshots.
	 */
	public Map<String, List<LUSnapShot>> getSnapshotsByAgentName(); 

	/**
	 * Advances the index that getMasterIndex returns.
	 */
	public void incrementMasterIndex();

	/**
	 * Binds the daemon to its node before it runs.
	 */
	public void initialize(IPRNode aNode);

	public void interrupt();

	@Override
	public void run();

	public void processUsageData(IPRRequestor tr, Object pal, Object td, Object[] aRequestorInfo, Map argstable);

	public void Snapshot(String templateName);

	public void processSnapshotOnDemand(IPRRequestor tastepad, Object token, Object session, Object[] snapshotInfo, Map argstable);
}
