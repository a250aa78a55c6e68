package com.lanritec.dsm.dnode.impl.dataflow.model;

import com.lanritec.dsm.dnode.api.dataflow.service.DataFlowRunConfig;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

public abstract class RunConfigUpdate {
    private final String runId;

    RunConfigUpdate(String runId) {
        this.runId = runId;
    }

    public String getId() {
        return runId;
    }

    /**
     * Implementations apply their change directly to the given run configuration page.
     */
    public abstract void update(PublicAPI api, ClipboardPage runConfig);

    public static RunConfigUpdateBuilder with(String runId) {
        return new RunConfigUpdateBuilder(runId);
    }

    /**
     * Makes the updates of one run's config.
     */
    public static final class RunConfigUpdateBuilder {

        private final String runId;

        RunConfigUpdateBuilder(String runId) {
            this.runId = runId;
        }

        /**
         * Replaces the stored run config with the given one; saving it lets the run config update
         * handler act on the change.
         */
        public RunConfigUpdate updateRunConfig(DataFlowRunConfig runConfig) {
            return new ReplaceRunConfig(runId, runConfig, false);
        }

        /**
         * Replaces the stored run config with the given one, marked so that the update handler
         * leaves the change alone.
         */
        public RunConfigUpdate silentlyUpdateRunConfig(DataFlowRunConfig runConfig) {
            return new ReplaceRunConfig(runId, runConfig, true);
        }
    }

    /**
     * Puts every value of the new config on the stored page, keeping the run id it is stored under.
     */
    private static final class ReplaceRunConfig extends RunConfigUpdate {

        private final DataFlowRunConfig runConfig;
        private final boolean silently;

        ReplaceRunConfig(String runId, DataFlowRunConfig runConfig, boolean silently) {
            super(runId);
            this.runConfig = runConfig;
            this.silently = silently;
        }

        @Override
        public void update(PublicAPI api, ClipboardPage storedRunConfig) {
            storedRunConfig.putAll(runConfig.getPage());
            storedRunConfig.putString(DataFlowRunConfig.RUN_ID, getId());
            storedRunConfig.putString(DataFlowRunConfig.IGNORE_UPDATE_HANDLER, String.valueOf(silently));
        }
    }
}
