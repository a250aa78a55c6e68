/*
 * Reads the purge results kept by the data store purger and copies each one into a flat JSON
 * object. The answer is {"purgeResults": [...]}, with the entries in the order the purger returns
 * them.
 */
package com.lanritec.belvarex.management.internal.system.operations.jobs;

import com.lanritec.belvarex.management.internal.system.operations.jobinput.PurgeManagementJobInput;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.logicaldatastore.databroker.internal.PurgeResult;
import com.lanritec.platform.modules.PRModulesProvider;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * The results of the data store purges run on the node it runs on, one entry a purge task: when
 * it ran, its sequence, name and message, and its start and end times.
 */
public class PurgeManagementJob extends AbstractSystemOperationsJob<PurgeManagementJobInput, JSONObject> {

  private static final String VERSION = ModuleVersion.register("$Id$");

  static final String PURGE_RESULTS = "purgeResults";

  @Override
  @SuppressWarnings("unchecked")
  public JSONObject invokeOperation(final PurgeManagementJobInput aJobInput) {
    JSONArray results = new JSONArray();
    for (PurgeResult purgeResult : PRModulesProvider.get().getDataStoreExecutor().getPurger().getPurgeResults()) {
      JSONObject result = new JSONObject();
      // Only the timestamp is turned into a string, so a null timestamp becomes the text "null";
      // the other fields are stored as the purger returns them.
      result.put("purgeTimestamp", String.valueOf(purgeResult.getPurgeTimestamp()));
      result.put("taskSequence", purgeResult.getPurgeTaskSequence());
      result.put("taskName", purgeResult.getPurgeTaskName());
      result.put("taskMessage", purgeResult.getPurgeTaskMessage());
      result.put("taskStartTime", purgeResult.getPurgeTaskStartTime());
      result.put("taskEndTime", purgeResult.getPurgeTaskEndTime());
      results.add(result);
    }
    JSONObject summary = new JSONObject();
    // With no purge results the answer is {"purgeResults": []} rather than an error.
    summary.put(PURGE_RESULTS, results);
    return summary;
  }
}
