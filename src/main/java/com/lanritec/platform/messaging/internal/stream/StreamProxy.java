/*
 * Hands out one StreamChannel per prefixed stream name from a concurrent map, so all callers
 * asking for the same topic or queue share a channel. The channel creates its stream, publisher
 * and subscriber lazily: the first publish builds the publisher, the first handler opens the
 * subscription and the last one removed closes it. Incoming parts go through receive, which
 * reassembles them with Parts, deserializes the message and passes it to deliver, which picks the
 * handlers.
 */
package com.lanritec.platform.messaging.internal.stream;

import com.google.inject.Inject;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.fnx.stream.api.Publisher;
import com.lanritec.fnx.stream.api.PublisherMessage;
import com.lanritec.fnx.stream.api.SendMessagesResult;
import com.lanritec.fnx.stream.api.SendResult;
import com.lanritec.fnx.stream.api.StreamAPI;
import com.lanritec.fnx.stream.api.Subscriber;
import com.lanritec.fnx.stream.api.SubscriberMessage;
import com.lanritec.fnx.stream.api.Subscription;
import com.lanritec.fnx.stream.api.config.PublisherConfig;
import com.lanritec.fnx.stream.api.config.SubscriberConfig;
import com.lanritec.fnx.stream.spi.model.DeliveryStrategy;
import com.lanritec.platform.messaging.internal.MessagingConfiguration;
import com.lanritec.platform.messaging.messagebus.MessageHandler;
import com.lanritec.platform.messaging.messagebus.internal.Channel;
import com.lanritec.platform.stream.StreamCategory;
import org.apache.commons.lang3.SerializationUtils;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Carries the messaging channels over the stream service. Each channel is a stream of the System
 * category. A message is serialized and, when it is larger than the publisher takes, split into
 * parts sent in order under the message's id; the receiving side keeps the parts until all have
 * come (at most the configured cache expiry) and then hands the message on.
 * <p>
 * A topic is read by every node through a transient subscription of its own, from the latest
 * message on, and each message goes to every handler of the node. A queue is read through one
 * persistent subscription that all nodes share, so each message reaches one node, where it goes to
 * one handler in turn.
 */
public class StreamProxy
{
  private static final String VERSION = ModuleVersion.register("$Id$");

  private static final LogHelper oLog = new LogHelper(StreamProxy.class);

  private static final String TOPIC_STREAM_PREFIX = "messaging-topic-";

  private static final String QUEUE_STREAM_PREFIX = "messaging-queue-";

  /** Message id (16 bytes), part index and part count (4 bytes each). */
  private static final int PART_HEADER_SIZE = 24;

  private final StreamAPI streamAPI;

  private final MessagingConfiguration configuration;

  private final Map<String, StreamChannel<?>> channels = new ConcurrentHashMap<>();

  @Inject
  public StreamProxy(StreamAPI streamAPI, MessagingConfiguration configuration)
  {
    this.streamAPI = streamAPI;
    this.configuration = configuration;
    oLog.infoForced("Messaging runs over the stream service");
  }

  /** The topic channel of the name; channels of one name share their stream and handlers. */
  @SuppressWarnings("unchecked")
  public <T extends Serializable> Channel<T> topic(String name)
  {
    return (Channel<T>) channels.computeIfAbsent(TOPIC_STREAM_PREFIX + name, s -> new StreamChannel<T>(name, s, false));
  }

  /** The queue channel of the name; channels of one name share their stream and handlers. */
  @SuppressWarnings("unchecked")
  public <T extends Serializable> Channel<T> queue(String name)
  {
    return (Channel<T>) channels.computeIfAbsent(QUEUE_STREAM_PREFIX + name, s -> new StreamChannel<T>(name, s, true));
  }

  private final class StreamChannel<E extends Serializable> implements Channel<E>
  {
    private final String name;
    private final String streamName;
    private final boolean queue;
    private final List<MessageHandler<E>> handlers = new CopyOnWriteArrayList<>();
    private final AtomicInteger next = new AtomicInteger();
    /**
     * Partly received messages by id; an entry leaves when its message completes or when
     * dropExpiredParts finds it older than the cache expiry.
     */
    private final Map<UUID, Parts> pending = new ConcurrentHashMap<>();
    private Publisher publisher;
    private Subscriber subscriber;
    private boolean streamCreated;

    StreamChannel(String name, String streamName, boolean queue)
    {
      this.name = name;
      this.streamName = streamName;
      this.queue = queue;
    }

