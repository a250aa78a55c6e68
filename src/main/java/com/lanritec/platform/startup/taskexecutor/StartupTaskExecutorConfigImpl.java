/*
 * Exposes two on/off toggles for the startup task executor, each read from the injected
 * Configuration through an EnvironmentSetting declared here with true passed as its default.
 * StartupTaskExecutorImpl.executeTasks reads the global toggle and returns without submitting any
 * task when it is false.
 */
package com.lanritec.platform.startup.taskexecutor;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.environment.configuration.Configuration;
import com.lanritec.platform.environment.configuration.EnvironmentSetting;
import com.lanritec.platform.environment.configuration.EnvironmentSettings;

import javax.annotation.Nonnull;
import javax.inject.Inject;

/**
 * Configuration implementation class for startup task executor
 *
 */
public class StartupTaskExecutorConfigImpl implements StartupTaskExecutorConfig
{

    private static final String VERSION = ModuleVersion.register("$Id:$");


    private final Configuration systemSettings;

    /**
     * Public so that StartupTaskExecutorImpl can name this key in its log message when execution
     * is disabled.
     */
    public static final String SETTING_STARTUP_TASKEXECUTOR_ENABLED = "startup/taskexecutor/enabled";

    /**
     * The second argument, true, is passed as the setting's default value.
     */
    protected static final EnvironmentSetting<Boolean> CONFIG_STARTUP_TASKEXECUTOR_ENABLED = EnvironmentSettings.env(
            SETTING_STARTUP_TASKEXECUTOR_ENABLED,  true,
            EnvironmentSettings.describe("Global toggle to enable or disable startup task executor for certain startup tasks")
    );

    public static final String SETTING_STARTUP_TASKEXECUTOR_CONCLUSIONS_ENABLED = "startup/taskexecutor/conclusions/enabled";

    protected static final EnvironmentSetting<Boolean> CONFIG_STARTUP_TASKEXECUTOR_CONCLUSIONS_ENABLED = EnvironmentSettings.env(
            SETTING_STARTUP_TASKEXECUTOR_CONCLUSIONS_ENABLED,  true,
            EnvironmentSettings.describe("toggle to enable or disable startup task executor to load conclusions")
    );


    @Inject
    public StartupTaskExecutorConfigImpl(Configuration config)
    {
        this.systemSettings = config;
    }

    @Override
    @Nonnull
    public Boolean isStartupTaskExecutorEnabled()
    {
        // StartupTaskExecutorImpl unboxes this result with !, so a null returned from the lookup
        // would throw NullPointerException there.
        return systemSettings.get(CONFIG_STARTUP_TASKEXECUTOR_ENABLED);
    }

    @Override
    @Nonnull
    public Boolean isConclusionsLoadEnabledInStartupTaskExecutor()
    {
        return systemSettings.get(CONFIG_STARTUP_TASKEXECUTOR_CONCLUSIONS_ENABLED);
    }
}
