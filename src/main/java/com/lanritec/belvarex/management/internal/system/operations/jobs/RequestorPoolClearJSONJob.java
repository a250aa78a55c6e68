/*
 * Reaches the session's requestor pool manager and, depending on the clear operation in the input,
 * clears one named pool or all pools. The general-input overload only casts and forwards to the
 * specific one. A named pool that cannot be cleared and an unknown operation both answer
 * INVALIDINPUT. A PRException from the manager answers FAIL with its message.
 */
package com.lanritec.belvarex.management.internal.system.operations.jobs;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.management.internal.system.operations.jobinput.RequestorPoolClearJSONJobInput;
import com.lanritec.belvarex.management.internal.system.operations.jobinput.SystemOperationsJobInput;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.management.PegaManagementResultBase;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IRequestorPoolManager;

import org.json.simple.JSONObject;

/**
 * Clears, on the node it runs on, the requestor pool of one service package or all requestor pools
 * (of the requestor's tenant in a multi-tenant system), as JSON: {"cleared": name or "all"}, or
 * an error JSON.
 */
public class RequestorPoolClearJSONJob extends AbstractSystemOperationsJob<SystemOperationsJobInput, JSONObject> {

  private static final String VERSION = ModuleVersion.register("$Id$");

  static final String CLEARED = "cleared";
  static final String ALL = "all";

  /**
   * The job is held as one of any input, as the pool API types its job information; the input
   * is a clear input.
   */
  @Override
  public JSONObject invokeOperation(final SystemOperationsJobInput aJobInput) {
    // A call with any other input type fails here with ClassCastException instead of an error
    // answer.
    return invokeOperation((RequestorPoolClearJSONJobInput) aJobInput);
  }

  /**
   * The method the job runs with, found by the runtime class of its input.
   */
  @SuppressWarnings("unchecked")
  public JSONObject invokeOperation(final RequestorPoolClearJSONJobInput aJobInput) {
    IRequestorPoolManager poolManager = PREngineProvider.getSession().static_RequestorPoolManager();
    JSONObject result = new JSONObject();
    try {
      // A null operation makes the switch throw NullPointerException, which the PRException catch
      // does not take.
      switch (aJobInput.getClearOperation()) {
        case CLEAR_REQUESTORPOOL:
          // A false answer from clear becomes an error whose message is formatted from
          // RequestorPoolClearJob.NO_POOL with the service package name.
          if (!poolManager.clear(aJobInput.getServicePackageName())) {
            return generateErrorJSON(String.format(RequestorPoolClearJob.NO_POOL, aJobInput.getServicePackageName()),
                PegaManagementResultBase.Status.INVALIDINPUT.getHttpStatus());
          }
          result.put(CLEARED, aJobInput.getServicePackageName());
          break;
        case CLEAR_ALL_REQUESTORPOOLS:
          // Outside a multi-tenant environment the tenant passed is null. Inside one it is the
          // tenant of the requestor running this thread, so the thread must have a requestor.
          String tenant = PREngineProvider.getData().isMultiTenantEnvironment()
              ? ((IPRRequestor) ThreadContainer.get().getRequestor()).getTenantName() : null;
          poolManager.clearAllRequestorPools(tenant);
          result.put(CLEARED, ALL);
          break;
        default:
          return generateErrorJSON("Unknown clear operation " + aJobInput.getClearOperation(),
              PegaManagementResultBase.Status.INVALIDINPUT.getHttpStatus());
      }
    } catch (PRException e) {
      return generateErrorJSON(e.getMessage(), PegaManagementResultBase.Status.FAIL.getHttpStatus());
    }
    return result;
  }
}
