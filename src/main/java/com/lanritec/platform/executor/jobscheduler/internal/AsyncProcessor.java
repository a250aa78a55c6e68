/*
 * Borrows and returns batch requestors through the session provider; prepareThread and
 * cleanupRequestor form a pair, and each prepared thread's requestor is meant to be handed back
 * through cleanupRequestor.
 */
package com.lanritec.platform.executor.jobscheduler.internal;

import com.lanritec.belvarex.pub.context.PRRequestor;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.session.external.PRSessionProviderForModules;
import com.lanritec.belvarex.session.external.authorization.RequestDescriptor;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;

public class AsyncProcessor
{
  private static final String VERSION = "$Id$";
  private final PRSessionProviderForModules sessionProvider;
  
  public AsyncProcessor(PRSessionProviderForModules sessionProvider)
  {
    this.sessionProvider = sessionProvider;
  }
  
  protected void cleanupRequestor(PRThread prThread)
  {
    // Returns the thread's requestor to the session provider it was borrowed from.
    getSessionProvider().returnRequestor(prThread.getRequestor());
  }
  
  protected PRThread prepareThread()
  {
    // Borrows a BATCH requestor and gets or creates its STANDARD thread with the given flags.
    return ((IPRRequestor)getSessionProvider().borrowRequestor(new RequestDescriptor(PRRequestor.RequestorType.BATCH))).getOrCreateThread("STANDARD", false, true);
  }
  
  protected PRSessionProviderForModules getSessionProvider()
  {
    return this.sessionProvider;
  }
}
