/*
 * Runs the resolver's personal extraction for one encoded access group while the engine holds the
 * requestor locked. The resolver and group are fixed when the closure is built, and run passes the
 * locked requestor to doPersonalExtraction. Whether the call returns or throws, the thread context
 * found on entry is put back.
 */
package com.lanritec.belvarex.exec.internal.basic.staticcontent;

import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.session.external.mgmt.EngineRunnable;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;

import java.util.Map;

/**
 * Run with the requestor locked: re-extracts the requestor's personal rule files for the encoded
 * access group (StaticContentResolverImpl.processRequest, personal extraction).
 */
class StaticContentResolverImplClosure2 implements EngineRunnable
{
  private final StaticContentResolverImpl mResolver;
  private final String mEncodedAccessGroup;
  private final Map mInput;

  StaticContentResolverImplClosure2(StaticContentResolverImpl aResolver, String aEncodedAccessGroup, Map aInput)
  {
    mResolver = aResolver;
    mEncodedAccessGroup = aEncodedAccessGroup;
    mInput = aInput;
  }

  public Object run(IPRRequestor aRequestor, Object aCaller, Object aPage, Object[] aArguments, Map aInfo)
  {
    // The locked requestor swaps in its own thread context: the caller's thread is put back.
    PRThread thread = ThreadContainer.get();
    try
    {
      // The count is boxed as an Integer because run must return an Object; an exception still
      // passes through the finally block first.
      return Integer.valueOf(mResolver.doPersonalExtraction(aRequestor, mEncodedAccessGroup));
    }
    finally
    {
      ThreadContainer.put(thread);
    }
  }
}
