/*
 * Lifecycle contract for asynchronously dispatching associate requestor events: initialize,
 * trigger, destroy.
 */
package com.lanritec.platform.web.session.requestor.associaterequestor.internal.asyncevent;

public interface AssociateRequestorAsyncEventManager {

  void initialize();

  void destroy();

  void triggerEvent(AssociateRequestorEvent aEvent);
}
