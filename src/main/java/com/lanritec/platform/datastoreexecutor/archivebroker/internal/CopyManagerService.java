/*
 * Drives the copy phase of archival by pulling batches one at a time from the archive queue
 * processor. For each batch it waits for a requestor and queues a batch activity carrying a
 * DataCopierTask. The loop ends at a null entry or a poison-pill batch, then waits for all
 * submitted batches before the stop tasks record end statistics. Requestor limits and batch sizes
 * come from ArchiverSettings through the overridden hooks.
 */
package com.lanritec.platform.datastoreexecutor.archivebroker.internal;

import com.google.inject.Inject;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.datastore.model.DataArchivalBatch;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.session.external.PRSessionProviderForModules;
import com.lanritec.platform.datastoreexecutor.archivebroker.ArchiverSettings;
import com.lanritec.platform.datastoreexecutor.copier.DataCopier;
import com.lanritec.platform.logicaldatastore.databroker.internal.DataBroker;

import java.sql.Timestamp;
import java.time.Instant;

public class CopyManagerService extends ArchiverService {
	private static final String VERSION;
	static {
		VERSION = ModuleVersion.register("$Id:CopyManagerService.java$");
	}
	
	private DataCopier copier;
	
	@Inject
	public CopyManagerService(PRSessionProviderForModules oSessionProviderForModules, DataCopier copier,
			ArchiverSettings dataArchiverSettings, DataBroker dataBroker, ArchiveValidator archiveValidator) {
		super(null, oSessionProviderForModules, dataArchiverSettings, null, dataBroker, archiveValidator);
		this.copier = copier;
	}

	@Override
	public void runService() {
		// When the system check fails, nothing runs, not even the start statistics.
		if (isSystemInvalid()) {
			return;
		}
		
		runStartServiceTasks();
		startCopierTasks();
		runStopServiceTasks();
	}

	private boolean startCopierTasks() {
		oLog.infoForced("CopyManagerService has started");
		// Batch numbers start at 1 and also label each task, so the third batch becomes "AT3".
		int batchNumber = 1;
		boolean done = false;
		while (!done) {
			DataArchivalBatch archivalBatch = getNextBatch();
			// A null entry is treated like an explicit poison pill and ends the loop without
			// waiting for a requestor.
			if (isPoisonPill(archivalBatch)) {
				oLog.debug("CopyManagerService has found poison pill, stopping service");
				done = true;
				continue;
			}
			oLog.debug(String.format("Copy Manager has got batch %s, wating for a requestor", batchNumber));
			// Each submission first waits for a requestor, so no task is queued without one.
			waitForRequestor();
			oLog.debug("Copy Manager has got a requestor");
			submitCopyTask(batchNumber, archivalBatch);
			batchNumber++;
		}

		// Called once the loop ends, before runService moves on to the stop tasks.
		waitForAllBatchesToFinish();
		oLog.infoForced("CopyManagerService has finished");
		return true;
	}
	
	private void submitCopyTask(int batchNumber, final DataArchivalBatch archivalBatch) {
		ParameterPage params = sessionProvider.ctorParameterPage();

		String taskName = "pzDataBrokerService";
		oLog.debug(String.format("Copy Manager service is starting copier task service - %S with "
				+ "batch %s", taskName, batchNumber));
		// The task receives the copier, the batch, its "AT" label and the shared
		// requestorAvailable.
		params.put("DataBrokerService", new DataCopierTask(copier, archivalBatch, "AT" +batchNumber, requestorAvailable));
		try {
			sessionProvider.getRequestorUtils().queueBatchActivity("Data-ArchivalMetadata", taskName, params);
		} catch (Throwable t) {
			oLog.error(String.format("Unable to submit data copier task for batch %S. Releasing requestor", batchNumber), t);
			releaseRequestor();
		}	
	}
	
	DataArchivalBatch getNextBatch() {
		return getArchiveQueueProcessor().getCopierEntry();
	}

	private boolean isPoisonPill(DataArchivalBatch archivalBatch) {
		return null == archivalBatch || archivalBatch.isPoisonPill();
	}

	/* (non-Javadoc)
	 * @see com.lanritec.platform.datastoreexecutor.archivebroker.internal.ArchiverService#runStartServiceTasks()
	 */
	@Override
	protected void runStartServiceTasks() {
		super.runStartServiceTasks();
		// Base start tasks run first; the statistics then use the inherited serviceStartTime and
		// forcedLogging.
		dataBroker.startArchiveStatistics(Timestamp.from(Instant.now()), "Copy manager service has started",
				serviceStartTime, System.currentTimeMillis(), forcedLogging);
	}

	/* (non-Javadoc)
	 * @see com.lanritec.platform.datastoreexecutor.archivebroker.internal.ArchiverService#runStopServiceTasks()
	 */
	@Override
	protected void runStopServiceTasks() {
		super.runStopServiceTasks();
		// Elapsed time is reported in whole seconds by integer division, so 125500 ms since the
		// start reads "took 125 seconds".
		dataBroker.endArchiveStatistics("timestamp = " + new Timestamp(System.currentTimeMillis()) + ", took "
				+ ((System.currentTimeMillis() - serviceStartTime) / 1000) + " seconds", serviceStartTime,
				System.currentTimeMillis());
	}

	/* (non-Javadoc)
	 * @see com.lanritec.platform.datastoreexecutor.archivebroker.internal.ArchiverService#getLogger()
	 */
	@Override
	protected String getLogger() {
		return "datastoreexecutor.databroker.CopyManagerService";
	}
	
	@Override
	protected int getMaxBatchRequestors(){
		return archiverSettings.getMaxCopierRequestors();  
	}

	@Override
	protected int getMaxRecordsToProcess() {
		// Records to process come from getBatchSize, which reads the dailyLimitPerPolicy key.
		return this.archiverSettings.getBatchSize();
	}

	@Override
	protected int getMaxBatchSize() {
		// Batch size comes from getCommitSize, which reads the batchSize key.
		return this.archiverSettings.getCommitSize();
	}
}
