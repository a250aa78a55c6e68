/*
 * Gives the start-up task contract a no-op implementation: every call returns at once, and no
 * state is kept between calls.
 */
package com.lanritec.platform.startup.taskexecutor;

import java.util.function.Supplier;

/**
 * The start-up task executor of the tiers that do not run start-up tasks ahead (all but the web
 * tier): it runs none, so every task's data is absent and those who ask load it themselves, as
 * they do when the executor is disabled.
 */
public class DoNothingExecutorImpl implements StartupTaskExecutor
{
    @Override
    public void executeTasks()
    {
        // no task is run ahead on this tier
    }

    @Override
    public Supplier getData(String taskName)
    {
        // Each call returns a new supplier that always gives null, whatever the task name is.
        return () -> null;
    }

    @Override
    public void awaitForCompletion(String... tasks)
    {
        // nothing runs, so nothing is waited for
    }

    @Override
    public void shutDown()
    {
        // nothing was started
    }
}
