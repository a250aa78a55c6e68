/*
 * The requestor name is given at construction only for the log message; run passivates whichever
 * requestor it is called with. It always returns null, so the result never tells the caller
 * whether passivation succeeded.
 */
package com.lanritec.belvarex.session.internal.mgmt.base;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.session.external.mgmt.EngineRunnable;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.external.mgmt.PassivationException;

import java.util.Map;

/**
 * Passivates the locked requestor with the calling thread as passivation thread, for
 * NodeRequestorMgt.passivateRequestor(String); a failure is logged with the requestor's name.
 */
final class NodeRequestorMgtClosure3 implements EngineRunnable
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final NodeRequestorMgt mMgt;
  private final String mReqName;

  NodeRequestorMgtClosure3(NodeRequestorMgt aMgt, String aReqName)
  {
    mMgt = aMgt;
    mReqName = aReqName;
  }

  public Object run(IPRRequestor aRequestor, Object aBase1, Object aBase2, Object[] aInputs, Map aInfo)
  {
    try {
      // The passivation thread is the calling thread's context from ThreadContainer, cast to
      // IPRThread.
      mMgt.passivateRequestor(aRequestor, (IPRThread) ThreadContainer.get());
    } catch (PassivationException e) {
      // Only PassivationException is caught; the name is masked before it is logged.
      NodeRequestorMgt.oLog.error("Unable to passivate requestor " + NodeRequestorMgt.mRequestorIdMasker.mask(mReqName), e);
    }
    return null;
  }
}
