/*
 * Read-only view shared by status records: name, label, state, result, progress, storage figures,
 * last index time and remaining time.
 */
package com.lanritec.belvarex.priv.biindexing;

import java.util.Date;

public interface StatusInfo {
	String getName();

	String getLabel();

	IndexingStatusType getStatus();

	IndexingResultType getResult();

	IndexingProgress getIndexingProgress();

	long getStorageRecords();

	float getStorageSize();

	Date getLastIndexTime();

	long getRemainingTime();
}
