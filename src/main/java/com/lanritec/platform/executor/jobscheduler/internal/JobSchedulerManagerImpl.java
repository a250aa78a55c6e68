/*
 * Holds the five job-scheduler collaborators the injector passes to its constructor and exposes
 * each through a getter, so callers reach the life-cycle manager, pulse listener, operation
 * service, information provider and alert service from one object. No getter creates or replaces
 * anything; each returns the reference given at construction.
 */
package com.lanritec.platform.executor.jobscheduler.internal;

import com.lanritec.platform.executor.JobScheduling;
import com.lanritec.platform.executor.PulseListener;
import com.lanritec.platform.executor.jobscheduler.JobInformationProvider;
import com.lanritec.platform.executor.jobscheduler.JobSchedulerAlertService;
import com.lanritec.platform.executor.jobscheduler.JobSchedulerLifeCycleManager;
import com.lanritec.platform.executor.jobscheduler.JobSchedulerManager;
import com.lanritec.platform.executor.jobscheduler.operations.JobSchedulerOperationService;

import javax.inject.Inject;

/**
 * Implementation of {@link JobSchedulerManager}
 */
public class JobSchedulerManagerImpl implements JobSchedulerManager {

    private static final String VERSION = "$Id$"; //NON-NLS-1$

    /**
     * Despite its name, this field holds the life-cycle manager that
     * getJobSchedulerLifeCycleManager returns.
     */
    private JobSchedulerLifeCycleManager jobSchedulerManager;
    private PulseListener pulseEventDispatchService;
    private JobSchedulerOperationService operationService;
    private JobInformationProvider informationProvider;
    private JobSchedulerAlertService jobSchedulerAlertService;

    @Inject
    public JobSchedulerManagerImpl(JobSchedulerLifeCycleManager jobSchedulerManager, @JobScheduling PulseListener pulseEventDispatchService,
                                   JobSchedulerOperationService operationService, JobInformationProvider informationProvider,
                                   JobSchedulerAlertService jobSchedulerAlertService) {
        super();
        this.jobSchedulerManager = jobSchedulerManager;
        this.pulseEventDispatchService = pulseEventDispatchService;
        this.operationService = operationService;
        this.informationProvider = informationProvider;
        this.jobSchedulerAlertService = jobSchedulerAlertService;
    }

    @Override
    public JobSchedulerLifeCycleManager getJobSchedulerLifeCycleManager() {
        return jobSchedulerManager;
    }

    @Override
    public PulseListener getPulseEventDispatcherService() {
        return pulseEventDispatchService;
    }

    @Override
    public JobSchedulerOperationService getJobSchedulerOperationService() {
        return operationService;
    }

    @Override
    public JobInformationProvider getJobInformationProvider() {
        return informationProvider;
    }

    @Override
    public JobSchedulerAlertService getJobSchedulerAlertService() {
        return jobSchedulerAlertService;
    }
}
