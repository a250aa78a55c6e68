/*
 * Wraps a single page read as an EngineRunnable, so the requestor can hand itself to run() under
 * its own control. Only the requestor argument of run() is used.
 */
package com.lanritec.belvarex.session.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.external.mgmt.EngineRunnable;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;

import java.util.Map;

/**
 * Reads the operator ID (pyUserIdentifier of the requestor page) of a requestor that another
 * thread may hold, for PRSessionProviderImpl.getOperatorIdOfRequestor.
 */
final class PRSessionProviderImplClosure2 implements EngineRunnable
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final PRSessionProviderImpl mProvider;

  PRSessionProviderImplClosure2(PRSessionProviderImpl aProvider)
  {
    mProvider = aProvider;
  }

  public Object run(IPRRequestor aRequestor, Object aBase1, Object aBase2, Object[] aInputs, Map aInfo)
  {
    // Reads the value from the requestor page of the requestor passed in, not from any requestor
    // held by mProvider, and returns it unconverted.
    return aRequestor.getRequestorPage().getString("pyUserIdentifier");
  }
}
