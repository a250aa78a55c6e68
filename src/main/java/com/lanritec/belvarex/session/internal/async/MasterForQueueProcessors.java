/*
 * Drives a fixed list of queue-processor recurrent tasks from a timer task; each call to
 * run(IPRThread) hands the given thread to every task in list order. The short constructor builds
 * the default three tasks around one shared QPMetricsManager instance, so all three work against
 * the same metrics manager. It also takes the system settings and session from PREngineProvider.
 * The longer constructor accepts any task list, which lets callers supply their own tasks and
 * collaborators.
 */
package com.lanritec.belvarex.session.internal.async;

import com.google.common.collect.ImmutableList;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.basic.SystemSettings;
import com.lanritec.belvarex.monitor.internal.observability.PlatformEvents;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.external.PRSessionProvider;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.internal.async.agent.PRTimer;
import com.lanritec.belvarex.session.internal.async.backgroundprocessing.AbstractQueueProcessorTimerTask;
import com.lanritec.belvarex.session.internal.async.backgroundprocessing.QPExecutionMetricsExporterTask;
import com.lanritec.belvarex.session.internal.async.backgroundprocessing.QPGeneralMetricsExporterTask;
import com.lanritec.belvarex.session.internal.async.backgroundprocessing.QPGeneralMetricsUpdaterTask;
import com.lanritec.belvarex.session.internal.async.backgroundprocessing.RecurrentTask;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorManager;
import com.lanritec.platform.executor.queueprocessor.internal.metrics.QPMetricsManager;
import com.lanritec.platform.modules.PRModulesProvider;

import java.util.List;
import java.util.Objects;

public class MasterForQueueProcessors extends AbstractQueueProcessorTimerTask {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * Set once at construction and never null; with the short constructor it is an immutable Guava
     * list, so the set of tasks cannot change between runs.
     */
    private final List<RecurrentTask<IPRThread>> recurrentTasks;


    MasterForQueueProcessors(PRTimer timer, String timerID) {
        this(timer, timerID, PREngineProvider.getExec().getSystemSettings(), PREngineProvider.getSession(),
                getDefaultRecurrentTasks(new QPMetricsManager(PRModulesProvider.get().getMetrics(),PREngineProvider.getExecProviderForModules()),
                        PRModulesProvider.get().getPegaExecutor().getQueueProcessorManager(),
                        PREngineProvider.getExec().getSystemSettings(),
                        PlatformEvents.INSTANCE));

    }

    private static List<RecurrentTask<IPRThread>> getDefaultRecurrentTasks(QPMetricsManager qpMetricsManager,
                                                                           QueueProcessorManager queueProcessorManager,
                                                                           SystemSettings systemSettings, PlatformEvents platformEvents) {
        // List order is the order in which tasks are touched on each run: execution metrics
        // exporter, then general metrics updater, then general metrics exporter.
        return ImmutableList.of(new QPExecutionMetricsExporterTask(qpMetricsManager, systemSettings, platformEvents),
                new QPGeneralMetricsUpdaterTask(qpMetricsManager, queueProcessorManager, systemSettings),
                new QPGeneralMetricsExporterTask(qpMetricsManager, platformEvents, systemSettings));
    }

    MasterForQueueProcessors(PRTimer timer, String timerID, SystemSettings systemSettings, PRSessionProvider sessionProvider, List<RecurrentTask<IPRThread>> recurrentTasks) {
        super(timer, timerID, systemSettings, sessionProvider);
        // A null list fails construction with NullPointerException instead of failing later at the
        // first run.
        this.recurrentTasks = Objects.requireNonNull(recurrentTasks);
    }


    @Override
    public void run(IPRThread thread) {
        runRecurrentTasks(thread);
    }

    private void runRecurrentTasks(IPRThread thread){
        // Tasks are touched one after another on the calling thread; an exception from one task
        // propagates out, and the tasks after it are not touched in that pass.
        recurrentTasks.forEach(task -> task.touch(thread));
    }
}