    /**
     * Shares the channel's lock with publisher() and registerMessageHandler, which both call it;
     * join waits until the stream service has created the stream.
     */
    private synchronized void ensureStream()
    {
      if (!streamCreated)
      {
        streamAPI.create().stream(streamName, StreamCategory.SYSTEM.getName()).join();
        streamCreated = true;
      }
    }

    private synchronized Publisher publisher()
    {
      if (publisher == null)
      {
        ensureStream();
        // At-least-once delivery may hand a part over more than once; Parts.add ignores an index
        // it already holds.
        PublisherConfig config = PublisherConfig.forStream(streamName).withDeliveryStrategy(DeliveryStrategy.AtLeastOnce).create();
        publisher = streamAPI.create().publisher("Publisher[" + streamName + "]", config).join();
      }
      return publisher;
    }

    @Override
    public void publish(E message)
    {
      if (message == null)
      {
        throw new NullPointerException();
      }
      byte[] data = SerializationUtils.serialize(message);
      Publisher p = publisher();
      // Payload room per part is the publisher's limit less the 24-byte header: with a limit of
      // 1000 and 2500 bytes of data, room is 976 and count is 3, giving chunks of 976, 976 and 548
      // bytes. If the limit does not exceed the header, the whole message goes as one part.
      int room = p.maxMessageSize() > PART_HEADER_SIZE ? p.maxMessageSize() - PART_HEADER_SIZE : data.length;
      // Math.max keeps an empty payload at one part and avoids dividing by zero when room is 0.
      int count = Math.max(1, (data.length + room - 1) / Math.max(room, 1));
      UUID id = UUID.randomUUID();
      // Each part carries the id both as its message key and at the start of its payload; receive
      // reads it only from the payload.
      byte[] key = toBytes(id);
      List<PublisherMessage> parts = new ArrayList<>(count);
      for (int i = 0; i < count; i++)
      {
        int from = i * room;
        int to = Math.min(data.length, from + room);
        ByteBuffer part = ByteBuffer.allocate(PART_HEADER_SIZE + (to - from));
        part.put(key).putInt(i).putInt(count).put(data, from, to - from);
        parts.add(PublisherMessage.create().withKey(key).withPayload(part.array()));
      }
      // All parts go in one call and join blocks until the results are in; the first failed result
      // is thrown, though other parts may already be on the stream.
      SendMessagesResult result = p.send(parts).join();
      for (SendResult r : result.getResults())
      {
        if (!r.wasSuccessful())
        {
          throw new IllegalStateException("Could not publish message on channel " + name, r.getException());
        }
      }
    }

    @Override
    public synchronized void registerMessageHandler(MessageHandler<E> messageHandler)
    {
      if (messageHandler == null)
      {
        throw new NullPointerException();
      }
      handlers.add(messageHandler);
      // Only the first handler opens a subscription; later handlers share it.
      if (subscriber == null)
      {
        ensureStream();
        // The persistent subscription's name is derived from the stream name, which is what lets
        // every node of a queue join the same one.
        Subscription subscription = queue
            ? streamAPI.create().persistentSubscription("messaging-" + streamName).join()
            : streamAPI.create().transientSubscription().join();
        SubscriberConfig.Builder config = SubscriberConfig.onStreams(streamName).withAutoCommit();
        // A queue reads from the earliest message so that messages published before any node
        // subscribed are still handled; a topic reads from the latest, so a node sees only what is
        // published after it subscribes.
        subscriber = subscription.subscribe(queue ? config.readEarliest().create() : config.readLatest().create(),
            new com.lanritec.fnx.stream.api.MessageHandler()
            {
              @Override
              public void onMessages(List<SubscriberMessage> messages)
              {
                for (SubscriberMessage m : messages)
                {
                  receive(m.payload());
                }
              }

              @Override
              public void onError(Throwable error)
              {
                oLog.error("Reading messages of channel " + name + " failed", error);
              }
            });
      }
    }

