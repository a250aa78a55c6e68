/*
 * Clears conclusions from the node's in-memory conclusion cache, either all of them or those of
 * one type. It returns the number cleared and a status message as JSON.
 */
package com.lanritec.belvarex.management.internal.system.operations.jobs;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.basic.dictionary.ConclusionCache;
import com.lanritec.belvarex.management.internal.system.operations.jobinput.ConclusionCacheClearJobInput;
import com.lanritec.belvarex.priv.ModuleVersion;

import org.json.simple.JSONObject;

/**
 * Clears the conclusions of one type, or of every type when none is given, from the memory of the
 * node it runs on (storage keeps them), and tells how many were cleared.
 */
public class ConclusionCacheManagementClearJob extends AbstractSystemOperationsJob<ConclusionCacheClearJobInput, JSONObject> {

  private static final String VERSION = ModuleVersion.register("$Id$");

  static final String STATUS = "status";
  static final String NO_OF_INSTANCES_CLEARED = "noOfInstancesCleared";
  static final String CLEARED_MESSAGE = "Successfully cleared conclusion cache of type : %s from : MEMORY";

  @Override
  @SuppressWarnings("unchecked")
  public JSONObject invokeOperation(final ConclusionCacheClearJobInput aJobInput) {
    ConclusionCache conclusionCache = PREngineProvider.getExec().getConclusionCache();
    String type = aJobInput.getConclusionCacheType();
    // A null type selects the clear-all call, and the status then reads "...type : ALL from :
    // MEMORY". A type such as "X" clears only X and names X in the status.
    long cleared = type == null ? conclusionCache.clearConclusionsFromMemory() : conclusionCache.clearFromMemory(type);
    JSONObject result = new JSONObject();
    result.put(STATUS, String.format(CLEARED_MESSAGE, type == null ? "ALL" : type));
    // Stored as a long, so the JSON carries it as a number.
    result.put(NO_OF_INSTANCES_CLEARED, cleared);
    return result;
  }
}
