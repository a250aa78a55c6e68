/*
 * Wires the real CoreMessage, CallbackProcessor, TopicManager, DefaultSubscriptionManager,
 * NotificationEngine and NotificationListener over an in-memory IMessagingManager. It subscribes
 * once, publishes two messages and waits on a queue for whatever reaches the callback. The
 * listener learns the engine only after construction, through registerNotificationEngine, and the
 * test makes that call before publishing anything.
 */
package com.lanritec.platform.message.internal.broadcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanritec.platform.message.CoreMessage;
import com.lanritec.platform.message.MessageAPI;
import com.lanritec.platform.message.broadcast.MessageInbound;
import com.lanritec.platform.message.internal.CallbackProcessor;
import com.lanritec.platform.message.internal.broadcast.subscription.DefaultSubscriptionManager;
import com.lanritec.platform.messaging.IMessagingManager;
import com.lanritec.platform.messaging.messagebus.IMessenger;
import com.lanritec.platform.messaging.messagebus.MessageHandler;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * A notification published on a class goes through its broadcast topic and the callback processor
 * to the subscriptions of that class whose condition it meets; the last unsubscribe closes the
 * topic.
 */
public class NotificationEngineTest
{
  /** Topics of one node: a message published on a topic goes to the handlers registered on it. */
  private static class LocalMessaging implements IMessagingManager
  {
    /**
     * Maps each topic name to its handler list; the field is package-visible so the test can check
     * that the topic is emptied after unsubscribing.
     */
    final Map<String, List<MessageHandler>> mHandlers = new HashMap<>();

    @Override
    public synchronized <T extends Serializable> IMessenger<T> getTopic(final String aTopicName, Class<T> aType)
    {
      final List<MessageHandler> handlers = mHandlers.computeIfAbsent(aTopicName, k -> new CopyOnWriteArrayList<>());
      return new IMessenger<T>()
        {
          // Delivers synchronously on the caller's thread, to the handlers in registration order.
          public void publish(T aMessage) { for (MessageHandler h : handlers) h.onMessage(aMessage); }
          public void registerHandler(MessageHandler<T> aHandler) { handlers.add(aHandler); }
          public boolean unregisterHandler(MessageHandler<T> aHandler) { return handlers.remove(aHandler); }
          // Drops every handler but keeps the now empty list in mHandlers, so the map entry is
          // still there for the final assertion.
          public void destroy() { handlers.clear(); }
        };
    }

    @Override
    public <T extends Serializable> IMessenger<T> getQueue(String aQueueName, Class<T> aType)
    {
      throw new UnsupportedOperationException();
    }
  }

  @Test
  public void messageReachesTheSubscriptionsWhoseConditionItMeets() throws Exception
  {
    LocalMessaging messaging = new LocalMessaging();
    // Callbacks go through a processor with one worker thread and room for ten queued tasks, so
    // delivery is awaited below with poll timeouts.
    CoreMessage.init(messaging, new CallbackProcessor(new CallbackProcessor.Settings.Builder().threadPoolSize(1).queueCapacity(10).build()));
    MessageAPI core = CoreMessage.getInstance();
    NotificationListener listener = new NotificationListener();
    TopicManager topics = new TopicManager(core, listener, false);
    DefaultSubscriptionManager subscriptions = new DefaultSubscriptionManager(topics);
    NotificationEngine engine = new NotificationEngine(core, topics, subscriptions, false);
    listener.registerNotificationEngine(engine);

    BlockingQueue<MessageInbound> received = new LinkedBlockingQueue<>();
    // The condition passes only when .pyStatus contains Open, so of the two messages only the
    // second should arrive; the callback just queues what it receives.
    String id = subscriptions.subscribe("Work-Case", m -> m.containsAny(".pyStatus", Arrays.asList("Open")), (m, s) -> received.add(m), null);

    engine.publishMessage(engine.createMessage("{\"pxObjClass\":\"Work-Case\",\"pyStatus\":\"Resolved\"}", null), null);
    engine.publishMessage(engine.createMessage("{\"pxObjClass\":\"Work-Case\",\"pyStatus\":\"Open\"}", null), null);

    MessageInbound message = received.poll(5, TimeUnit.SECONDS);
    assertNotNull(message);
    assertEquals("Work-Case", message.getClassName());
    assertTrue(message.getMessageAsJSON().contains("Open"));
    // A 300 ms wait with nothing arriving shows that the Resolved message was filtered out rather
    // than merely late.
    assertNull(received.poll(300, TimeUnit.MILLISECONDS));

    assertTrue(subscriptions.unsubscribe(id, null));
    // After the last unsubscribe, the Work-Case topic keeps its map entry but has no handlers
    // left.
    assertTrue(messaging.mHandlers.get(topics.getTopicKey("Work-Case", null)).isEmpty());
  }
}
