/*
 * Restarts a listener from its existing ListenerStateImpl. run reads the listener's definition
 * page again by class, name and server, stores it on that same state, then hands the state to
 * ListenerWrapper.launchListener. A failure at either step is logged and becomes Boolean.FALSE
 * instead of an exception, so the caller only sees a true or false outcome.
 */
package com.lanritec.belvarex.integration.engine.internal.services.listener;

import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.session.external.mgmt.EngineRunnable;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;

import java.util.Map;

/**
 * Run with the locked APP requestor: reloads the definition of a stopped listener into its state and launches it again (ListenerStateManagerImpl.start(ListenerStateImpl)). False when the definition cannot be read or the launch fails.
 */
class ListenerStateManagerImplClosure5 implements EngineRunnable
{
  private final ListenerStateManagerImpl mManager;
  private final ListenerStateImpl mState;
  ListenerStateManagerImplClosure5(ListenerStateManagerImpl aManager, ListenerStateImpl aState)
  {
    mManager = aManager;
    mState = aState;
  }

  public Object run(IPRRequestor aRequestor, Object aCaller, Object aPage, Object[] aArguments, Map aInfo)
  {
    PRThread thread = aRequestor.getThread("STANDARD");
    ClipboardPage listenerPage = null;
    try {
      listenerPage = mManager.getListenerPage(thread, mState.getListenerClass(), mState.getListenerName(), mState.getServerName());
    }
    catch (Exception ex) {
      ListenerStateManagerImpl.oLog.error("Failed to start Listener:" + mState.getListenerClass() + "/" + mState.getListenerName(), ex);
      listenerPage = null;
    }
    // A null page, whether getListenerPage returned it or the read threw, ends run here before the
    // state is touched, so a failed read leaves the old page on the state.
    if (listenerPage == null)
      return Boolean.FALSE;

    // The new page goes on the state before launchListener is called, so the relaunch works from
    // the definition just read rather than the old one.
    mState.setPage(listenerPage);
    try {
      ListenerWrapper.launchListener(thread, mState);
      return Boolean.TRUE;
    }
    catch (PRException ex) {
      // Only PRException is caught here; any other runtime exception from the launch still leaves
      // run.
      ListenerStateManagerImpl.oLog.error(ex);
      return Boolean.FALSE;
    }
  }
}
