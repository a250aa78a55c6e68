/*
 * Reads every pool's details from the session's requestor pool manager and copies the ones the
 * tenant filter accepts into a new list, keeping the manager's order.
 */
package com.lanritec.belvarex.management.internal.system.operations.jobs;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.management.internal.system.operations.jobinput.RequestorPoolDetailsJobInput;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.external.mgmt.RequestorPoolDetailsDTO;

import java.util.ArrayList;

/**
 * The service requestor pools of the node it runs on; in a multi-tenant system only those of the
 * input's tenant.
 */
public class RequestorPoolDetailsJob extends AbstractSystemOperationsJob<RequestorPoolDetailsJobInput, ArrayList<RequestorPoolDetailsDTO>> {

  private static final String VERSION = ModuleVersion.register("$Id$");

  @Override
  public ArrayList<RequestorPoolDetailsDTO> invokeOperation(final RequestorPoolDetailsJobInput aJobInput) {
    boolean multiTenant = PREngineProvider.getData().isMultiTenantEnvironment();
    ArrayList<RequestorPoolDetailsDTO> pools = new ArrayList<>();
    for (Object pool : PREngineProvider.getSession().static_RequestorPoolManager().getRequestorPoolDetails()) {
      RequestorPoolDetailsDTO details = (RequestorPoolDetailsDTO) pool;
      // Every pool passes unless the system is multi-tenant and a tenant name is given; then only
      // an exact, case-sensitive match on the pool's tenant name is kept, so a pool with a null
      // tenant is dropped.
      if (!multiTenant || aJobInput.getTenantName() == null || aJobInput.getTenantName().equals(details.getTenantName())) {
        pools.add(details);
      }
    }
    return pools;
  }
}
