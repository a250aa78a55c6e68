/*
 * Answers whether a requestor that the engine holds locked may open one binary file rule instance.
 * The instance is fixed at construction. run asks the requestor's own thread authorization,
 * records the answer in the info map and returns it, then restores the thread context found on
 * entry even if the check throws.
 */
package com.lanritec.belvarex.exec.internal.basic.staticcontent;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.session.external.mgmt.EngineRunnable;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;

import java.util.Map;

/**
 * Run with the requestor locked: checks whether the requestor may open the binary file rule
 * instance, and leaves the answer in the info map under "HaveAccess"
 * (StaticContentResolverImpl.haveAccess).
 */
class StaticContentResolverImplClosure5 implements EngineRunnable
{
  private final String mRequestorID;
  private final ClipboardPage mInstance;

  StaticContentResolverImplClosure5(String aRequestorID, ClipboardPage aInstance)
  {
    mRequestorID = aRequestorID;
    mInstance = aInstance;
  }

  public Object run(IPRRequestor aRequestor, Object aCaller, Object aPage, Object[] aArguments, Map aInfo)
  {
    PRThread thread = ThreadContainer.get();
    try
    {
      // The check uses the locked requestor's thread, not the caller's; the other arguments are
      // passed as they stand.
      Boolean haveAccess = Boolean.valueOf(aRequestor.getThread().getAuthorization().haveAccess(null, "Rule-File-Binary", 5, mInstance));
      // The answer also goes into the info map, so a caller that only holds that map can read it
      // after run returns.
      aInfo.put("HaveAccess", haveAccess);
      return haveAccess;
    }
    finally
    {
      ThreadContainer.put(thread);
    }
  }
}
