package com.lanritec.platform.executor.jobscheduler.internal;

import com.google.common.base.MoreObjects;
import com.google.common.base.Throwables;
import com.lanritec.belvarex.exec.external.util.TenantIdentifier;
import com.lanritec.belvarex.monitor.external.pal.LUStatisticFactory;
import com.lanritec.belvarex.monitor.external.pal.PALStatisticFinder;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ProcessingStatus;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.session.external.PRSessionProviderForModules;
import com.lanritec.belvarex.session.external.mgmt.EngineRunnable;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.platform.executor.PostExecutionHandler;
import com.lanritec.platform.executor.jobscheduler.internal.config.JobScheduleConfig;
import com.lanritec.platform.executor.jobscheduler.internal.execution.JSExecutionContext;
import com.lanritec.platform.executor.jobscheduler.operations.JobTraceOpertations;
import com.lanritec.platform.executor.jobscheduler.scheduler.Job;
import com.lanritec.platform.executor.jobscheduler.scheduler.JobExecutionException;

import java.util.Optional;

/**
 * <p>Runs the activity of a job scheduler in a prepared requestor thread. */
public class JobSchedulerProcessor extends AsyncProcessor implements Job {

    private static final String VERSION = "$Id$";
    private JobScheduleConfig config;
    private ActivityExecutor executor;
    private JobTraceOpertations jobTracingUtils;
    private final LUStatisticFactory luStatisticFactory;
    private final JobSchedulerAlertLogger alertLogger;
    private final PALStatisticFinder palStatisticFinder;
    private final Iterable<PostExecutionHandler<JSExecutionContext>> postExecutionHandlers;

    /**
     * Constructor for JobSchedulerProcessor.
     *
     * @param iConfig
     *      the job scheduler configuration.
     * @param iExecutor
     *      the {@link ActivityExecutor}, to be used for activity execution.
     * @param iSessionProvider
     *      the session provider.
     * @param schedulerDependencies
     *      the schedulerDependencies
     * @param iPostExecutionHandlers
     *      the post execution handler.
     */
    public JobSchedulerProcessor(JobScheduleConfig iConfig, ActivityExecutor iExecutor,
            PRSessionProviderForModules iSessionProvider, JobSchedulerDependencies schedulerDependencies,
            Iterable<PostExecutionHandler<JSExecutionContext>> iPostExecutionHandlers) {
        this(iConfig, iExecutor, iSessionProvider, schedulerDependencies.getJobOperationsUtils(),
                schedulerDependencies.getLUStatisticFactory(), schedulerDependencies.getPALStatFinder(),
                schedulerDependencies.getAlertLogger(), iPostExecutionHandlers);
    }

    /**
     * Constructor for JobSchedulerProcessor.
     *
     * @param iConfig
     *      the job scheduler configuration.
     * @param iExecutor
     *      the {@link ActivityExecutor}, to be used for activity execution.
     * @param iSessionProvider
     *      the session provider.
     * @param iJobTracingUtils
     *      utilities to manage the job tracing/.
     * @param iLUStatisticFactory
     *      the stats factory used to get pal object during activity execution.
     * @param iPalStatFinder
     *      the pal statistic finder for job scheduler
     * @param iAlertLogger
     *      the job scheduler alert logger service
     * @param iPostExecutionHandlers
     *      the post execution handler.
     */
    public JobSchedulerProcessor(JobScheduleConfig iConfig, ActivityExecutor iExecutor,
            PRSessionProviderForModules iSessionProvider, JobTraceOpertations iJobTracingUtils,
            LUStatisticFactory iLUStatisticFactory, PALStatisticFinder iPalStatFinder,
            JobSchedulerAlertLogger iAlertLogger, Iterable<PostExecutionHandler<JSExecutionContext>> iPostExecutionHandlers) {
        super(iSessionProvider);
        config = iConfig;
        executor = iExecutor;
        jobTracingUtils = iJobTracingUtils;
        luStatisticFactory =  iLUStatisticFactory;
        alertLogger = iAlertLogger;
        palStatisticFinder = iPalStatFinder;
        postExecutionHandlers = iPostExecutionHandlers;
    }

    @Override
    public String getId() {
        return config.getName();
    }

