/*
 * Keeps one LocalQueue per name in a map shared by all channels of the provider, so channels of
 * one name see the same items and handlers. Publishing and registering both schedule a drain on
 * one daemon thread, which hands items out round robin while handlers exist and otherwise leaves
 * them waiting.
 */
package com.lanritec.platform.messaging.internal.standalone;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.messaging.internal.QueueProvider;
import com.lanritec.platform.messaging.messagebus.MessageHandler;
import com.lanritec.platform.messaging.messagebus.internal.Channel;

import java.io.Serializable;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Queue channels of a node that runs without a messaging technology: each message published on a
 * queue is taken by one of the handlers registered under the queue's name, in turn. Messages
 * published while no handler is registered wait in the queue for the first one.
 */
public class StandaloneQueueProvider implements QueueProvider
{
  private static final String VERSION = ModuleVersion.register("$Id$");

  private static final LogHelper oLog = new LogHelper(StandaloneQueueProvider.class);

  /**
   * Entries are created lazily by queue() and removed only by destroy.
   */
  private final ConcurrentHashMap<String, LocalQueue> queues = new ConcurrentHashMap<>();

  /**
   * A single thread serves every queue, so drains never overlap and the plain int next is touched
   * by this thread alone; as a daemon it does not keep the JVM alive.
   */
  private final ExecutorService delivery = Executors.newSingleThreadExecutor(r -> {
    Thread t = new Thread(r, "standalone-messaging-queues");
    t.setDaemon(true);
    return t;
  });

  @Override
  public <T extends Serializable> Channel<T> create(String aName, Class<T> payLoadClass)
  {
    checkNotNull(aName);
    checkNotNull(payLoadClass);
    checkArgument(!aName.isEmpty(), "Name of the channel cannot be an empty string");
    return new StandaloneQueue<>(aName);
  }

  /** Items and handlers of one queue name. */
  private static final class LocalQueue
  {
    final ConcurrentLinkedQueue<Object> items = new ConcurrentLinkedQueue<>();
    final List<MessageHandler<?>> handlers = new CopyOnWriteArrayList<>();
    int next;
  }

  private LocalQueue queue(String name)
  {
    return queues.computeIfAbsent(name, n -> new LocalQueue());
  }

  /** Hands the waiting items of the queue to its handlers, one handler per item, in turn. */
  @SuppressWarnings("unchecked")
  private void drain(String name)
  {
    delivery.execute(() -> {
      LocalQueue q = queues.get(name);
      if (q == null)
      {
        return;
      }
      // Loops until no handler is registered or no item is left; items published while there is no
      // handler stay queued for the drain that the next registration triggers.
      while (!q.handlers.isEmpty())
      {
        // A fresh snapshot is taken each round, so handlers added or removed meanwhile count from
        // the next item on.
        Object[] handlers = q.handlers.toArray();
        if (handlers.length == 0)
        {
          return;
        }
        Object item = q.items.poll();
        if (item == null)
        {
          return;
        }
        // floorMod keeps the index in range even after next overflows: with three handlers, next
        // values 0, 1, 2, 3 pick handlers 0, 1, 2, 0, and Integer.MIN_VALUE picks 1.
        MessageHandler<Serializable> handler = (MessageHandler<Serializable>) handlers[Math.floorMod(q.next++, handlers.length)];
        try
        {
          handler.onMessage((Serializable) item);
        }
        catch (RuntimeException e)
        {
          // A failing handler loses its item, but the loop goes on with the next one.
          oLog.error("Exception while reading response", e);
        }
      }
    });
  }

  private final class StandaloneQueue<E extends Serializable> implements Channel<E>
  {
    private final String name;

    StandaloneQueue(String name)
    {
      this.name = name;
    }

    @Override
    public void publish(E message)
    {
      checkNotNull(message);
      queue(name).items.offer(message);
      // Each publish schedules its own drain; one that finds the queue already empty returns at
      // once.
      drain(name);
    }

    @Override
    public void registerMessageHandler(MessageHandler<E> messageHandler)
    {
      checkNotNull(messageHandler);
      queue(name).handlers.add(messageHandler);
      // Draining here delivers items that waited while the queue had no handler.
      drain(name);
    }

    @Override
    public boolean unRegisterMessageHandler(MessageHandler<E> messageHandler)
    {
      checkNotNull(messageHandler);
      // Removing needs no drain, since it can only leave items waiting.
      return queue(name).handlers.remove(messageHandler);
    }

    @Override
    public String getName()
    {
      return name;
    }

    /**
     * A channel used after destroy keeps working, because queue() recreates an empty LocalQueue
     * for the name on its next publish or registration.
     */
    @Override
    public void destroy()
    {
      // Destroying the queue discards all items held in it.
      queues.remove(name);
    }
  }
}
