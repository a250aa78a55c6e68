package com.lanritec.platform.indexer.infrastructure.facade.upgrade;

/**
 * Facade over the Pega job scheduler.
 */
public interface JobSchedulerFacade {

    /**
     * Checks the state of a job scheduler.
     * @param schedulerName Name of the job scheduler.
     * @return True if enabled, else false.
     */
    boolean isEnabled(String schedulerName);

    /**
     * Enables a job scheduler.
     * @param schedulerName Name of the job scheduler.
     */
    void enableJobScheduler(String schedulerName);

    /**
     * Disables a job scheduler.
     * @param schedulerName Name of the job scheduler.
     */
    void disableJobScheduler(String schedulerName);

    /**
     * Removes a job scheduler override.
     * @param schedulerName Name of the job scheduler.
     */
    void deleteJobSchedulerOverride(String schedulerName);
}
