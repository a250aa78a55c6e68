/*
 * Adapts the static topic API of the Bushe EventBus library to IEventBus. Registration wraps each
 * handler in one topic subscriber, stored per handler instance so that unregistering can pass the
 * same subscriber back. Posting stamps the event with the current time and then publishes it to
 * each named topic. Every call rejects a null event or handler and an empty topic list.
 */
package com.lanritec.platform.diagnostic.internal;

import com.google.common.base.Preconditions;
import org.bushe.swing.event.EventBus;
import org.bushe.swing.event.EventTopicSubscriber;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.diagnostic.event.Event;
import com.lanritec.platform.diagnostic.event.Payload;
import com.lanritec.platform.diagnostic.eventhandler.EventHandler;

import java.time.Instant;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

public class LocalBuscheEventBus implements IEventBus {
  private static final String VERSION = ModuleVersion
      .register("$Id: MessageBusImpl.java 203443 2019-01-09  devuser $");
  /**
   * Keyed by handler instance, so each registered handler keeps its own subscriber.
   */
  private final Map<EventHandler<?>, EventTopicSubscriber> handlerSubscribers =
      Collections.synchronizedMap(new IdentityHashMap<>());

  @Override
  public <E extends Payload> void post(Event<E> anEvent, String... anEventType) {
    Preconditions.checkNotNull(anEvent);
    Preconditions.checkArgument(anEventType.length > 0);
    // The time is set once before the loop, so every topic receives the same instance carrying the
    // same timestamp.
    anEvent.setTimeStamp(Instant.now());
    for (String topicToPublish : anEventType) {
      EventBus.publish(topicToPublish, anEvent);
    }
  }

  @Override
  public <T extends Event<? extends Payload>> void registerHandler(EventHandler<T> anEventHandler,
      String... anEventType) {
    Preconditions.checkNotNull(anEventHandler);
    Preconditions.checkArgument(anEventType.length > 0);
    // The cast is unchecked, so whatever object is published on the topic is passed to the handler
    // without its concrete event type being verified.
    EventTopicSubscriber eventTopicSubscriber = new EventTopicSubscriber() {
      @SuppressWarnings("unchecked")
      @Override
      public void onEvent(String s, Object anEvent) {
        anEventHandler.onMessage((T) anEvent);
      }
    };
    // A second registration of the same instance replaces the stored subscriber, so unregister
    // then reaches only the newest one.
    handlerSubscribers.put(anEventHandler, eventTopicSubscriber);
    for (String aTopic : anEventType) {
      EventBus.subscribe(aTopic, eventTopicSubscriber);
    }
  }

  @Override
  public void unregisterHandler(EventHandler<?> anEventHandler, String... anEventType) {
    Preconditions.checkNotNull(anEventHandler);
    Preconditions.checkArgument(anEventType.length > 0);
    // Lookup is by instance: only the subscriber stored for this handler is unregistered.
    EventTopicSubscriber eventSubscriber = handlerSubscribers.get(anEventHandler);
    // An unknown handler is silently ignored.
    if (eventSubscriber == null) {
      return;
    }
    // The map entry stays after unsubscribing, so the handler can later be removed from other
    // topics with the same subscriber.
    for (String et : anEventType) {
      EventBus.unsubscribe(et, eventSubscriber);
    }
  }
}
