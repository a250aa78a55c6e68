/*
 * Stateless thread-event processor, shared as a single instance, that clears every page a thread
 * holds in its gateway cache. It reports Startup as its execution kind.
 */
package com.lanritec.belvarex.session.internal.mgmt.util;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.session.external.mgmt.util.IThreadEventProcessor;

public class GatewayCacheChangeEvent implements IThreadEventProcessor
{
  private static final String VERSION = ModuleVersion.register("$Id: GatewayCacheChangeEvent.java 69724 2013-09-24 19:19:02Z ChrisTaylor $");
  private static final long serialVersionUID = 1L;
  private static GatewayCacheChangeEvent gatewayCacheChangeObject = new GatewayCacheChangeEvent();

  private GatewayCacheChangeEvent() {}
  
  public static GatewayCacheChangeEvent getInstance()
  {
    return gatewayCacheChangeObject;
  }

  @Override
  public void processEvent(PRThread aThread)
  {
    // A null thread is skipped instead of causing a failure.
    if (null != aThread)
    {
        aThread.removeAllPagesFromGatewayCache();
    }
  }

  @Override
  public EventExec getEventExec()
  {
    // Returns the same kind on every call, since the instance holds no state that could change it.
    return IThreadEventProcessor.EventExec.Startup;
  }
}
