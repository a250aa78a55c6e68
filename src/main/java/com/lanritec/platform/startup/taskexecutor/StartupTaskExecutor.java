package com.lanritec.platform.startup.taskexecutor;

import java.util.function.Supplier;

/**
 * A generic interface for the startup task executor to load data asynchronously which can be consumed at a later stage in
 * the execution.
 */
public interface StartupTaskExecutor
{

    /**
     * Execute the given tasks
     */
    void executeTasks();

    /**
     * Get the consumable data object to be consumed with get
     * Do not use this method if the data needs to be loaded separately
     * @param taskName the task for which the object is needed
     * @return the corresponding Object
     */
    Supplier getData(String taskName);


    /**
     * Will wait for the completion of the specified tasks. Do not use this method if the data needs to be used.
     * @param tasks the tasks that need to be completed for its consumption.
     */
    void awaitForCompletion(String... tasks);

    /**
     * Clears the results and shuts down the executor
     */
    void shutDown();
}
