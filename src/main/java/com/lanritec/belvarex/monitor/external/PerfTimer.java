/*
 * Extends IPerfTimer with delta support: updateDelta takes another PerfTimer, and getDeltaTime
 * returns the delta as a CpuTimer.
 */
package com.lanritec.belvarex.monitor.external;

import com.lanritec.belvarex.exec.external.timers.CpuTimer;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.util.IPerfTimer;

public interface PerfTimer extends IPerfTimer {

	public static final String VERSION = ModuleVersion.register("$Id: PerfTimer.java 28680 2012-06-04 11:39:03Z ChrisLane $");

	public void updateDelta(PerfTimer perfTimer);

	public CpuTimer getDeltaTime();

}
