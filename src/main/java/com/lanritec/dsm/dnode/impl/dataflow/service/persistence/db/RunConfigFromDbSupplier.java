/*
 * Loads a run's config lazily, once per instance, and caches it for later calls; a config passed
 * in at construction skips the database read.
 */
package com.lanritec.dsm.dnode.impl.dataflow.service.persistence.db;

import com.google.common.base.Optional;
import com.lanritec.dsm.dnode.api.dataflow.service.DataFlowRunConfig;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import com.google.common.base.Function;

/**
 * Reads a run's config from the database when a work object first needs it, and keeps it; the
 * config given at creation, when there is one, is used as it is.
 */
class RunConfigFromDbSupplier implements Function<PublicAPI, DataFlowRunConfig> {

    private final RunDbPersistence persistence;
    private final String runId;
    /**
     * Null until the first successful load when none was given at construction; once set, the
     * database is not read again.
     */
    private DataFlowRunConfig runConfig;

    RunConfigFromDbSupplier(RunDbPersistence persistence, String runId, DataFlowRunConfig runConfig) {
        this.persistence = persistence;
        this.runId = runId;
        this.runConfig = runConfig;
    }

    @Override
    public synchronized DataFlowRunConfig apply(PublicAPI tools) {
        if (runConfig == null) {
            try {
                // The stored run options page is looked up by run id; an absent page means the run
                // has no stored config.
                Optional<ClipboardPage> page = RunDbPersistence.access$100(persistence, tools, runId);
                if (!page.isPresent()) {
                    throw new IllegalStateException("No run config is stored for run [" + runId + "]");
                }
                runConfig = DataFlowRunConfig.from(page.get());
            } catch (DatabaseException e) {
                // Database failures are wrapped unchecked, so callers of apply handle
                // IllegalStateException for both a missing config and a failed read.
                throw new IllegalStateException("Could not read the run config of run [" + runId + "]", e);
            }
        }
        return runConfig;
    }
}