    private void receive(byte[] part)
    {
      // Expired partial messages are purged on every incoming part, so cleanup happens only while
      // messages keep arriving.
      dropExpiredParts();
      ByteBuffer in = ByteBuffer.wrap(part);
      // Reads the id back as the two longs toBytes wrote, most significant first, then index and
      // count; the rest is the chunk.
      UUID id = new UUID(in.getLong(), in.getLong());
      int index = in.getInt();
      int count = in.getInt();
      byte[] chunk = new byte[in.remaining()];
      in.get(chunk);
      byte[] data;
      if (count == 1)
      {
        data = chunk;
      }
      else
      {
        Parts parts = pending.computeIfAbsent(id, k -> new Parts(count));
        data = parts.add(index, chunk);
        if (data == null)
        {
          return;
        }
        // The completed entry is removed; a part of it redelivered later starts a new entry, which
        // the expiry purge then removes.
        pending.remove(id);
      }
      E message = SerializationUtils.deserialize(data);
      deliver(message);
    }

    private void dropExpiredParts()
    {
      long expiry = configuration.getCacheExpiry().getTime(TimeUnit.MILLISECONDS);
      long now = System.currentTimeMillis();
      for (Iterator<Parts> it = pending.values().iterator(); it.hasNext();)
      {
        // With an expiry of 60000 ms, an entry whose first part came 61 s ago is dropped, and its
        // message is never delivered.
        if (now - it.next().since > expiry)
        {
          it.remove();
        }
      }
    }

    private void deliver(E message)
    {
      // For a topic the loop walks a snapshot of the copy-on-write list, so a handler changed
      // during delivery does not affect this message.
      List<MessageHandler<E>> current = handlers;
      if (current.isEmpty())
      {
        return;
      }
      if (queue)
      {
        // Round robin over this node's handlers; floorMod keeps the index non-negative once the
        // counter wraps past Integer.MAX_VALUE.
        handle(current.get(Math.floorMod(next.getAndIncrement(), current.size())), message);
      }
      else
      {
        for (MessageHandler<E> handler : current)
        {
          handle(handler, message);
        }
      }
    }

    /**
     * A failure is logged, and the next handler or the next message still runs.
     */
    private void handle(MessageHandler<E> handler, E message)
    {
      try
      {
        handler.onMessage(message);
      }
      catch (RuntimeException e)
      {
        oLog.error("Handling a message of channel " + name + " failed", e);
      }
    }

    @Override
    public synchronized boolean unRegisterMessageHandler(MessageHandler<E> messageHandler)
    {
      if (messageHandler == null)
      {
        throw new NullPointerException();
      }
      boolean removed = handlers.remove(messageHandler);
      // Closing the subscriber along with the last handler stops reading, and a later registration
      // opens a new subscription; for a topic, messages published in between are never seen,
      // because reading restarts from the latest.
      if (handlers.isEmpty() && subscriber != null)
      {
        subscriber.close();
        subscriber = null;
      }
      return removed;
    }

    @Override
    public String getName()
    {
      return name;
    }

    @Override
    public synchronized void destroy()
    {
      // Destroying the channel removes its stream for every node that uses the same name.
      handlers.clear();
      if (subscriber != null)
      {
        subscriber.close();
        subscriber = null;
      }
      // The two-argument remove drops the map entry only if it still points at this channel.
      channels.remove(streamName, this);
      // Deletion waits for the stream service; a later topic or queue call for the name builds a
      // new channel, which creates the stream again.
      streamAPI.alter().stream(streamName).delete().join();
    }
  }

  /** The parts of one split message received so far. */
  private static final class Parts
  {
    /**
     * Arrival time of the first part, from which the expiry is measured.
     */
    final long since = System.currentTimeMillis();
    final byte[][] parts;
    int received;

    Parts(int count)
    {
      parts = new byte[count][];
    }

    /** Adds a part; gives the whole message once every part is in, else null. */
    synchronized byte[] add(int index, byte[] chunk)
    {
      // A part already present is ignored, so received counts distinct indices and a duplicate
      // cannot complete the message early.
      if (parts[index] == null)
      {
        parts[index] = chunk;
        received++;
      }
      if (received < parts.length)
      {
        return null;
      }
      // Parts are joined in index order, whatever order they arrived in: chunks of 976, 976 and
      // 548 bytes give back the original 2500 bytes.
      int size = 0;
      for (byte[] p : parts)
      {
        size += p.length;
      }
      ByteBuffer all = ByteBuffer.allocate(size);
      for (byte[] p : parts)
      {
        all.put(p);
      }
      return all.array();
    }
  }

  private static byte[] toBytes(UUID id)
  {
    // Most significant long first, matching the two getLong calls in receive.
    return ByteBuffer.allocate(16).putLong(id.getMostSignificantBits()).putLong(id.getLeastSignificantBits()).array();
  }
}
