/*
 * A Guava cache removal listener: when a requestor cache entry expires, it unsubscribes every
 * async service recorded in that entry from the async services manager. Removals for any other
 * cause are ignored. Everything is skipped when no manager exists.
 */
package com.lanritec.belvarex.session.internal.engineinterface.service.cache;

import com.google.common.cache.RemovalCause;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.async.IAsyncServicesManager;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.external.async.ServiceEntry;

import java.util.Map;

public class RequestorEvictionListener
  implements RemovalListener<String, RequestorCacheEntry>
{
  private static final String VERSION = ModuleVersion.register("$Id: RequestorEvictionListener.java 135852 2015-05-12 06:30:40Z DevUser $");

  public void onRemoval(RemovalNotification<String, RequestorCacheEntry> removal)
  {
    // Explicit invalidation, replacement or size eviction returns here without unsubscribing
    // anything.
    if (!removal.getCause().equals(RemovalCause.EXPIRED)) {
      return;
    }
    IAsyncServicesManager asm = PREngineProvider.getExec().getAsyncServicesManager();
    if (asm == null) {
      return;
    }
    RequestorCacheEntry cacheEntry = (RequestorCacheEntry)removal.getValue();
    Map <String, ServiceEntry>services = cacheEntry.getServicesAsMap();
    if (services.isEmpty()) {
      return;
    }
    // Each service's input data is what the manager is given to identify the subscription to drop.
    for (ServiceEntry service : services.values())  {
      asm.unSubscribeFromService(service.getmServiceInputData());
    }
  }
}
