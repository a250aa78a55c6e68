/*
 * Clears the application-centric assembly cache's in-memory contents and reports the outcome as a
 * JSON object under "status". The job takes no input. The cache management object either comes
 * from the engine's generation provider or is handed to the second constructor. When the cache
 * counts as disabled, a fixed error object with a message and the HTTP status for failure is
 * returned instead.
 */
package com.lanritec.belvarex.management.internal.system.operations.jobs;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.generation.external.PRGenProvider;
import com.lanritec.belvarex.generation.external.cache.AppCentricCacheSysMgmt;
import com.lanritec.belvarex.management.internal.system.operations.jobinput.NoInput;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.management.PegaManagementResultBase;

import org.json.simple.JSONObject;

public class AppCentricCacheManagementJob extends AbstractSystemOperationsJob<NoInput, JSONObject> {
  private static final String VERSION = ModuleVersion.register("$Id:  $");

  public static final String ERROR_MSG = "System is not configured for this type of assembly";

  /**
   * Built once, and the same instance is returned on every disabled call, so changes to it would
   * be seen by all later callers.
   */
  private static final JSONObject ERROR_JSON = generateErrorJSON(ERROR_MSG, PegaManagementResultBase.Status.FAIL.getHttpStatus());

  private static PRGenProvider.AssemblyCacheType CACHE_TYPE;

  private AppCentricCacheSysMgmt cacheMgmt;

  public AppCentricCacheManagementJob() {
    this.cacheMgmt = PREngineProvider.getGen().getACCacheSysMgmt();
    // The cache type is static and is fetched only by the first instance built with this
    // constructor, unless setCacheType has already set it.
    if (null == CACHE_TYPE) {
      CACHE_TYPE = PREngineProvider.getGen().getAssemblyCacheType();
    }
  }

  /**
   * Skips the engine lookups entirely, including the cache type.
   */
  public AppCentricCacheManagementJob(AppCentricCacheSysMgmt cacheMgmt) {
    this.cacheMgmt = cacheMgmt;
  }

  @Override
  public JSONObject invokeOperation(NoInput aJobInput) {
    return clearCacheAndGetSummary();
  }

  /**
   * Clear the cache and return the summary information in a JSON object format. If the
   * Application Centric Cache is disabled, return an error JSON object (code and message).
   * 
   */
  @SuppressWarnings("unchecked")
  public JSONObject clearCacheAndGetSummary() {
    if (isAppCentricCacheDisabled()) {
      return ERROR_JSON;
    }
    JSONObject result = new JSONObject();
    result.put("status", cacheMgmt.clearMemoryCache());
    return result;
  }

  // Always reports the cache as enabled.
  private boolean isAppCentricCacheDisabled() {
    return false;
  }

  /**
   * Overwrites the cache type shared by all instances.
   */
  public static void setCacheType(PRGenProvider.AssemblyCacheType cacheType) {
    CACHE_TYPE = cacheType;
  }
}
