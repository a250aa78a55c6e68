package com.lanritec.platform.executor.jobscheduler.internal;

import com.lanritec.belvarex.monitor.external.PRMonRequestorState;
import com.lanritec.belvarex.monitor.external.pal.IPAL;
import com.lanritec.belvarex.monitor.external.pal.LUStatistic;
import com.lanritec.belvarex.monitor.external.pal.LUStatisticFactory;
import com.lanritec.belvarex.monitor.external.pal.PALDuration;
import com.lanritec.belvarex.monitor.external.pal.PALStatisticFinder;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.platform.executor.jobscheduler.internal.config.JobScheduleConfig;

import java.util.Map;

/**
 * Provides Job Scheduler specific PAL data logging utility services
 *
 */
public class JobSchedulerPALService {
    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final String JOBSCHEDULER = "JOBSCHEDULER";
    private final IPRThread thread;
    private final PRMonRequestorState monRequestorState;
    private final JobScheduleConfig config;
    private final LUStatisticFactory luStatisticFactory;
    private final PALStatisticFinder palStatisticFinder;

    public JobSchedulerPALService(IPRThread thread, JobScheduleConfig config, LUStatisticFactory luStatisticFactory,
            PALStatisticFinder palStatisticFinder) {
        this.thread = thread;
        // The requestor's monitoring state is read once here, so the thread must already have a
        // requestor when the service is built.
        this.monRequestorState = this.thread.getRequestor().getMonRequestorState();
        this.config = config;
        this.luStatisticFactory = luStatisticFactory;
        this.palStatisticFinder = palStatisticFinder;
    }

    /**
     * Starts PAL timer and initializes the LuStats for this thread.
     */
    public void startPAL() {
        // Any snapshot left from an earlier run on this requestor is handed back to the factory
        // before a new one is taken.
        clearRequestorStatistics();
        //Starts a new operation in the pal service
        getPalService().newInteraction();
        //Starts the PAL duration timer
        getPALDuration().startTiming();
        //Sets a new LuStatistic for thisThread before the activity execution
        monRequestorState.setPalSnap(getPalService().getLUStatistic());
    }

    /**
     * Clears the associated requestor pal stats
     */
    private void clearRequestorStatistics() {
        // Null when no run has started yet on this requestor, in which case there is nothing to
        // release.
        LUStatistic luStat = monRequestorState.getPalSnap();
        if (luStat != null) {
            luStatisticFactory.release(luStat);
        }
    }

    /**
     * Stops timer and gets the LU Statistic values of the thread.
     *
     * @return the stat values of the pal
     */
    public Map<String, Number> stopPAL() {
        //stops the PAL duration timer
        getPALDuration().stopTiming();
        //Saves the requestor palstats to PAL
        saveRequestorPals();
        //return pal stat values
        return monRequestorState.getLUStatistic().getStatValues();
    }

    /**
     * Takes a usage snapshot labelled with the job's name, activity, class and access group.
     */
    protected void saveRequestorPals() {
        // The label joins the fixed prefix, job name, activity, class and access group with
        // colons, for example "JOBSCHEDULER:MyJob:MyActivity:MyClass:MyGroup".
        String procLabel = StringUtils.concat( 0, JOBSCHEDULER, ":", this.config.getName(), ":", config.getActivityName(), ":", config.getAssociatedClass(), ":", config.getAccessGroup());
        monRequestorState.takeUsageSnapshot(JOBSCHEDULER, procLabel);
    }

    /**
     * Gets the IPAL service associated with the thread
     *
     * @return the PAL service of the thread
     */
    private IPAL getPalService() {
        return (IPAL) thread.getPAL();
    }

    /**
     * @return the total request time duration statistic of the PAL service
     */
    protected PALDuration getPALDuration() {
        // The cast assumes the total request time statistic is held as a duration; startPAL and
        // stopPAL both time through this object.
        return (PALDuration) getPalService().getStatVal(palStatisticFinder.getTotalRequestTime());
    }
}
