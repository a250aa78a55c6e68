/*
 * Builds one shared holder of change-tracking settings on first use, reading them from the engine
 * settings and monitor: whether tracking timers and counters are on, and the statistic finder.
 * getInstance creates it under a class lock; setInstance swaps in another holder for tests.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams;

import com.google.common.annotations.VisibleForTesting;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.timers.CpuTimer;
import com.lanritec.belvarex.monitor.external.pal.PALStatisticFinder;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

public class StreamChangeTrackerUtils
{
  private static final long serialVersionUID = 3185342244267413092L;

  private static final String VERSION = ModuleVersion.register("$Id:$");
  private static final LogHelper oLog = new LogHelper(StreamChangeTrackerUtils.class);

  // Determines whether we will actually perform a tracking
  private static boolean gEnableChangeTrackingTimers;
  private static boolean gEnableChangeTrackingCounters;
  private static PALStatisticFinder psf;
  private static StreamChangeTrackerUtils mTrackerUtils;
  
  private StreamChangeTrackerUtils(){
    // Timers need both the setting (default true) and a CPU timer level of FULL; either being
    // false turns them off.
    gEnableChangeTrackingTimers = PREngineProvider.getExec().getSettings().getAsBoolean("clipboard/enabletrackingtimers", true) && CpuTimer.oTimerLevel == CpuTimer.CpuTimerLevel.FULL;
    gEnableChangeTrackingCounters = PREngineProvider.getExec().getSettings().getAsBoolean("clipboard/enabletrackingcounters", true);
    psf = PREngineProvider.getMon().getPALStatFinder();

  }
  
  public static StreamChangeTrackerUtils getInstance(){
    if (mTrackerUtils == null) {
      synchronized (StreamChangeTrackerUtils.class) {
        // The second null check stops two threads that both saw null from each constructing an
        // instance.
        if(mTrackerUtils == null)
          mTrackerUtils = new StreamChangeTrackerUtils();
      }
    }
    return mTrackerUtils;
  }

  @VisibleForTesting
  static void setInstance(StreamChangeTrackerUtils trackerUtils) {
    // The getters read static fields, so flags keep whatever the last constructed instance wrote.
    mTrackerUtils = trackerUtils;
  }
  
  public boolean shouldEnableChangeTrackingTimers(){
    return gEnableChangeTrackingTimers;
  }
  
  public boolean shouldEnableChangeTrackingCounters(){
    return gEnableChangeTrackingCounters;
  }

  public PALStatisticFinder getPalStatFinder() {
    return psf;
  }
  
}
