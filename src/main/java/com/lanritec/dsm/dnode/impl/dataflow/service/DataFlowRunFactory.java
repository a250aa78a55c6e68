/*
 * Builds DataFlowRun objects in two ways: from a new or existing configuration through from, or
 * from a stored run through getById. from asks RunPersistence for the run's WorkObject, writes the
 * resulting run id into the caller's ParameterPage when there is one, and wraps the result.
 * getById loads both the WorkObject and the internal run record, and returns null if either is
 * missing. Both paths end in buildFrom, which turns any constructor exception into an unchecked
 * one.
 */
package com.lanritec.dsm.dnode.impl.dataflow.service;

import com.google.common.base.Optional;
import com.google.common.base.Throwables;
import com.google.inject.Inject;
import com.lanritec.dsm.dnode.api.dataflow.service.DataFlowRun;
import com.lanritec.dsm.dnode.api.dataflow.service.DataFlowRunConfig;
import com.lanritec.dsm.dnode.api.dataflow.service.DataFlowRunManager;
import com.lanritec.dsm.dnode.impl.dataflow.model.DataFlowRunInternal;
import com.lanritec.dsm.dnode.impl.dataflow.model.RuntimeData;
import com.lanritec.dsm.dnode.impl.dataflow.model.WorkObject;
import com.lanritec.dsm.dnode.impl.dataflow.service.persistence.RunPersistence;
import com.lanritec.dsm.dnode.impl.dataflow.service.persistence.RuntimeDataPersistence;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import org.apache.commons.lang.StringUtils;

public final class DataFlowRunFactory {
  
    private static final String RUN_PREFIX = "DF-";
    private static final String TEST_RUN_PREFIX = RUN_PREFIX + "Test-";

    private final DataFlowRunManager runManager;
    private final RunPersistence runPersistence;
    private final RuntimeDataPersistence runtimeDataPersistence;
    
    @Inject
    public DataFlowRunFactory(final DataFlowRunManager runManager, RunPersistence runPersistence, RuntimeDataPersistence runtimeDataPersistence) {
        this.runManager = runManager;
        this.runPersistence = runPersistence;
        this.runtimeDataPersistence = runtimeDataPersistence;
    }

    /**
     * A prefix is returned only when the config has no run id. For example, a blank id on a test
     * run yields "DF-Test-", a blank id otherwise yields "DF-", and any non-blank id yields an
     * empty prefix.
     */
    private static String getIdPrefix(DataFlowRunConfig runConfig) {
        if (StringUtils.isBlank(runConfig.getRunId())) {
            return runConfig.isTestRun() ? TEST_RUN_PREFIX : RUN_PREFIX;
        }
        return "";
    }

    public DataFlowRun from(PublicAPI tools, DataFlowRunConfig runConfig, RuntimeData.RunType runType) {
        String idPrefix = getIdPrefix(runConfig);
        WorkObject workObject = runPersistence.getOrCreate(tools, runConfig, idPrefix);
        // Reads the id from the persisted WorkObject, since the caller's config may have had a
        // blank id.
        tryEnrichParameterPage(tools, workObject.getRunConfig().getRunId());
        return buildFrom(workObject, workObject.getRunConfig(), runType);
    }

    /**
     * Attempts to enrich ParameterPage with generated runId
     */
    private void tryEnrichParameterPage(PublicAPI tools, String runId) {
        ParameterPage parameterPage = tools.getParameterPage();
        if (parameterPage != null) {
            parameterPage.putString("runId", runId);
        }
    }

    private DataFlowRun buildFrom(WorkObject workObject, DataFlowRunConfig runConfig, RuntimeData.RunType runType) {
        try {
            // The run type passed to DataFlowRun comes from the config. The RunType argument only
            // supplies the resumable flag.
            return new DataFlowRun(runManager, runtimeDataPersistence, workObject, runConfig, runConfig.getRunType(), runType.isResumable());
        } catch (Exception e) {
            // Throwables.propagate rethrows runtime exceptions and errors unchanged and wraps
            // checked exceptions in RuntimeException.
            throw Throwables.propagate(e);
        }
    }

    public DataFlowRun getById(PublicAPI tools, String runId) {
        Optional<WorkObject> workObjectOptional = runPersistence.getWorkObject(tools, runId);
        if (workObjectOptional.isPresent()) {
            // A WorkObject with no internal run record is treated the same as a missing run.
            java.util.Optional<DataFlowRunInternal> runInternalOptional = runPersistence.getRunInternal(tools, runId);
            if (!runInternalOptional.isPresent()) {
                return null;
            }
            DataFlowRunConfig runConfig = workObjectOptional.get().getRunConfig();
            // Unlike from, this path takes the config from the stored WorkObject and leaves the
            // ParameterPage untouched.
            return buildFrom(workObjectOptional.get(), runConfig, runInternalOptional.get().getRunType());
        }
        return null;
    }
}
