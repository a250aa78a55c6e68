package com.lanritec.platform.startup.taskexecutor;

/**
 * A configuration interface of the startup task executor
 */
public interface StartupTaskExecutorConfig
{

    /**
     * determines whether the startup task executor is enabled at the global level
     * @return indication of whether the startup task executor is enabled
     */
    Boolean isStartupTaskExecutorEnabled();


    /**
     * determines whether the conclusions load is enabled in the startup executor.
     * @return indication of whether the conclusion load is enabled.
     */
    Boolean isConclusionsLoadEnabledInStartupTaskExecutor();
}
