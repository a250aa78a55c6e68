/*
 * Keeps a set of handlers per topic name in a map shared by all channels of the provider; publish
 * turns each handler in the current set into one task on a single daemon thread, so handlers run
 * one after another and never on the publisher's thread.
 */
package com.lanritec.platform.messaging.internal.standalone;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.messaging.internal.TopicProvider;
import com.lanritec.platform.messaging.messagebus.MessageHandler;
import com.lanritec.platform.messaging.messagebus.internal.Channel;

import java.io.Serializable;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Topic channels of a node that runs without a messaging technology: a message published on a
 * topic goes to every handler registered on this node under the topic's name. Handlers run on one
 * thread of the provider, in the order the messages were published.
 */
public class StandaloneTopicProvider implements TopicProvider
{
  private static final String VERSION = ModuleVersion.register("$Id$");

  private static final LogHelper oLog = new LogHelper(StandaloneTopicProvider.class);

  /**
   * Sets rather than lists: registering the same handler twice keeps one entry, so it is called
   * once per message.
   */
  private final ConcurrentHashMap<String, Set<MessageHandler<?>>> topics = new ConcurrentHashMap<>();

  private final ExecutorService delivery = Executors.newSingleThreadExecutor(r -> {
    Thread t = new Thread(r, "standalone-messaging-topics");
    t.setDaemon(true);
    return t;
  });

  @Override
  public <T extends Serializable> Channel<T> create(String name, Class<T> payLoadClass)
  {
    checkNotNull(name);
    checkNotNull(payLoadClass);
    checkArgument(!name.isEmpty(), "Name of the channel cannot be an empty string");
    return new StandaloneTopic<>(name);
  }

  private final class StandaloneTopic<E extends Serializable> implements Channel<E>
  {
    private final String name;

    StandaloneTopic(String name)
    {
      this.name = name;
    }

    private Set<MessageHandler<?>> handlers()
    {
      // Creates the set lazily, so a publish with no handler still leaves an empty entry in the
      // map.
      return topics.computeIfAbsent(name, n -> new CopyOnWriteArraySet<>());
    }

    @Override
    @SuppressWarnings("unchecked")
    public void publish(E message)
    {
      checkNotNull(message);
      // The set is iterated as a snapshot, so a handler registered after this point misses the
      // message even though delivery happens later.
      for (MessageHandler<?> handler : handlers())
      {
        // One task per handler, queued in publishing order, so every handler gets an earlier
        // message before a later one.
        delivery.execute(() -> {
          try
          {
            ((MessageHandler<E>) handler).onMessage(message);
          }
          catch (RuntimeException e)
          {
            // A handler failure is logged and does not stop the other queued tasks.
            oLog.error("Message handler of topic " + name + " failed", e);
          }
        });
      }
    }

    @Override
    public void registerMessageHandler(MessageHandler<E> messageHandler)
    {
      checkNotNull(messageHandler);
      handlers().add(messageHandler);
    }

    @Override
    public boolean unRegisterMessageHandler(MessageHandler<E> messageHandler)
    {
      checkNotNull(messageHandler);
      return handlers().remove(messageHandler);
    }

    @Override
    public String getName()
    {
      return name;
    }

    /**
     * A channel used after destroy recreates an empty set through handlers(), so its earlier
     * registrations are lost.
     */
    @Override
    public void destroy()
    {
      // Destroying the topic affects every channel of this node that uses the same name.
      topics.remove(name);
    }
  }
}
