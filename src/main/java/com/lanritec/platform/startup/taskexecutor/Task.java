package com.lanritec.platform.startup.taskexecutor;

/**
 * A generic interface for the tasks which needs to load  the data
 */
public interface Task {


    /**
     * Task execution. This method will be invoked exactly once by the executor service
     * @return the object that this task produces
     */
    Object execute();


    /**
     * Determine whether this task is allowed to execute.
     * @return true if the task may be executed
     */
    default boolean isAllowedToExecute()
    {
        // By default every task runs. Overriding this to return false means the task is never
        // submitted.
        return true;
    }
}
