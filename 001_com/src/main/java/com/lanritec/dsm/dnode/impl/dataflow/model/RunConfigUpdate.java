package com.lanritec.dsm.dnode.impl.dataflow.model;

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
}
