/*
 * Wraps one call to ListenerStateManagerImpl.setBlocking for a single listener, identified by
 * class, name and server. run uses the STANDARD thread of the given requestor and returns the
 * outcome as a Boolean.
 */
package com.lanritec.belvarex.integration.engine.internal.services.listener;

import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.session.external.mgmt.EngineRunnable;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;

import java.util.Map;

/**
 * Run with the locked APP requestor: sets the blocked flag of one listener through its setListenerBlocking activity (ListenerStateManagerImpl.setBlocking).
 */
class ListenerStateManagerImplClosure9 implements EngineRunnable
{
  private final ListenerStateManagerImpl mManager;
  private final String mListenerClass;
  private final String mListenerName;
  private final String mServerName;
  private final boolean mBlocked;
  ListenerStateManagerImplClosure9(ListenerStateManagerImpl aManager, String aListenerClass, String aListenerName, String aServerName, boolean aBlocked)
  {
    mManager = aManager;
    mListenerClass = aListenerClass;
    mListenerName = aListenerName;
    mServerName = aServerName;
    mBlocked = aBlocked;
  }

  public Object run(IPRRequestor aRequestor, Object aCaller, Object aPage, Object[] aArguments, Map aInfo)
  {
    PRThread thread = aRequestor.getThread("STANDARD");
    // The boolean from setBlocking is boxed, because EngineRunnable.run returns an Object.
    return Boolean.valueOf(mManager.setBlocking(thread, mListenerClass, mListenerName, mServerName, mBlocked));
  }
}
