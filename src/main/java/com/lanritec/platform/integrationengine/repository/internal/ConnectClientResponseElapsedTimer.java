/*
 * Drives the per-thread ConnectClientResponseElapsed PAL duration stat through the start/stop
 * contract of AbstractExternalTimer. Both start and stop look the stat up afresh from the current
 * thread's PAL. A flag records whether a start actually reached a stat, so a stop with no matching
 * start only writes a debug message.
 */
package com.lanritec.platform.integrationengine.repository.internal;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.monitor.external.pal.IPAL;
import com.lanritec.belvarex.monitor.external.pal.PALDuration;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.platform.physicaldatalayer.internal.cloud.AbstractExternalTimer;

/**
 * Utility to encapsulate the ConnectClientResponseElapsed PAL stat
 *
 */
public class ConnectClientResponseElapsedTimer extends AbstractExternalTimer {

    private final static String VERSION = ModuleVersion.register("$Id:$");
    /**
     * Log output goes under the RepositoryManagerImpl category, not under this class.
     */
    private static final LogHelper oLog = new LogHelper(RepositoryManagerImpl.class);
    /**
     * Set per instance, only when startTimer found a stat, and cleared only when stopTimer finds
     * one again.
     */
    private boolean timingStarted = false;

    @Override
    public void startTimer() {
        PALDuration timer = getConnectClientResponseElapsedStat();
        if (timer != null) {
            timer.startRecursiveTiming();
            timingStarted = true;
        }
    }

    @Override
    public void stopTimer() {
        // If the thread has no PAL context at stop time, the flag stays true, so a later stop can
        // still end the timing.
        if (timingStarted) {
            PALDuration timer = getConnectClientResponseElapsedStat();
            if (timer != null) {
                timer.stopTiming();
                timingStarted = false;
            }
        } else {
            oLog.debug("Trying to stop oConnectClientResponseElapsed which is not running");
        }
    }

    private PALDuration getConnectClientResponseElapsedStat() {
        PRThread thread = ThreadContainer.get();
        // Without a current engine thread there is no PAL to time against; both callers treat null
        // as "skip timing".
        if (thread == null) {
            oLog.warn("Could not get thread reference to perform PAL timing on ConnectClientResponseElapsed");
            return null;
        }

        return (PALDuration)((IPAL)thread.getPAL()).getStatVal(PREngineProvider.getMon().getPALStatFinder().getConnectClientResponseElapsed());
    }
}
