/*
 * Captures a deployment log's progress values as an immutable snapshot. The constructor reads
 * every value from the given IMgmtLog once and stores it in a final field, and the getters return
 * those stored values. Later changes to the log are not reflected, so callers build a new instance
 * whenever they need current figures. The move log handle is the only value read from the log's
 * page instead of its accessor methods.
 */
package com.lanritec.belvarex.deploy.internal.log;

import com.lanritec.belvarex.deploy.internal.util.IMgmtLog;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.deploy.DeploymentProgress;

public class DeployLogProgress implements DeploymentProgress {

	private static final long serialVersionUID = 1L;
	private static final String VERSION = ModuleVersion.register("$Id:$");

	/**
	 * Percentage complete and time left are kept as the strings the log supplies, not computed
	 * here.
	 */
	private final String percentageComplete;
	private final int totalRecords;
	private final int recordsMovedCount;
	private final int recordsSkippedCount;
	private final int errorsCount;
	private final String timeLeft;
	private final String operationStatus;
	private final boolean generateLibrary;
	private final String libraryGenerationStatus;
	private final String subArchive;
	private final int totalImportedInstanceCount;
	private final boolean completeInstanceCounts;
	private final String fileName;
	private final String moveLogKey;
	private final String fatalError;

	public DeployLogProgress(IMgmtLog log) {
		percentageComplete = log.getPercentageComplete();
		totalRecords = log.getTotalRecordsCount();
		recordsMovedCount = log.getRecordsMovedCount();
		recordsSkippedCount = log.getSkippedCount();
		errorsCount = log.getErrorCount();
		timeLeft = log.getTimeLeft();
		// The log's getOperationalStatus value is exposed through getOperationStatus.
		operationStatus = log.getOperationalStatus();
		generateLibrary = log.getGenerateLibrary();
		libraryGenerationStatus = log.getlibraryGenerationStatus();
		subArchive = log.getSubArchive();
		totalImportedInstanceCount = log.getTotalImportedInstanceCount();
		completeInstanceCounts = log.haveCompleteInstanceCounts();
		fileName = log.getFileName();
		// The handle returned by getMoveLogHandle is the log page's pzInsKey property, read with
		// getStringIfPresent.
		moveLogKey = log.getLogPage().getStringIfPresent("pzInsKey");
		fatalError = log.getFatalError();
	}

	@Override
	public String getPercentageComplete() {
		return percentageComplete;
	}

	@Override
	public int getTotalRecords() {
		return totalRecords;
	}

	@Override
	public int getRecordsMovedCount() {
		return recordsMovedCount;
	}

	@Override
	public int getRecordsSkippedCount() {
		return recordsSkippedCount;
	}

	@Override
	public int getErrorsCount() {
		return errorsCount;
	}

	@Override
	public String getTimeLeft() {
		return timeLeft;
	}

	@Override
	public String getOperationStatus() {
		return operationStatus;
	}

	@Override
	public boolean getGenerateLibrary() {
		return generateLibrary;
	}

	@Override
	public String getLibraryGenerationStatus() {
		return libraryGenerationStatus;
	}

	@Override
	public String getSubArchive() {
		return subArchive;
	}

	@Override
	public int getTotalImportedInstanceCount() {
		return totalImportedInstanceCount;
	}

	@Override
	public boolean getCompleteInstanceCounts() {
		return completeInstanceCounts;
	}

	@Override
	public String getFileName() {
		return fileName;
	}

	@Override
	public String getFatalError() {
		return fatalError;
	}

	@Override
	public String getMoveLogHandle() {
		return moveLogKey;
	}

}
