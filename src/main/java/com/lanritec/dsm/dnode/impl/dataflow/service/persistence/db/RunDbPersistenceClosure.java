/*
 * Runs inside the run's update lock: loads the stored run options page, applies the
 * RunConfigUpdate to it, saves it, and puts the resulting config into a shared AtomicReference for
 * the caller to read once the lock is released.
 */
package com.lanritec.dsm.dnode.impl.dataflow.service.persistence.db;

import com.google.common.base.Optional;
import com.lanritec.dsm.dnode.api.dataflow.service.DataFlowRunConfig;
import com.lanritec.dsm.dnode.impl.dataflow.model.RunConfigUpdate;
import com.lanritec.dsm.dnode.util.OperationWithLock.LockedOperation;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Applies an update to a stored run config while the run's update lock is held: reads the run
 * options page, updates and saves it, and hands the updated config back.
 */
class RunDbPersistenceClosure implements LockedOperation {

    private final RunDbPersistence persistence;
    private final String runId;
    private final RunConfigUpdate update;
    /**
     * The caller's holder for the updated config; it is set only as the last step, so after any
     * failure it keeps whatever it held before.
     */
    private final AtomicReference<DataFlowRunConfig> result;

    RunDbPersistenceClosure(RunDbPersistence persistence, String runId, RunConfigUpdate update,
            AtomicReference<DataFlowRunConfig> result) {
        this.persistence = persistence;
        this.runId = runId;
        this.update = update;
        this.result = result;
    }

    @Override
    public void execute(PublicAPI tools) throws Exception {
        // Fails before any change when the run has no stored options page.
        Optional<ClipboardPage> runOptions = RunDbPersistence.access$100(persistence, tools, runId);
        if (!runOptions.isPresent()) {
            throw new IllegalStateException("No run config is stored for run [" + runId + "]");
        }
        ClipboardPage page = runOptions.get();
        // The update changes the page in place; the save on the next line stores that same page,
        // so the saved and the returned config agree.
        update.update(tools, page);
        RunDbPersistence.access$200(persistence, tools, page);
        // The config is built from the saved page, so it includes every change the update made.
        result.set(DataFlowRunConfig.from(page));
    }
}
