/*
 * Migration step from V8_1 to V8_4 for one data flow run: migrate is the entry point, endedRun
 * builds the runtime data record, and saveVersion stamps the work object and commits it. Runtime
 * data is inserted before the version is saved. A record that getForRun already finds is passed on
 * and never inserted again, so rerunning the step after a failed save does not insert twice. Any
 * runtime failure between reading the status and the insert becomes a
 * DataFlowRunMigrationException that carries the run id.
 */
package com.lanritec.dsm.dnode.impl.dataflow.util.migration;

import com.google.inject.Inject;
import com.lanritec.dsm.dnode.api.dataflow.service.DataFlowRunConfig;
import com.lanritec.dsm.dnode.impl.dataflow.model.RunState;
import com.lanritec.dsm.dnode.impl.dataflow.model.RuntimeData;
import com.lanritec.dsm.dnode.impl.dataflow.model.WorkObjectStatus;
import com.lanritec.dsm.dnode.impl.dataflow.service.persistence.RunPersistence;
import com.lanritec.dsm.dnode.impl.dataflow.service.persistence.RuntimeDataPersistence;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Moves the runtime data of a V8_1 run out of its work object into the run's runtime data record and marks the run
 * as V8_4. A run that had ended gets a record in the state it ended in; a run that had not ended gets none, so that
 * the data flow service's start finds it among the runs without runtime data and starts it again.
 */
public class RuntimeDataExtractor implements DataFlowRunMigration {

	private static final Logger log = LoggerFactory.getLogger(RuntimeDataExtractor.class);

	/**
	 * Supplies the persisted run config when the previous migration data carries no run options.
	 */
	private final RunPersistence runPersistence;
	private final RuntimeDataPersistence runtimeDataPersistence;

	@Inject
	public RuntimeDataExtractor(RunPersistence runPersistence, RuntimeDataPersistence runtimeDataPersistence) {
		this.runPersistence = runPersistence;
		this.runtimeDataPersistence = runtimeDataPersistence;
	}

	@Override
	public MigrationData migrate(PublicAPI tools, MigrationData previousData) throws DataFlowRunMigrationException {
		// Data that needs no migration to V8_4 is returned unchanged, with no read or write.
		if (!previousData.needsToMigrationTo(DataFlowRunMigrationTool.Version.V8_4)) {
			return previousData;
		}
		ClipboardPage workObject = previousData.getWorkObject();
		String runId = workObject.getString("pyID");
		// An existing runtime data record takes precedence: it is neither rebuilt nor inserted,
		// only passed on in the result.
		RuntimeData runtimeData = runtimeDataPersistence.getForRun(tools, runId).orElse(null);
		try {
			// The status is read inside the try, so a runtime failure from here through the insert
			// is reported with the run id.
			WorkObjectStatus status = WorkObjectStatus.fromName(workObject.getStringIfPresent("pyContactType"));
			// Only a run in an end state gets a record; a status whose isEndState is false goes to
			// the log branch, and the result then carries null runtime data.
			if (runtimeData == null && status.isEndState()) {
				runtimeData = endedRun(tools, previousData, runId, status);
				runtimeDataPersistence.insert(tools, runtimeData);
			} else if (runtimeData == null) {
				log.info("Run [{}] had not ended ([{}]); it is left without runtime data to be started again", runId, status);
			}
		} catch (RuntimeException e) {
			throw new DataFlowRunMigrationException("Cannot extract runtime data of run " + runId, runId, e);
		}
		// The version is saved even when nothing was inserted, so runs that had not ended are
		// marked V8_4 too.
		saveVersion(tools, workObject, runId);
		// Absent run options become null in the new migration data.
		return MigrationData.from(workObject, previousData.getRunOptions().orElse(null), runtimeData);
	}

	/**
	 * The ending states of a work object carry the names of the run states they stand for.
	 */
	private RuntimeData endedRun(PublicAPI tools, MigrationData previousData, String runId, WorkObjectStatus status) {
		// Options carried by the previous step are preferred; the persisted run config is read
		// only when they are absent.
		DataFlowRunConfig runConfig = previousData.getRunOptions().isPresent()
				? DataFlowRunConfig.from(runId, previousData.getRunOptions().get())
				: runPersistence.getRunConfig(tools, runId).orNull();
		// Without a config the run type cannot be derived; migrate wraps this
		// IllegalStateException together with the run id.
		if (runConfig == null) {
			throw new IllegalStateException(String.format("Run [%s] has no run options", runId));
		}
		ClipboardPage workObject = previousData.getWorkObject();
		String errorCount = workObject.getStringIfPresent("pyWorkListInteger1");
		// RunState.valueOf throws IllegalArgumentException for a status name that has no matching
		// run state, and migrate wraps that exception. An ended run is recorded as fully
		// initialized and fully finalized.
		RuntimeData.FullBuilder builder = RuntimeData.newBuilder(runId)
				.withState(RunState.valueOf(status.name()))
				.withUiState(status)
				.withRunType(RuntimeData.getRunType(runConfig))
				.withInitializationState(RuntimeData.InitializationState.COMPLETED)
				.withFinalizationState(RuntimeData.FinalizationState.COMPLETED)
				.withErrorCount(StringUtils.isBlank(errorCount) ? 0L : Long.parseLong(errorCount))
				.withActivationTime(workObject.getDate("pxCreateDateTime"));
		String errorMessage = workObject.getStringIfPresent("pxErrorMessage");
		// The stack trace is stored only alongside a non-blank message, and it may itself be
		// absent.
		if (StringUtils.isNotBlank(errorMessage)) {
			builder.withFailureMessage(errorMessage).withFailureStackTrace(workObject.getStringIfPresent("pxErrorStackTrace"));
		}
		return builder.build();
	}

	/**
	 * Stamps V8_4 into pyCustomer and commits. Any failure rolls back and is rethrown as a
	 * migration exception; a failing rollback is only logged, so the caller still sees the
	 * original cause.
	 */
	private void saveVersion(PublicAPI tools, ClipboardPage workObject, String runId) throws DataFlowRunMigrationException {
		try {
			workObject.putString("pyCustomer", DataFlowRunMigrationTool.Version.V8_4.name());
			// The deferred save is written only by the commit that follows.
			tools.getDatabase().saveDeferred(workObject, false, false, true);
			tools.getDatabase().commit();
		} catch (Exception e) {
			try {
				tools.getDatabase().rollback();
			} catch (DatabaseException e1) {
				log.error("Could not rollback changes while migrating the run [{}]", runId, e1);
			}
			throw new DataFlowRunMigrationException("Cannot migrate run " + runId, runId, e);
		}
	}

	/**
	 * Tells the migration tool that this step applies to runs at V8_1.
	 */
	@Override
	public DataFlowRunMigrationTool.Version fromVersion() {
		return DataFlowRunMigrationTool.Version.V8_1;
	}
}