    @Override
    public void execute() {
        // The thread is put in the container before the try block so that the finally block can
        // always clear it and release the requestor.
        PRThread currentThread = prepareThread();
        ThreadContainer.put(currentThread);
        try {
            // In case job has been scheduled for tracing, and as soon as it starts if previously scheduled tracing does not exist,
            // then job will be allowed to execute. Otherwise, it'll wait.
            if (currentThread instanceof IPRThread && jobTracingUtils.shouldProceedJobRun(currentThread, getId(), getCurrentNodeId())) {
                EngineRunnable processor = prepareActivityProcessor((IPRThread) currentThread);
                // The same processor object is passed in two argument positions; the requestor is
                // locked for the whole activity run.
                getSessionProvider().doWithRequestorLocked(currentThread.getRequestor(), 0, -1L, processor, null, null, null, processor, true,
                        false, TenantIdentifier.oDefaultShared);
                // Runs after the locked call returns, so a failure recorded by a step becomes an
                // exception even when the activity itself threw nothing.
                identifyUserMarkedFailure(currentThread);
            }
        } catch (JobExecutionException e) {
            // An exception that is already a job failure is logged and rethrown as is, so it is
            // not wrapped a second time.
            logExecutionFailureAlert(e, currentThread);
            throw e;
        } catch (Exception e) {
            logExecutionFailureAlert(e, currentThread);
            // Any other exception is logged once and wrapped, keeping the original as the cause.
            throw new JobExecutionException(String.format("[%s] Activity execution failed with [%s]", config, e.getMessage()), e);
        } finally {
            // Tracing is reset on every exit so that a scheduled trace does not stay set for later
            // runs; the order ends with the thread container being cleared last.
            jobTracingUtils.resetTracingForJob(getId(), getCurrentNodeId());
            cleanupRequestor(currentThread);
            ThreadContainer.clear();
        }
    }

    /**
     * This method isolated the activity processor creation to sub-classes can create job type specific processors.
     *
     * @param iPrThread
     *      the requestor thread in which the activity executes.
     */
    protected EngineRunnable prepareActivityProcessor(IPRThread iPrThread) {
        return new ActivityProcessor(config, executor, getSessionProvider(),
                new JobSchedulerPALService(iPrThread, config, luStatisticFactory, palStatisticFinder), iPrThread, postExecutionHandlers);
    }

    /**
     * Identifies if the job execution was marked failed by any of the activity step. This is to enable recorded exception to be
     * thrown to the executor scheduler framework.
     *
     * @param iCurrentThread
     *      The requestor thread in which the job execution happened.
     */
    private void identifyUserMarkedFailure(PRThread iCurrentThread) {
        ProcessingStatus status = iCurrentThread.getStepStatus();
        // 30 is the severity of a failed step
        if (status != null && status.getWorstSeverity() == 30) {
            String exceptionMessage = getFailMessage(status);
            throw new JobExecutionException(exceptionMessage, status.getThrowable());
        }
    }

    /**
     * Gives a formatted exception message for different usage.
     *
     * @param iStatus
     *      The status of the requestor thread after activity execution.
     * @return
     *      The formatted message about the job/activity execution has been marked as failed by one of the activity steps.
     */
    private String getFailMessage(ProcessingStatus iStatus) {
        Optional<Throwable> exception = Optional.ofNullable(iStatus.getThrowable());
        // The root cause is reported only when it differs from the top exception, so the same
        // message is not printed twice.
        Optional<Throwable> rootCause = exception.map(Throwables::getRootCause).filter(rc -> !exception.get().equals(rc));
        // With no throwable the exception message shows "-" and the root cause part is left out.
        return String.format("Job Scheduler [%s] activity [%s] execution marked as failed with message [%s]. Exception message [%s].%s",
                config.getName(), config.getActivityName(), iStatus.getWorstMessage(), exception.map(Throwable::getMessage).orElse("-"),
                rootCause.map(Throwable::getMessage).map(m -> String.format(" Root cause message [%s].", m)).orElse(""));
    }

    /**
     * To log the job run failure alert.
     *
     * @param e
     *      exception occurred during the job execution.
     * @param iCurrentThread
     *      the current requestor thread that was used for running the job.
     */
    private void logExecutionFailureAlert(Exception e, PRThread iCurrentThread) {

        alertLogger.logJobExecutionFailureAlert(config, e, iCurrentThread);
    }


    /**
     * To get the current node id.
     *
     * @return
     *      the current node id.
     */
    private String getCurrentNodeId() {

        return getSessionProvider().getNodeContainer().getNodeUniqueID();
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("config", config).toString();
    }

}
