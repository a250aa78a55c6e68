/*
 * Binds a manager to one listener class and Java class name so the engine can later call startType
 * for just that type on the requestor's STANDARD thread. The result comes back unchanged, and the
 * remaining callback parameters are unused.
 */
package com.lanritec.belvarex.integration.engine.internal.services.listener;

import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.session.external.mgmt.EngineRunnable;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;

import java.util.Map;

/**
 * Run with the locked APP requestor: starts the listeners of one service type (ListenerStateManagerImpl.startType).
 */
class ListenerStateManagerImplClosure2 implements EngineRunnable
{
  private final ListenerStateManagerImpl mManager;
  private final String mListenerClass;
  private final String mListenerJavaClass;
  ListenerStateManagerImplClosure2(ListenerStateManagerImpl aManager, String aListenerClass, String aListenerJavaClass)
  {
    mManager = aManager;
    mListenerClass = aListenerClass;
    mListenerJavaClass = aListenerJavaClass;
  }

  public Object run(IPRRequestor aRequestor, Object aCaller, Object aPage, Object[] aArguments, Map aInfo)
  {
    PRThread thread = aRequestor.getThread("STANDARD");
    return mManager.startType(thread, mListenerClass, mListenerJavaClass);
  }
}
