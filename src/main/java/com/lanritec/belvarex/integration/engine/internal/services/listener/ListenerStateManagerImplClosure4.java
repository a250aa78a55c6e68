/*
 * Wraps one call to ListenerStateManagerImpl.start so it can be run as an EngineRunnable. The
 * constructor captures the manager and the listener's class, name, server and Java class. run then
 * passes them on together with the STANDARD thread of the requestor it is given.
 */
package com.lanritec.belvarex.integration.engine.internal.services.listener;

import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.session.external.mgmt.EngineRunnable;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;

import java.util.Map;

/**
 * Run with the locked APP requestor: starts one listener by class, name and server (ListenerStateManagerImpl.start).
 */
class ListenerStateManagerImplClosure4 implements EngineRunnable
{
  private final ListenerStateManagerImpl mManager;
  private final String mListenerClass;
  private final String mListenerName;
  private final String mServerName;
  private final String mListenerJavaClass;
  ListenerStateManagerImplClosure4(ListenerStateManagerImpl aManager, String aListenerClass, String aListenerName, String aServerName, String aListenerJavaClass)
  {
    mManager = aManager;
    mListenerClass = aListenerClass;
    mListenerName = aListenerName;
    mServerName = aServerName;
    mListenerJavaClass = aListenerJavaClass;
  }

  public Object run(IPRRequestor aRequestor, Object aCaller, Object aPage, Object[] aArguments, Map aInfo)
  {
    // run ignores its caller, page, arguments and info parameters; only the requestor supplies
    // anything, namely the thread that start works on.
    PRThread thread = aRequestor.getThread("STANDARD");
    // Whatever start returns is handed back unchanged as run's result.
    return mManager.start(thread, mListenerClass, mListenerName, mServerName, mListenerJavaClass);
  }
}
