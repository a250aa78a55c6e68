/*
 * Carries the manager into an engine callback. When the engine runs it, it takes the requestor's
 * STANDARD thread and returns whatever startTypeAll returns for that thread. The caller, page,
 * arguments and info parameters are ignored.
 */
package com.lanritec.belvarex.integration.engine.internal.services.listener;

import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.session.external.mgmt.EngineRunnable;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;

import java.util.Map;

/**
 * Run with the locked APP requestor: starts the listeners of every service type (ListenerStateManagerImpl.startTypeAll).
 */
class ListenerStateManagerImplClosure implements EngineRunnable
{
  private final ListenerStateManagerImpl mManager;
  ListenerStateManagerImplClosure(ListenerStateManagerImpl aManager)
  {
    mManager = aManager;
  }

  public Object run(IPRRequestor aRequestor, Object aCaller, Object aPage, Object[] aArguments, Map aInfo)
  {
    PRThread thread = aRequestor.getThread("STANDARD");
    return mManager.startTypeAll(thread);
  }
}
