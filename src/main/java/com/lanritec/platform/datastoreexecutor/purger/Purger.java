/*
 * Contract for purging: run a purge, read its results, and vacuum per class and store or over
 * metadata.
 */
package com.lanritec.platform.datastoreexecutor.purger;

import com.lanritec.platform.logicaldatastore.databroker.internal.PurgeResult;

import java.util.List;

public interface Purger
{
  List<PurgeResult> getPurgeResults();

  int performPurge();

  void performVacuum(String className, String storeId);

  void performMetaDataVacuum();
}
