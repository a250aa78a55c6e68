/*
 * Applies one blocked flag to all listeners of a class on this node. run browses the listener
 * records of that class, keeps those enabled for the current node whose blocked flag differs from
 * the wanted one, and calls setBlocking on the manager for each, identified by pyListenerName and
 * pyServerName. The result only tells whether records were found, not whether each update worked.
 */
package com.lanritec.belvarex.integration.engine.internal.services.listener;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.integration.engine.internal.ServiceDeploymentUtils;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.session.external.mgmt.EngineRunnable;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;

import java.util.List;
import java.util.Map;

/**
 * Run with the locked APP requestor: blocks or unblocks every listener of a type that is enabled for this node and not yet in the wanted state (ListenerStateManagerImpl.setBlockingType). False when the type has no listener records.
 */
class ListenerStateManagerImplClosure8 implements EngineRunnable
{
  private final ListenerStateManagerImpl mManager;
  private final String mListenerClass;
  private final boolean mBlocked;
  ListenerStateManagerImplClosure8(ListenerStateManagerImpl aManager, String aListenerClass, boolean aBlocked)
  {
    mManager = aManager;
    mListenerClass = aListenerClass;
    mBlocked = aBlocked;
  }

  public Object run(IPRRequestor aRequestor, Object aCaller, Object aPage, Object[] aArguments, Map aInfo)
  {
    PRThread thread = aRequestor.getThread("STANDARD");
    // A null list means the type has no listener records; an empty list passes this check, runs no
    // loop and still returns TRUE.
    List<ClipboardPage> listeners = ServiceDeploymentUtils.browseListeners(mListenerClass, thread);
    if (listeners == null) {
      if (ListenerStateManagerImpl.oLog.isDebugEnabled())
        ListenerStateManagerImpl.oLog.debug("No service listeners of type " + mListenerClass + "were found");
      return Boolean.FALSE;
    }
    // The node id is read once and then matched against each record's pyListenerNodes.
    String thisNode = PREngineProvider.getSession().getThisNode();
    for (ClipboardPage listenerPage : listeners) {
      // Both conditions must hold: a listener not enabled on this node is never touched, and one
      // already in the wanted state is skipped. Calling this twice with the same flag therefore
      // updates nothing the second time.
      if (ServiceDeploymentUtils.isListenerEnabled(listenerPage.getProperty("pyListenerNodes"), thisNode) && ServiceDeploymentUtils.isListenerBlocked(listenerPage) != mBlocked) {
        // The boolean from setBlocking is ignored, so one listener that fails neither stops the
        // loop nor changes the return value.
        mManager.setBlocking(thread, mListenerClass, listenerPage.getString("pyListenerName"), listenerPage.getString("pyServerName"), mBlocked);
      }
    }
    return Boolean.TRUE;
  }
}
