/*
 * Migration step that moves a V7 run's embedded options out of the work object into a separate run
 * options page, saves both under the run's own operator and access group, and marks the work
 * object V8_1. Runs already at V8_1 or later pass through unchanged, runs without options are
 * deleted and dropped from the chain by returning null, and the returned data carries the new run
 * options for the next step.
 */
package com.lanritec.dsm.dnode.impl.dataflow.util.migration;

import com.google.inject.Inject;
import com.lanritec.dsm.dnode.api.dataflow.DataFlowException;
import com.lanritec.dsm.dnode.api.dataflow.service.DataFlowRun;
import com.lanritec.dsm.dnode.api.dataflow.service.DataFlowRunConfig;
import com.lanritec.dsm.dnode.impl.prpc.service.ServiceHelper;
import com.lanritec.dsm.dnode.util.ClipboardPageAdapter;
import com.lanritec.dsm.dnode.util.PrpcRunnable;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.function.Function;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RunConfigDecoupler implements DataFlowRunMigration {

	private static final Logger log = LoggerFactory.getLogger(RunConfigDecoupler.class);

	private final RunConfigExtractor runConfigExtractor = new RunConfigExtractor();

	@Inject
	public RunConfigDecoupler() {
	}

	@Override
	public MigrationData migrate(PublicAPI tools, MigrationData previousData) {
		// pyCustomer holds the run's migrated version; a blank value or V7 means this step is
		// still needed.
		if (!previousData.needsToMigrationTo(DataFlowRunMigrationTool.Version.V8_1)) {
			log.debug("Skipping run options decoupling of run [{}] as the version is already up to date [{}].",
					previousData.getWorkObject().getString("pyID"),
					previousData.getWorkObject().getString("pyCustomer"));
			return previousData;
		}
		// Options absent or empty leave nothing to decouple, so the run is deleted; a failed
		// delete is only logged, and the null result still stops later steps.
		if (previousData.getWorkObject().getIfPresent("pyOptions") == null || previousData.getWorkObject().getPage("pyOptions").isEmpty()) {
			try {
				log.warn("Found run [{}] without run options. Will delete it", previousData.getWorkObject().getString("pyID"));
				tools.getDatabase().delete(previousData.getWorkObject(), false);
			} catch (Exception e) {
				log.warn("Could not delete run [{}]", previousData.getWorkObject().getString("pyID"), e);
			}
			return null;
		} else {
			// The extractor always puts run options into its result, so the get() below has a
			// value.
			ClipboardPage adapted = ClipboardPageAdapter.adapt(ClipboardPageAdapter.getRegularAPI((PegaAPI) tools), previousData.getWorkObject());
			MigrationData migrated = runConfigExtractor.apply(MigrationData.from(adapted));
			ClipboardPage runOptionsPage = migrated.getRunOptions().get();
			// The save runs in a context for the operator and access group stored on the run
			// options.
			ServiceHelper.executeInPrpcContext(new PrpcRunnable<Void>(runOptionsPage.getString("pyOperator"), runOptionsPage.getString("pyAccessGroup")) {
				@Override
				public Void run(PublicAPI tools) throws Exception {
					saveMigratedData(tools, migrated.getWorkObject(), runOptionsPage);
					return null;
				}
			});
			return migrated;
		}
	}

	/**
	 * Stamps the version before the deferred saves so the stored work object records V8_1; any
	 * save or commit failure becomes DataFlowRunMigrationException with the run id, after an
	 * attempted rollback when the commit fails.
	 */
	final void saveMigratedData(PublicAPI tools, ClipboardPage workObject, ClipboardPage runOptionsPage) throws DataFlowRunMigrationException {
		try {
			workObject.putString("pyCustomer", DataFlowRunMigrationTool.Version.V8_1.name());
			tools.getDatabase().saveDeferred(workObject, false, false, true);
			tools.getDatabase().saveDeferred(runOptionsPage, false, false, true);
		} catch (Exception e) {
			String runId = workObject.getString("pyID");
			throw new DataFlowRunMigrationException("Cannot migrate run " + runId, runId, e);
		}
		try {
			tools.getDatabase().commit();
		} catch (Exception e) {
			String runId = workObject.getString("pyID");
			try {
				// A rollback failure is only logged, so the commit failure is the one reported.
				tools.getDatabase().rollback();
			} catch (DatabaseException e1) {
				log.error("Could not rollback changes while migrating the run [{}]", runId, e1);
			}
			throw new DataFlowRunMigrationException("Cannot commit migrated run " + runId, runId, e);
		}
	}

	@Override
	public DataFlowRunMigrationTool.Version fromVersion() {
		return DataFlowRunMigrationTool.Version.V7;
	}

	/**
	 * Mutates the given work object: pyOptions is taken out and becomes the run options page,
	 * enriched with the application, the work object id and the run type.
	 */
	static class RunConfigExtractor implements Function<MigrationData, MigrationData> {
		@Override
		public MigrationData apply(MigrationData migrationData) {
			ClipboardPage runOptions = migrationData.getWorkObject().getPage("pyOptions");
			runOptions.putString("pxApplication", migrationData.getWorkObject().getString("pxApplication"));
			runOptions.putString("pyWorkObjectID", migrationData.getWorkObject().getString("pyID"));
			runOptions.putString("pyRunType", getRunType(runOptions));
			runOptions.putString("pzIgnoreUpdateHandler", Boolean.TRUE.toString());
			runOptions.remove("pxDataFlowExists");
			migrationData.getWorkObject().remove("pyOptions");
			return MigrationData.from(migrationData.getWorkObject(), runOptions);
		}

		/**
		 * Keeps an existing pyRunType; otherwise derives it from the run config, and if that
		 * cannot be built falls back to REAL_TIME when pyIsRealTimeRun is true and BATCH_RUN
		 * otherwise.
		 */
		private String getRunType(ClipboardPage runOptionsPage) {
			if (StringUtils.isNotBlank(runOptionsPage.getString("pyRunType"))) {
				return runOptionsPage.getString("pyRunType");
			} else {
				try {
					return DataFlowRunConfig.from(runOptionsPage).getRunType().name();
				} catch (DataFlowException e) {
					DataFlowRun.DataFlowRunType runType = runOptionsPage.getBoolean("pyIsRealTimeRun") ? DataFlowRun.DataFlowRunType.REAL_TIME : DataFlowRun.DataFlowRunType.BATCH_RUN;
					return runType.name();
				}
			}
		}
	}
}
