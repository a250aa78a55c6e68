/*
 * Holds the job scheduler's collaborators, all received once through Guice constructor injection,
 * and hands each back through the JobSchedulerDependencies getters. Nothing is created or looked
 * up here, so every getter returns the very reference the injector supplied. No argument is
 * checked for null; modeConfig carries a @Nonnull annotation, but the constructor does not test
 * it.
 */
package com.lanritec.platform.executor.jobscheduler.internal;

import com.google.inject.Inject;
import com.lanritec.belvarex.monitor.external.pal.LUStatisticFactory;
import com.lanritec.belvarex.monitor.external.pal.PALStatisticFinder;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.executor.internal.config.ModeConfig;
import com.lanritec.platform.executor.jobscheduler.JobSchedulerAlertService;
import com.lanritec.platform.executor.jobscheduler.operations.JobTraceOpertations;
import com.lanritec.platform.executor.jobscheduler.pattern.RecurrencePatternFactory;
import com.lanritec.platform.executor.jobscheduler.runtime.JobRuntimeDetailsProvider;
import com.lanritec.platform.executor.jobscheduler.scheduler.SchedulerService;

import javax.annotation.Nonnull;

public class JobSchedulerDependenciesImpl implements JobSchedulerDependencies {

    /**
     * Registered with ModuleVersion when the class is loaded; this class never reads the field.
     */
    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final SchedulerService scheduler;
    private final RecurrencePatternFactory factory;
    private final JobTraceOpertations jobOperationsUtils;
    private final JobSchedulerOverrideInstanceService overrideInstanceService;
    /**
     * This is the only field not declared final, though it is assigned only in the constructor.
     */
    private JobSchedulerAlertLogger alertLogger;
    private final JobRuntimeDetailsProvider runtimeDetailsprovider;
    private final RegisteredJobs registeredJobs;
    private final LUStatisticFactory luStatisticFactory;
    private final PALStatisticFinder palStatisticFinder;
    /**
     * The annotation lets static analysis treat getModeConfig() as never returning null; it checks
     * nothing at run time.
     */
    @Nonnull
    private final ModeConfig modeConfig;
    private final JobSchedulerAlertService alertService;

    /**
     * Each of the eleven arguments is stored as given, with no validation or defaulting.
     */
    @Inject
    public JobSchedulerDependenciesImpl(SchedulerService scheduler,
                                        RecurrencePatternFactory factory,
                                        JobTraceOpertations jobOperationsUtils, JobSchedulerOverrideInstanceService overrideInstanceService, JobSchedulerAlertLogger alertLogger, JobRuntimeDetailsProvider runtimeDetailsprovider, RegisteredJobs registeredJobs, LUStatisticFactory luStatisticFactory, PALStatisticFinder palStatisticFinder, @Nonnull ModeConfig modeConfig, JobSchedulerAlertService alertService) {
        this.scheduler = scheduler;
        this.factory = factory;
        this.jobOperationsUtils = jobOperationsUtils;
        this.overrideInstanceService = overrideInstanceService;
        this.alertLogger = alertLogger;
        this.runtimeDetailsprovider = runtimeDetailsprovider;
        this.registeredJobs = registeredJobs;
        this.luStatisticFactory = luStatisticFactory;
        this.palStatisticFinder = palStatisticFinder;
        this.modeConfig = modeConfig;
        this.alertService = alertService;
    }

    /**
     * Returns the injected SchedulerService, so callers asking for the job scheduler receive the
     * scheduler service itself.
     */
    @Override
    public SchedulerService getJobScheduler() {
        return this.scheduler;
    }

    @Override
    public RecurrencePatternFactory getRecurrencePatternFactory() {
        return this.factory;
    }

    @Override
    public JobTraceOpertations getJobOperationsUtils() {
        return jobOperationsUtils;
    }

    @Override
    public JobSchedulerOverrideInstanceService getJobSchedulerOverrideInstanceService() {
        return overrideInstanceService;
    }

    @Override
    public JobSchedulerAlertLogger getAlertLogger() {
        return alertLogger;
    }

    @Override
    public JobRuntimeDetailsProvider getRuntimeDetailsprovider() {
        return this.runtimeDetailsprovider;
    }

    /**
     * The name keeps the lower-case spelling declared by the interface.
     */
    @Override
    public RegisteredJobs getregisteredJobs() {
        return registeredJobs;
    }

    @Override
    public LUStatisticFactory getLUStatisticFactory() {
        return this.luStatisticFactory;
    }

    @Override
    public PALStatisticFinder getPALStatFinder() {
        return this.palStatisticFinder;
    }

    /**
     * Returns modeConfig as stored; the non-null contract holds only if the injector supplied a
     * non-null value.
     */
    @Override
    public ModeConfig getModeConfig() {
        return modeConfig;
    }

    /**
     * Returns the alert service, a collaborator separate from the alert logger that
     * getAlertLogger() returns.
     */
    @Override
    public JobSchedulerAlertService getAlertService() {
        return this.alertService;
    }
}
