/*
 * Attaches a tracer session to the execution context behind tools and detaches it again, casting
 * tools to IExecutable both times. startTracerSession runs PollForUpdate with a closure over this
 * object and the tracer key, the wait counter and 500 ms, then stores the result on tools even
 * when it is null. endTracerSession disables engine events, deletes the session from the rack if
 * no client is connected, and in its finally block always clears the session from tools.
 */
package com.lanritec.dsm.dnode.impl.dataflow.asyncexecutor;

import com.lanritec.belvarex.monitor.external.tracer.TracerSession;
import com.lanritec.belvarex.monitor.external.tracer.TracerSessionRack;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PollForUpdate;
import com.lanritec.belvarex.pub.TimeCounter;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;

public class TracerUtilsForQueueProcessor {
  private static final String VERSION = ModuleVersion.register("$Id: $");
  private static LogHelper oLog = new LogHelper("QueueProcessorTrace");
  TracerSessionRack sessionRack ;

  public TracerUtilsForQueueProcessor(TracerSessionRack sessionRack) {
    this.sessionRack = sessionRack;
  }

  public TracerSession startTracerSession(PublicAPI tools, String tracerKey, TimeCounter waitCounter) {
    if (oLog.isDebugEnabled()) {
      oLog.debug("Waiting for client to respond");
    }
    TracerSession session = new PollForUpdate<>(new TracerUtilsForQueueProcessorClosure(this, tracerKey),
        waitCounter, 500L).execute();
    if (oLog.isDebugEnabled() && session == null) {
      oLog.debug("Client didn't join even after 5 seconds.");
    }
    ((IExecutable)tools).setTracerSession(session);
    return session;
  }

  public void endTracerSession(PublicAPI tools, String sourceRequestorID, TracerSession traceSession, String tracerKey) {
    try {
      if (traceSession != null) {
        traceSession.disableEngineEvents();
        if (!traceSession.isClientConnected()) {
          sessionRack.deleteSession(tracerKey, sourceRequestorID, false);
        }
        if (oLog.isDebugEnabled()) {
          oLog.debug("Removed session from rack and context");
        }
      }
    } finally {
      ((IExecutable)tools).setTracerSession((TracerSession)null);
    }
  }
}
