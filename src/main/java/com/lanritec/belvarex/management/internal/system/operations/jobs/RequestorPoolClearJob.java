/*
 * Fetches the node's requestor pool manager and the node's unique id once, then walks the input's
 * service package names in order. For each name it builds a result tagged with that node id and
 * package and asks the manager to clear the pool. A false return or a PRException puts a fail
 * status on that result and the loop goes on, so the returned list has exactly one entry per input
 * name, duplicates included.
 */
package com.lanritec.belvarex.management.internal.system.operations.jobs;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.management.internal.system.operations.dto.RequestorPoolClearResult;
import com.lanritec.belvarex.management.internal.system.operations.jobinput.RequestorPoolClearJobInput;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.session.external.mgmt.IPRNode;
import com.lanritec.belvarex.session.external.mgmt.IRequestorPoolManager;

import java.util.ArrayList;

/**
 * Clears the requestor pools of the given service packages on the node it runs on, one result a
 * package.
 */
public class RequestorPoolClearJob extends AbstractSystemOperationsJob<RequestorPoolClearJobInput, ArrayList<RequestorPoolClearResult>> {

  private static final String VERSION = ModuleVersion.register("$Id$");

  /**
   * Fail status used when clear returns false; the single %s takes the package name, so a package
   * "X" with no pool gives "No requestor pool for service package X".
   */
  static final String NO_POOL = "No requestor pool for service package %s";

  @Override
  public ArrayList<RequestorPoolClearResult> invokeOperation(final RequestorPoolClearJobInput aJobInput) {
    IRequestorPoolManager poolManager = PREngineProvider.getSession().static_RequestorPoolManager();
    String nodeId = ((IPRNode) PREngineProvider.getSession().getNodeContainer()).getNodeUniqueID();
    ArrayList<RequestorPoolClearResult> results = new ArrayList<>();
    for (String servicePackage : aJobInput.getServicePackageNameList()) {
      RequestorPoolClearResult result = new RequestorPoolClearResult(nodeId, servicePackage);
      try {
        if (!poolManager.clear(servicePackage)) {
          result.setFailStatus(String.format(NO_POOL, servicePackage));
        }
      } catch (PRException e) {
        result.setFailStatus(e.getMessage());
      }
      results.add(result);
    }
    return results;
  }
}
