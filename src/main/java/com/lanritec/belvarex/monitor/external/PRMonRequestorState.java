/*
 * Extends the session requestor state with monitoring data. This covers a PAL collection flag and
 * statistic snapshots, a per-requestor profiling flag, usage snapshots, extra license data, an
 * HTTP logger, and PAL accumulation from background and thread sources.
 */
package com.lanritec.belvarex.monitor.external;

import com.lanritec.belvarex.monitor.external.pal.IPAL;
import com.lanritec.belvarex.monitor.external.pal.LUStatistic;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.pal.PAL;
import com.lanritec.belvarex.session.external.mgmt.PRRequestorState;

import java.util.HashMap;

public interface PRMonRequestorState extends PRRequestorState {

	public static final String VERSION = ModuleVersion.register("$Id: PRMonRequestorState.java 155472 2015-09-28 08:53:34Z CaseyMoore $");

	public void setPALCollectionStatus(boolean calcStats);

	public boolean arePALStatsCollected();

	public void setPalSnap(LUStatistic palSnap);

	public void setConnectPalSnap(LUStatistic cPalSnap);

	public LUStatistic getPalSnap();

	public LUStatistic getmConnectPALSnap();

	/**
	 * Returns a raw HashMap, so entry types are unchecked and callers must cast.
	 */
	public HashMap getDiffStatistics(boolean bProfile);

	public boolean getProfileThisRequestor();

	public void setProfileThisRequestor(boolean b);

	public boolean isUsageSnapshotRequired();

	public void takeUsageSnapshot(String title);

	public void takeUsageSnapshot(String snapName, String providedName);

	public PAL getPAL();

	public PAL getBackgroundPAL();

	public String getExtraLicenseData();

	public void setExtraLicenseData(String aExtraLicenseData);

	public IHTTPLogger getHTTPLogger();

	public void accumulateBackgroundPal(IPAL pal);

	public void accumulateThreadPAL();

	public IPAL configureRequestorPAL();

	public LUStatistic getLUStatistic();

	public void setLUStatistic(LUStatistic aLUStatistic);

	/**
	 * Declared without public, but interface methods are implicitly public, so it is as visible as
	 * the others.
	 */
	boolean isUsageTrackingEnabled();

}
