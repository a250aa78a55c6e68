/*
 * Each run borrows a BATCH requestor, places its STANDARD thread in ThreadContainer and pushes an
 * executable. It then asks the job scheduler operation service to monitor the schedulers. finally
 * undoes these steps in reverse order: it pops the executable, returns the requestor and restores
 * the previous thread context. Only after that does it reschedule the task, with the interval read
 * again, so errors never stop the cycle.
 */
package com.lanritec.belvarex.session.internal.async;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.monitor.external.pal.IPAL;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRRequestor;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.session.external.PRSessionProvider;
import com.lanritec.belvarex.session.external.authorization.RequestDescriptor;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.internal.async.agent.PRTimer;
import com.lanritec.belvarex.session.internal.async.agent.PRTimerTask;
import com.lanritec.platform.executor.jobscheduler.JobSchedulerMonitoringException;
import com.lanritec.platform.modules.PRModulesProvider;

import java.util.concurrent.TimeUnit;

/**
 * Master task that keeps the job schedulers of this node in the state their rules and overrides
 * ask for: each run has the job scheduler operation service check every resolved job and enable
 * or disable its scheduler, with a borrowed batch requestor, and then schedules the next run
 * jobscheduler/monitor/interval seconds later (Pega-Engine dynamic setting, 60 by default).
 */
public class MasterForJobScheduler
        extends PRTimerTask
{
    private static final String VERSION = ModuleVersion.register("$Id:$");

    private static final LogHelper oLog = new LogHelper(MasterForJobScheduler.class);

    public static final String TASK_ID = "MasterForJobScheduler";

    private static final String OWNING_RULESET = "Pega-Engine";
    private static final String INTERVAL_SETTING_KEY = "jobscheduler/monitor/interval";
    private static final long DEFAULT_INTERVAL_SEC = 60;

    MasterForJobScheduler(PRTimer aTimer, String aNodeId)
    {
        super(aTimer);
        if (!PRSessionProvider.bWebTier) {
            setId(true, TASK_ID, "0", 0L, aNodeId);
        }
    }

    @Override
    public void run()
    {
        PRThread oldThread = ThreadContainer.get();
        PRSessionProvider session = PREngineProvider.getSession();
        IPRRequestor requestor = null;
        IExecutable executable = null;
        try
        {
            if (PRSessionProvider.bWebTier) {
                // On the web tier the worker thread is renamed so that thread dumps show what it
                // is running.
                Thread.currentThread().setName("BelvaRex-MasterJobScheduler");
            }
            requestor = (IPRRequestor) session.borrowRequestor(new RequestDescriptor(PRRequestor.RequestorType.BATCH));
            requestor.setClientIPAddress("(Master For Job Scheduler)");
            requestor.setLastInputForDiagnostic("(Master For Job Scheduler)");
            // Marks the borrowed requestor as not publicly terminable and refreshes its last
            // access time, since it is held for the length of the run.
            requestor.setPublicTermination(false);
            requestor.updateLastAccess();
            ((IPAL) requestor.getPAL()).newInteraction();
            IPRThread thread = (IPRThread) requestor.getOrCreateThread("STANDARD");
            ThreadContainer.put(thread);
            // The executable is kept so finally can pop it; a failure before this point leaves it
            // null and skips the pop.
            executable = session.getExecutableInstance(thread);

            PRModulesProvider.get().getPegaExecutor().getJobSchedulerManager().getJobSchedulerOperationService().monitorJobSchedulers();
        }
        catch (JobSchedulerMonitoringException e)
        {
            // A monitoring failure can carry several errors, and each one is logged separately.
            for (Exception error : e.getErrorList()) {
                oLog.error("Job scheduler monitoring failed", error);
            }
        }
        catch (Throwable thr)
        {
            oLog.error("Encountered unhandled exception while monitoring the job schedulers", thr);
        }
        finally
        {
            if (executable != null) {
                executable.pop();
            }
            if (requestor != null) {
                session.returnRequestor(requestor);
            }
            if (oldThread == null) {
                ThreadContainer.clear();
            } else {
                ThreadContainer.put(oldThread);
            }
            // The interval is read again on every run, so "90" gives 90000 ms, while a missing or
            // non-numeric value gives 60000 ms.
            long delay = TimeUnit.SECONDS.toMillis(getIntervalSeconds());
            schedule(delay);
            oLog.debug("MasterForJobScheduler rescheduled to run in %d milliseconds.", delay);
        }
    }

    private long getIntervalSeconds()
    {
        String value = PREngineProvider.getExec().getSystemSettings().getDynamic(OWNING_RULESET, INTERVAL_SETTING_KEY);
        if (value != null) {
            try {
                // The value is trimmed before parsing, so " 90 " is accepted as 90.
                return Long.parseLong(value.trim());
            } catch (NumberFormatException e) {
                oLog.warn("Invalid " + INTERVAL_SETTING_KEY + " value \"" + value + "\", using " + DEFAULT_INTERVAL_SEC + " seconds");
            }
        }
        return DEFAULT_INTERVAL_SEC;
    }
}
