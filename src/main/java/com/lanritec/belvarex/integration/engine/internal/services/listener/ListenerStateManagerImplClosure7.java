/*
 * Creates a new listener for a JMS MDB by name, through a single EngineRunnable call. The page is
 * read with the fixed MDB listener class and launched with the fixed MDB Java class, so the name
 * is the only input. The caller gets back a state id or null, never an exception.
 */
package com.lanritec.belvarex.integration.engine.internal.services.listener;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.session.external.mgmt.EngineRunnable;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;

import java.util.Map;

/**
 * Run with the locked APP requestor of the tenant: reads the JMS MDB listener of the given name and launches it as an MDB listener (ListenerStateManagerImpl.createMDBListener). Returns the id of the new listener state, which the bean later hands to removeMDBListener; null when the listener cannot be read or launched.
 */
class ListenerStateManagerImplClosure7 implements EngineRunnable
{
  private final ListenerStateManagerImpl mManager;
  private final String mListenerName;
  ListenerStateManagerImplClosure7(ListenerStateManagerImpl aManager, String aListenerName)
  {
    mManager = aManager;
    mListenerName = aListenerName;
  }

  public Object run(IPRRequestor aRequestor, Object aCaller, Object aPage, Object[] aArguments, Map aInfo)
  {
    PRThread thread = aRequestor.getThread("STANDARD");
    try {
      // MDB listeners are looked up under MDB_LISTENER_CLASS with an empty server name, so only
      // the listener name varies between calls.
      ClipboardPage listenerPage = mManager.getListenerPage(thread, ListenerStateManagerImpl.MDB_LISTENER_CLASS, mListenerName, "");
      // This launchListener overload builds and registers a fresh state from the page and Java
      // class, unlike the restart closure, which reuses an existing state.
      ListenerStateImpl ls = ListenerWrapper.launchListener(thread, listenerPage, ListenerStateManagerImpl.MDB_LISTENER_JAVA_CLASS);
      return ls.getListenerStateId();
    }
    catch (Exception ex) {
      // Any exception from the read or the launch ends here, so the caller gets null instead of an
      // id and must check for it.
      ListenerStateManagerImpl.oLog.error("Failed to create MDB listener " + mListenerName, ex);
      return null;
    }
  }
}
