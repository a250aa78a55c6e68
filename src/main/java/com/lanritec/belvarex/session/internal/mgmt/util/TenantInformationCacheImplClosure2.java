/*
 * EngineRunnable whose run ignores every argument except the requestor. It takes the requestor's
 * STANDARD thread and delegates to the static
 * TenantInformationCacheImpl.createTenantInformationFromHash, using the hash fixed at
 * construction.
 */
package com.lanritec.belvarex.session.internal.mgmt.util;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.external.mgmt.EngineRunnable;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;

import java.util.Map;

/**
 * Builds the tenant information of a tenant hash on the STANDARD thread of the locked BATCH
 * requestor, for TenantInformationCacheImpl when the calling thread has no PRThread.
 */
final class TenantInformationCacheImplClosure2 implements EngineRunnable
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final TenantInformationCacheImpl mCache;
  private final String mHash;

  TenantInformationCacheImplClosure2(TenantInformationCacheImpl aCache, String aHash)
  {
    mCache = aCache;
    mHash = aHash;
  }

  public Object run(IPRRequestor aRequestor, Object aBase1, Object aBase2, Object[] aInputs, Map aInfo)
  {
    // The factory's result is returned as is, so the runner's caller receives the tenant
    // information object.
    return TenantInformationCacheImpl.createTenantInformationFromHash(aRequestor.getThread("STANDARD"), mHash);
  }
}
