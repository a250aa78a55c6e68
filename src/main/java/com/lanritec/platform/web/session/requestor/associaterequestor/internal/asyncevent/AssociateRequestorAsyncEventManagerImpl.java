/*
 * Dispatches associate requestor events on a background thread pool through a Guava asynchronous
 * event bus, with the injected destroy listener registered as subscriber. initialize builds the
 * pool and bus and subscribes to platform shutdown events; until it runs, triggerEvent logs an
 * error and drops the event. destroy undoes that setup once, guarded by the atomic flag, and also
 * runs when a shutdown event with reason prepare_to_stop arrives. Exceptions thrown by subscribers
 * are logged by the nested handler rather than reaching the poster.
 */
package com.lanritec.platform.web.session.requestor.associaterequestor.internal.asyncevent;

import com.google.common.eventbus.AsyncEventBus;
import com.google.common.eventbus.SubscriberExceptionContext;
import com.google.common.eventbus.SubscriberExceptionHandler;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.inject.Inject;
import org.bushe.swing.event.EventBus;
import org.bushe.swing.event.EventSubscriber;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.lifecycle.ShutdownEvent;
import com.lanritec.platform.web.session.requestor.associaterequestor.internal.AssociateRequestorManagerImpl;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class AssociateRequestorAsyncEventManagerImpl implements AssociateRequestorAsyncEventManager, EventSubscriber {

  private static final String VERSION = ModuleVersion.register("$Id:$");
  static final LogHelper oLog = new LogHelper(AssociateRequestorManagerImpl.class);

  static String NAME = "AsyncAsociateRequestorDestroy";

  private AsyncEventBus eventBus;
  private ExecutorService executor;
  private AssociateRequestorDestroyEventListener mListener;
  private AtomicBoolean isInitialized = new AtomicBoolean(false);

  @Inject
  public AssociateRequestorAsyncEventManagerImpl(AssociateRequestorDestroyEventListener aListener) {
    mListener = aListener;
  }

  @Override
  public void initialize() {
    // Pool threads are daemons, so they do not keep the JVM alive, and every thread gets the same
    // name because the format has no placeholder.
    executor = Executors.newScheduledThreadPool(2,
        new ThreadFactoryBuilder().setDaemon(true).setNameFormat(NAME).build());
    eventBus = new AsyncEventBus(executor, new EventBusExceptionHandler());
    eventBus.register(mListener);

    EventBus.subscribe(ShutdownEvent.class, this);
    isInitialized.set(true);
  }

  @Override
  public void destroy() {
    // getAndSet makes teardown run at most once even if destroy is called both explicitly and from
    // a shutdown event, and skips it entirely when initialize never ran.
    if(isInitialized.getAndSet(false)){
      eventBus.unregister(mListener);
      EventBus.unsubscribe(ShutdownEvent.class, this);
      executor.shutdown();
    }
  }

  @Override
  public void triggerEvent(AssociateRequestorEvent aEvent) {
    if (!isInitialized.get()) {
      oLog.error("Async event bus is not yet initialized.");
      return;
    }
    eventBus.post(aEvent);
  }

  public static class EventBusExceptionHandler implements SubscriberExceptionHandler {
    public void handleException(Throwable e, SubscriberExceptionContext context) {
      oLog.error(e, "Problem in executing the event. Thread pool name [%s]. Event [%s], Subscriber [%s]  ",
          NAME, context.getEvent(), context.getSubscriber().getClass().getName());
    }
  }

  @Override
  public void onEvent(Object aEvent) {
    if (aEvent instanceof ShutdownEvent) {
      String reason = ((ShutdownEvent) aEvent).getReason();
      if ("prepare_to_stop".equals(reason)) {
        destroy();
      }
    }
  }

  protected boolean isInitialized() {
    return isInitialized.get();
  }
}
