package com.lanritec.platform.pegamanagement.backgroundprocess;

/**
 * Represents the advanced API providing mechanisms defining the lifecycle of the platform's background processes.
 *
 * Some background processes are regarded as critical and need to be either started or stopped atomically.
 * This interface provides API for managing the background processes globally.
 *
 */
public interface BackgroundProcessControllerForUpgradeAPI {

    /**
     * Start the background processes.
     * <pre>
     *
     * The following is done:
     * 1. Start if there isn't a start/stop already in progress
     * 2. Start only those processes which have an implementation for the start. The result may include those running.
     * </pre>
     * This API returns immediately synchronously with the success or failure of issuing the operation.
     * For status of the progress, call the status operation on the same interface.
     *
     * @return a success or failure JSON message wich indicates whether the call was a success or a failure to issue the sequence of start events.
     */
    String startBackgroundProcessing();

    /**
     * Stop the background processes.
     * <pre>
     * The following is done:
     * 1. Stop if there isn't a stop/start already in progress
     * 2. Stop only if it has an implementation for the stop. The result may include those already Stopped.
     * </pre>
     * This API returns immediately synchronously with the success or failure of issuing the operation.
     * For status of the progress, call the status opertion on the same interface.
     *
     * @return a success or failure JSON message wich indicates whether the call was a success or a failure to issue the sequence of stop events.
     */
    String stopBackgroundProcessing();

    /**
     * Report the current status.
     * @return returns the current status of all processes which are started or stopped.
     */
    String status();

    /**
     * Disable administrative operations when the operations are in progress.
     * Should be invoked before any UI call which changes the state of the system when there are conflicting operations.
     *
     * @return true if administrative operations are disabled and false otherwise.
     */
    boolean disableAdminOperations();
}
