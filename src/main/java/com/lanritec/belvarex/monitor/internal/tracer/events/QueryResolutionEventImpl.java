/*
 * Turns a query resolution into a tracer event and logs it when the session traces the query's
 * event type. The shared instance from getInstance() is only the entry point. Each traced
 * resolution gets a fresh event built from the session's settings.
 */
package com.lanritec.belvarex.monitor.internal.tracer.events;

import com.lanritec.belvarex.monitor.external.tracer.TracerSession;
import com.lanritec.belvarex.monitor.external.tracer.events.QueryResolutionEvent;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Tracer event of a query's resolution (the data store's query alerts): the query's event type
 * and name, the store it resolved to, and the high-level operation and detail messages, when the
 * session traces that event type.
 */
public class QueryResolutionEventImpl extends TraceEventBaseImpl implements QueryResolutionEvent
{
  private static final long serialVersionUID = 1L;

  private static final String VERSION = ModuleVersion.register("$Id: QueryResolutionEventImpl.java $");

  /**
   * Builds the shared entry-point instance only; it is never logged.
   */
  private QueryResolutionEventImpl()
  {
    super();
  }

  private QueryResolutionEventImpl(TracerSession aSession)
  {
    super(aSession.getSettings());
  }

  private final static QueryResolutionEvent gInstance = new QueryResolutionEventImpl();

  public final static QueryResolutionEvent getInstance()
  {
    return gInstance;
  }

  /**
   * The queryName argument is both the event type that is checked and the type written to the
   * event. The queryValue becomes the event key. The clipboard path and string value go into the
   * interaction query parameter and data fields.
   */
  public void logQueryResolutionEvent(TracerSession tracerSession, String queryName, String eventName, String queryValue, String clipboardPath, String stringVal)
  {
    // A null session or an untraced type means nothing is built or logged.
    if (tracerSession != null && tracerSession.isEventTraceable(queryName, null))
    {
      QueryResolutionEventImpl event = new QueryResolutionEventImpl(tracerSession);
      event.setEventType(queryName);
      event.setEventName(eventName);
      event.setEventKey(queryValue);
      event.setInteractionQueryParam(clipboardPath);
      event.setInteractionQueryData(stringVal);
      tracerSession.logTraceEvent(event);
    }
  }
}
