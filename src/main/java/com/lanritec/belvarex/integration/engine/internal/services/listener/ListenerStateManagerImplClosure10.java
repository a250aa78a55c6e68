/*
 * Engine callback holding a manager and one listener state. When run, it fetches the listener's
 * definition page by class, name and server on the requestor's STANDARD thread, swaps that page
 * into the state and launches the listener with it.
 */
package com.lanritec.belvarex.integration.engine.internal.services.listener;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.session.external.mgmt.EngineRunnable;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;

import java.util.Map;

/**
 * Run with the locked APP requestor of the tenant: reloads a listener's definition into its state and launches it again (ListenerStateManagerImpl.startListener). Returns the error message, empty on success.
 */
class ListenerStateManagerImplClosure10 implements EngineRunnable
{
  private final ListenerStateManagerImpl mManager;
  private final ListenerStateImpl mState;
  ListenerStateManagerImplClosure10(ListenerStateManagerImpl aManager, ListenerStateImpl aState)
  {
    mManager = aManager;
    mState = aState;
  }

  public Object run(IPRRequestor aRequestor, Object aCaller, Object aPage, Object[] aArguments, Map aInfo)
  {
    PRThread thread = aRequestor.getThread("STANDARD");
    // Built before the try so that the failure message can name the listener whichever step
    // throws.
    String fullID = mState.getListenerClass() + ":" + mState.getListenerName() + "." + mState.getServerName() + "(" + mState.getListenerJavaClass() + ")";
    try {
      ClipboardPage listenerPage = mManager.getListenerPage(thread, mState.getListenerClass(), mState.getListenerName(), mState.getServerName());
      mState.setPage(listenerPage);
      ListenerWrapper.launchListener(thread, mState);
    }
    catch (Exception ex) {
      String msg = "Failed to start listener " + fullID;
      ListenerStateManagerImpl.oLog.error(msg, ex);
      // Any exception is logged and returned as a message rather than rethrown, so the caller must
      // inspect the result; an empty string means the launch call returned normally.
      return msg + ", " + ex.toString();
    }
    return "";
  }
}
