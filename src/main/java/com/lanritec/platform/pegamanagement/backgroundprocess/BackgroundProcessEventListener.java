package com.lanritec.platform.pegamanagement.backgroundprocess;

/**
 * This is the single event handler interface that needs to be implemented by those classes who have to trigger the appropriate processes.
 * The {@link BackgroundProcessControllerForUpgradeRegistrar#registerBackgroundProcess(BackgroundProcessEventListener)} call is useful to set the relationship.
 */
public interface BackgroundProcessEventListener {

    /**
     * This name is used to reference the background process. Must be unique and shouldn't change.
     *
     * @return A name which identifies the background process.
     */
    String getBackGroundProcessName();

    /**
     * One or more background processes need to implement this as needed.
     * Either one of these or a concrete implementations need to be triggered.
     *
     * @return the status of the process that was started.
     */
    BackgroundProcessStatus start();

    /**
     * One or more background processes need to implement this as needed.
     * Either one of these or a concrete implementations need to be triggered.
     *
     * @return the status of the process that was stopped.
     */
    BackgroundProcessStatus stop();

    /**
     * One or more background processes need to implement this as needed.
     * Either one of these or a concrete implementations need to be triggered.
     *
     * @return the status of the process.
     */
    BackgroundProcessStatus status();
}
