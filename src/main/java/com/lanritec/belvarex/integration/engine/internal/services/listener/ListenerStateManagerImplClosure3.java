/*
 * Binds a manager, a listener class, its Java class name and a tenant name. When the engine runs
 * it, it calls startListenerType with them on the requestor's STANDARD thread and passes the
 * result back as the callback's return value. The callback's caller, page, arguments and info are
 * ignored.
 */
package com.lanritec.belvarex.integration.engine.internal.services.listener;

import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.session.external.mgmt.EngineRunnable;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;

import java.util.Map;

/**
 * Run with the locked APP requestor of the tenant: starts the listeners of one service type for a tenant, with the result per listener (ListenerStateManagerImpl.startListenerType).
 */
class ListenerStateManagerImplClosure3 implements EngineRunnable
{
  private final ListenerStateManagerImpl mManager;
  private final String mListenerClass;
  private final String mListenerJavaClass;
  private final String mTenantName;
  ListenerStateManagerImplClosure3(ListenerStateManagerImpl aManager, String aListenerClass, String aListenerJavaClass, String aTenantName)
  {
    mManager = aManager;
    mListenerClass = aListenerClass;
    mListenerJavaClass = aListenerJavaClass;
    mTenantName = aTenantName;
  }

  public Object run(IPRRequestor aRequestor, Object aCaller, Object aPage, Object[] aArguments, Map aInfo)
  {
    PRThread thread = aRequestor.getThread("STANDARD");
    return mManager.startListenerType(thread, mListenerClass, mListenerJavaClass, mTenantName);
  }
}
