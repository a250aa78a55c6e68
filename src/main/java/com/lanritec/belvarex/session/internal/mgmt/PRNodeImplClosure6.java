/*
 * Runs once per requestor as an engine runnable. Each call appends that requestor's page to the
 * shared results property given at construction, so once the node has run it over its requestors,
 * the property holds one page per visit.
 */
package com.lanritec.belvarex.session.internal.mgmt;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.session.external.mgmt.EngineRunnable;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;

import java.util.Map;

/**
 * Adds a requestor's page to the results of the connections list, for
 * PRNodeImpl.getConnectionsList.
 */
final class PRNodeImplClosure6 implements EngineRunnable
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final PRNodeImpl mNode;
  private final PRThread mThread;
  private final ClipboardProperty mResults;

  PRNodeImplClosure6(PRNodeImpl aNode, PRThread aThread, ClipboardProperty aResults)
  {
    mNode = aNode;
    mThread = aThread;
    mResults = aResults;
  }

  public Object run(IPRRequestor aRequestor, Object aBase1, Object aBase2, Object[] aInputs, Map aInfo)
  {
    mResults.add(aRequestor.getRequestorPage());
    // The result is always null; the only effect is the page added to the shared results.
    return null;
  }
}
