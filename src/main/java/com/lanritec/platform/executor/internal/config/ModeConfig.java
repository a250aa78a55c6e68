/*
 * Decides whether the async executor may run, from one environment setting and two injected mode
 * flags. The same precedence drives both the yes/no answer and the text explaining a refusal.
 */
package com.lanritec.platform.executor.internal.config;

import com.google.common.base.Function;
import com.google.inject.Inject;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.environment.configuration.Configuration;
import com.lanritec.platform.environment.configuration.EnvironmentSettings;

import javax.inject.Named;
import javax.inject.Provider;

/**
 * Decides from the environment setting and the runtime mode whether the async executor is enabled
 */
public class ModeConfig {

    @SuppressWarnings("unused")
    private static final String VERSION = ModuleVersion.register("$Id: $");

    private final Configuration envConfiguration;
    private final Provider<Boolean> isEmbeddedMode;
    /**
     * The flags are held as providers and read on every call, so each check sees their current
     * value rather than one captured at construction.
     */
    private final Provider<Boolean> isJUnitMode;

    @Inject
    public ModeConfig(Configuration envConfiguration,
                      @Named("EmbeddedMode") Provider<Boolean> isEmbeddedMode,
                      @Named("JUnitMode") Provider<Boolean> isJUnitMode) {
        this.envConfiguration = envConfiguration;
        this.isEmbeddedMode = isEmbeddedMode;
        this.isJUnitMode = isJUnitMode;
    }

    public boolean isAsyncExecutorEnabled() {
        // The executor runs only if the setting is on and either embedded mode is off or JUnit
        // mode is on. For example, setting true, embedded true and JUnit false gives false.
        return isAsyncExecutorServiceEnabled()
                && (!isEmbeddedMode.get() || isJUnitMode.get());
    }

    public String getDisableReason() {
        // Reasons are checked in the same order as isAsyncExecutorEnabled. The setting reason
        // takes priority when both apply, and an empty string means nothing is disabling the
        // executor.
        if (!isAsyncExecutorServiceEnabled())
            return "configuration 'asyncExecutor/enable' set to false";
        else if (isEmbeddedMode.get() && !isJUnitMode.get()) {
            return "EMBEDDED mode";
        }
        return "";
    }

    private boolean isAsyncExecutorServiceEnabled() {
        // The setting defaults to true when it is not configured, and it is looked up again on
        // every call.
        return envConfiguration.get(
                EnvironmentSettings.env("asyncExecutor/enable", true,
                        EnvironmentSettings.describe("flag to enable/disable async processing")))
                .booleanValue();
    }
}
