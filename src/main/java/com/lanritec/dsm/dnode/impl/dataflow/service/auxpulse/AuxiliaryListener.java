/*
 * Runs one task on a scheduled executor while this node holds the auxiliary role, using an atomic
 * flag so repeated start or stop notifications are ignored. onAuxiliaryStarted schedules the task
 * at once and then with a fixed delay taken from the task's own interval. Each run executes inside
 * a PRPC context and swallows failures so the schedule keeps going. onAuxiliaryStopped cancels the
 * schedule without interrupting a run in progress, then stops the task and clears the shared
 * unreachable metrics monitoring.
 */
package com.lanritec.dsm.dnode.impl.dataflow.service.auxpulse;

import com.lanritec.dsm.dnode.impl.dataflow.service.run.MetricsMonitoring;
import com.lanritec.dsm.dnode.impl.dataflow.service.servicepulse.UnreachableMetrics;
import com.lanritec.dsm.dnode.impl.prpc.service.ServiceHelper;
import com.lanritec.dsm.dnode.util.PrpcRunnable;
import com.lanritec.belvarex.priv.logging.SLF4JLog;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts and stops the persist metrics task when this node gains or loses the auxiliary role.
 */
public class AuxiliaryListener {

    private static final Logger log = LoggerFactory.getLogger(AuxiliaryListener.class);
    private final ScheduledExecutorService executor;
    private final PersistMetricsTask task;
    private final MetricsMonitoring metricsMonitoring;
    /**
     * True between a successful start and the next stop; read by every scheduled run as well as by
     * the two transitions.
     */
    private final AtomicBoolean isRunning;
    /**
     * Volatile because it is written by the thread that calls start and read by whichever thread
     * later calls stop.
     */
    private volatile ScheduledFuture<?> scheduledTask;

    @Inject
    AuxiliaryListener(@AuxiliaryTaskExecutor ScheduledExecutorService executor, PersistMetricsTask task,
                      @UnreachableMetrics MetricsMonitoring metricsMonitoring) {
        this.executor = executor;
        this.task = task;
        this.metricsMonitoring = metricsMonitoring;
        this.isRunning = new AtomicBoolean(false);
    }

    /**
     * Called when this node becomes the Auxiliary dataflow node
     */
    public void onAuxiliaryStarted() {
        // Only the first start after a stop gets through; a second start while running would
        // otherwise schedule a second copy of the task.
        if (!isRunning.compareAndSet(false, true)) {
            return;
        }
        log.info(SLF4JLog.FORCE_LOGGING_MARKER, "Starting task [{}] since this node became the auxiliary data flow node", task.getName());
        scheduledTask = executor.scheduleWithFixedDelay(() ->
                        ServiceHelper.executeInPrpcContext(new PrpcRunnable<Void>() {
                            @Override
                            public Void run(PublicAPI tools) {
                                // The schedule is cancelled on stop; a run already under way
                                // sees the flag cleared and does nothing.
                                if (isRunning.get()) {
                                    try {
                                        AuxiliaryListener.this.task.execute(tools);
                                    } catch (Throwable t) {
                                        // Catching Throwable matters here: an exception escaping a
                                        // scheduleWithFixedDelay run suppresses all later runs of
                                        // that schedule.
                                        log.error("Exception while running task [{}] will try again on next interval", AuxiliaryListener.this.task.getName(), t);
                                    }
                                }
                                return null;
                            }
                        })
                , 0, task.getInterval().toMillis(), TimeUnit.MILLISECONDS);
    }

    /**
     * Called when this node is no longer the auxiliary dataflow node
     */
    public void onAuxiliaryStopped() {
        if (isRunning.compareAndSet(true, false)) {
            log.info(SLF4JLog.FORCE_LOGGING_MARKER, "Stopping task [{}] since this node is no longer the auxiliary data flow node", task.getName());
            ScheduledFuture<?> current = scheduledTask;
            if (current != null) {
                // Passing false lets a run already inside the task finish rather than interrupting
                // it.
                current.cancel(false);
            }
        }
        // Runs even when the flag was already false, so task cleanup and the monitoring clear
        // happen on every stop call, including repeated ones.
        task.stop();
        metricsMonitoring.clear();
    }
}
