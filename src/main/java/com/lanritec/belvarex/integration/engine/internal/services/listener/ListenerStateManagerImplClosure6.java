/*
 * Re-reads a listener's definition page and puts it on the listener's existing state, without
 * launching or stopping anything. The lookup uses the class, name and server stored on the state.
 * A failed read is logged, returns Boolean.FALSE and keeps the old page.
 */
package com.lanritec.belvarex.integration.engine.internal.services.listener;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.session.external.mgmt.EngineRunnable;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;

import java.util.Map;

/**
 * Run with the locked APP requestor: reloads a listener's definition into its state, keeping the running instance (ListenerStateManagerImpl.refresh). False when the definition cannot be read; the old page then stays.
 */
class ListenerStateManagerImplClosure6 implements EngineRunnable
{
  private final ListenerStateManagerImpl mManager;
  private final ListenerStateImpl mState;
  ListenerStateManagerImplClosure6(ListenerStateManagerImpl aManager, ListenerStateImpl aState)
  {
    mManager = aManager;
    mState = aState;
  }

  public Object run(IPRRequestor aRequestor, Object aCaller, Object aPage, Object[] aArguments, Map aInfo)
  {
    PRThread thread = aRequestor.getThread("STANDARD");
    // fullID is only used in the error message; e.g. class Foo, name bar, server srv and Java
    // class X give Foo:bar.srv(X).
    String fullID = mState.getListenerClass() + ":" + mState.getListenerName() + "." + mState.getServerName() + "(" + mState.getListenerJavaClass() + ")";
    ClipboardPage listenerPage = null;
    try {
      listenerPage = mManager.getListenerPage(thread, mState.getListenerClass(), mState.getListenerName(), mState.getServerName());
    }
    catch (Exception ex) {
      // Unlike the restart closure, only the id is logged here, not the exception or its stack
      // trace.
      ListenerStateManagerImpl.oLog.error("Failed to retrieve definition for listener: " + fullID);
      listenerPage = null;
    }
    if (listenerPage == null)
      return Boolean.FALSE;
    // Only the page reference on the state is swapped; the listener thread keeps running with
    // whatever configuration it already read.
    mState.setPage(listenerPage);
    return Boolean.TRUE;
  }
}
