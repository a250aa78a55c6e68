/*
 * Receives associate requestor events from the asynchronous bus and, for each one, runs the
 * cleanup task against that requestor through the session provider's locked-requestor call, so
 * cleanup happens off the posting thread.
 */
package com.lanritec.platform.web.session.requestor.associaterequestor.internal.asyncevent;

import com.google.common.eventbus.Subscribe;
import com.google.inject.Inject;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.external.PRSessionProviderForModules;
import com.lanritec.platform.web.session.requestor.associaterequestor.internal.AssociateRequestorManagerImpl;

public class AssociateRequestorDestroyEventListener {
  private static final String VERSION = ModuleVersion.register("$Id:$");
  private static final LogHelper oLog = new LogHelper(AssociateRequestorManagerImpl.class);

  PRSessionProviderForModules mSessionProvider;

  @Inject
  public AssociateRequestorDestroyEventListener(PRSessionProviderForModules aSessionProvider) {
    mSessionProvider = aSessionProvider;
  }

  /**
   * Subscribe makes this the bus handler for AssociateRequestorEvent; exceptions escaping it go to
   * the bus's exception handler, not to the poster.
   */
  @Subscribe
  public void destroyAssociateRequestor(AssociateRequestorEvent aEvent) {
    String requestorId = aEvent.getRequestorId();
    oLog.debug("Associate requestor [%s] being destroyed", requestorId);
    mSessionProvider.doWithRequestorLocked(requestorId, 0, -1L, null, null, null, null,
        new AssociateRequestorCleanupTask(), true, false, null);
  }
}
