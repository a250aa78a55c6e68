/*
 * Runs a timer-driven job that, on each firing, borrows a batch requestor from the session
 * provider, binds its standard thread to the current context, passes that thread to the subclass's
 * run(IPRThread), then releases the resources and schedules the next firing. The nested
 * TaskExecutionContext owns the requestor, thread and executable for one firing and returns them
 * in close, so subclasses never manage them. The delay is reread from a dynamic setting on every
 * reschedule, so a changed value applies from the next run.
 */
package com.lanritec.belvarex.session.internal.async.backgroundprocessing;

import com.lanritec.belvarex.exec.external.basic.SystemSettings;
import com.lanritec.belvarex.monitor.external.pal.IPAL;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRRequestor;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.session.external.PRSessionProvider;
import com.lanritec.belvarex.session.external.authorization.RequestDescriptor;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.internal.async.MasterForQueueProcessors;
import com.lanritec.belvarex.session.internal.async.agent.PRTimer;
import com.lanritec.belvarex.session.internal.async.agent.PRTimerTask;

import java.util.Date;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

public abstract class AbstractQueueProcessorTimerTask extends PRTimerTask {
    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final LogHelper LOGGER = new LogHelper(MasterForQueueProcessors.class);
    public static final String TASK_ID = "MasterForQueueProcessors";

    private static final long DEFAULT_INTERVAL_SEC = 30;
    private static final String OWNING_RULESET = "Pega-Engine";
    private static final String INTERVAL_SETTING_KEY = "queueprocessors/monitor/interval";

    private final SystemSettings systemSettings;
    private final PRSessionProvider sessionProvider;

    protected AbstractQueueProcessorTimerTask(PRTimer timer, String nodeId,
                                              SystemSettings systemSettings,
                                              PRSessionProvider sessionProvider) {
        super(timer);
        // The task id, built from the fixed task id and the node id, is set only outside the web
        // tier.
        setUpTaskId(nodeId);
        this.systemSettings = Objects.requireNonNull(systemSettings);
        this.sessionProvider = Objects.requireNonNull(sessionProvider);
    }

    private void setUpTaskId(String nodeId) {
        if (!PRSessionProvider.bWebTier)
            setId(true, TASK_ID, "0", 0, nodeId);
    }

    @Override
    public final void run() {
        LOGGER.debug("Master for QueueProcessors started current run %s", new Date());
        // Closing the context pops the executable and returns the requestor even when run(thread)
        // throws.
        try (TaskExecutionContext context = new TaskExecutionContext(sessionProvider)) {
            run(context.getThread());
        } finally {
            // This sits in finally so that a failing run still books the next one; the context is
            // already closed by then, because try-with-resources closes its resource before
            // finally runs.
            rescheduleNextRun();
        }
    }

    public abstract void run(IPRThread thread);

    private void rescheduleNextRun() {
        long delay = getInterval();

        schedule(delay);
        LOGGER.debug("MasterForQueueProcessors rescheduled to run in %d milliseconds.", delay);
    }

    private long getInterval() {
        // The setting is in seconds and has no lower bound here: "45" gives 45000 ms, while an
        // absent or non-numeric value falls back to 30 s, which is 30000 ms.
        return TimeUnit.SECONDS.toMillis(SettingsUtils.getInterval(systemSettings, OWNING_RULESET, INTERVAL_SETTING_KEY, DEFAULT_INTERVAL_SEC));
    }

    /**
     * The constructor must build in this order, because the thread is taken from the requestor and
     * the executable from the thread.
     */
    private static class TaskExecutionContext implements AutoCloseable {

        private final PRSessionProvider sessionProvider;
        private final IPRRequestor requestor;
        private final IPRThread thread;
        private final IExecutable executable;

        TaskExecutionContext(PRSessionProvider sessionProvider) {
            this.sessionProvider = sessionProvider;
            this.requestor = prepareRequestor();
            this.thread = prepareThread();
            this.executable = prepareExecutable(sessionProvider, this.thread);
        }

        private IPRRequestor prepareRequestor(){
            IPRRequestor prRequestor = (IPRRequestor) sessionProvider.borrowRequestor(new RequestDescriptor(PRRequestor.RequestorType.BATCH));
            // The borrowed requestor gets the largest possible delete timeout and no public
            // termination, and the two labels mark it in diagnostics.
            prRequestor.setDeleteTimeout(Integer.MAX_VALUE);
            prRequestor.setClientIPAddress("(Master For QueueProcessors)");
            prRequestor.setLastInputForDiagnostic("(Master For QueueProcessors)");
            prRequestor.setPublicTermination(false);
            return prRequestor;
        }

        private IPRThread prepareThread() {
            // The thread is renamed only on the web tier, the opposite of setUpTaskId, which acts
            // only off it.
            if(PRSessionProvider.bWebTier)
                Thread.currentThread().setName("BelvaRex-MasterQueueProcessors");
            requestor.updateLastAccess();
            ((IPAL) requestor.getPAL()).newInteraction();
            IPRThread thread = (IPRThread) requestor.getThread("STANDARD");
            ThreadContainer.put(thread);
            return thread;
        }

        private static IExecutable prepareExecutable(PRSessionProvider sessionProvider, IPRThread thread) {
            return sessionProvider.getExecutableInstance(thread);
        }

        public IPRThread getThread() {
            return thread;
        }

        @Override
        public void close() {
            executable.pop();
            sessionProvider.returnRequestor(requestor);
        }
    }
}
