/*
 * Checks that a listener added to the singleton handler while an event is being delivered is not
 * called for that event but is kept for the next one.
 */
package com.lanritec.belvarex.session.internal.mgmt;

import static org.junit.Assert.assertEquals;

import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.internal.mgmt.base.RequestorLifeCycleEventListener;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

/**
 * Requestor life cycle listeners of one event.
 */
public class RequestorLifeCycleEventHandlerTest
{
  @Test
  public void listenerAddedWhileEventRunsIsKeptForNextEvent() throws Exception
  {
    final RequestorLifeCycleEventHandler handler = RequestorLifeCycleEventHandler.getInstance();
    final AtomicInteger laterCalls = new AtomicInteger();
    final RequestorLifeCycleEventListener later = new RequestorLifeCycleEventListener()
    {
      public void performEventAction(IPRRequestor requestor) { laterCalls.incrementAndGet(); }
      public Event getEvent() { return Event.AFTER_TIMEOUT; }
    };
    RequestorLifeCycleEventListener first = new RequestorLifeCycleEventListener()
    {
      public void performEventAction(IPRRequestor requestor) { handler.addEventListener(later); }
      public Event getEvent() { return Event.AFTER_TIMEOUT; }
    };
    handler.addEventListener(first);
    try
    {
      handler.triggerEvent(RequestorLifeCycleEventListener.Event.AFTER_TIMEOUT, null);
      handler.removeEventListener(first);
      // Trace: the first trigger runs first, which adds later but does not call it. The second
      // trigger runs only later, so the count is 1. A call to later during the first event would
      // make it 2.
      handler.triggerEvent(RequestorLifeCycleEventListener.Event.AFTER_TIMEOUT, null);

      assertEquals(1, laterCalls.get());
    }
    finally
    {
      // The handler is shared, so both listeners are removed here to keep other tests free of
      // them.
      handler.removeEventListener(first);
      handler.removeEventListener(later);
    }
  }
}
