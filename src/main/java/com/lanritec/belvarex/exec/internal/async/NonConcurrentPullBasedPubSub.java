/*
 * Keeps an in-memory, pull-based topic. publish appends each message to a list with a rising
 * index, and each subscriber records the index of the last message it read. getMyPendingMessages
 * returns everything newer than that index and then advances it. Pruning runs from publish and
 * from counter increments and drops list head entries at or below the head subscriber's read
 * index; at Long.MAX_VALUE it also renumbers messages and subscribers downward. The map, list and
 * counter are shared and unsynchronized, so concurrent use needs outside locking.
 */
package com.lanritec.belvarex.exec.internal.async;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class NonConcurrentPullBasedPubSub implements SimplePullBasedPubSub
{
  public static final String COPYRIGHT = "Copyright (c) 2014  Acme Corp.";

  public final static String VERSION = ModuleVersion.register ("$Id: NonConcurrentPullBasedPubSub.java 0 2019-10-10 14:58:58Z - $"); //$NON-NLS-1$

  /**
   * Utility class to keep track of subscribers
   */
  class SubscriberEntry
  {
    String mSubscriberId;

    long mLastMessageRead;

    public SubscriberEntry (String aSubscriberId, long aLastMessageRead)
    {
      mSubscriberId = aSubscriberId;
      mLastMessageRead = aLastMessageRead;
    }

    @Override
    public boolean equals (Object aObj)
    {
      if (aObj instanceof SubscriberEntry)
      {
        return mSubscriberId.equals (((SubscriberEntry)aObj).mSubscriberId);
      }
      return false;
    }

    @Override
    public int hashCode ()
    {
      return mSubscriberId.hashCode ();
    }
  }

  class MessageEntry
  {
    String mMessage;

    /**
     * Position in publish order; the first message published gets 1 because the counter is
     * incremented before the entry is created.
     */
    long mIndex;

    public MessageEntry (String aMessage, long aIndex)
    {
      mMessage = aMessage;
      mIndex = aIndex;
    }
  }

  /**
   * Insertion order matters: getMyPendingMessages puts a reader back at the end, so the head entry
   * is the subscriber that subscribed or read least recently.
   */
  Map<String, SubscriberEntry> mSubscribers = new LinkedHashMap<String, SubscriberEntry> ();

  LinkedList<MessageEntry> mMessageList = new LinkedList<MessageEntry> ();

  // Holds last message counter
  private volatile long mMessageCounter = 0L;

  String mTopicName; // for debug purposes only

  private long mPrunedCount = 0;

  public NonConcurrentPullBasedPubSub (String aTopicName)
  {
    mTopicName = aTopicName;
  }

  @Override
  public boolean subscribe (String aUniqueId)
  {
    if (!mSubscribers.containsKey (aUniqueId))
    {
      // A new subscriber starts at the current counter, so it only sees messages published after
      // it subscribes.
      mSubscribers.put (aUniqueId, new SubscriberEntry (aUniqueId, mMessageCounter));
      logDebugMessage ("Added subscription for " + aUniqueId);
      return true;
    }
    logDebugMessage ("Subscription preexists for " + aUniqueId);
    return false;
  }

  @Override
  public boolean unSubscribe (String aUniqueId)
  {
    logDebugMessage ("Trying to unsubscribe " + aUniqueId);
    return mSubscribers.remove (aUniqueId) != null;
  }

  @Override
  public List<String> getMyPendingMessages (String aUniqueId)
  {
    // Removing and re-putting the entry moves it to the end of the insertion order, which changes
    // the entry getLowestUnreadCounter reads.
    SubscriberEntry subscriber = mSubscribers.remove (aUniqueId);
    if (subscriber == null)
    {
      logDebugMessage ("No pending messages found for " + aUniqueId);
      return Collections.emptyList ();
    }
    else
    {
      List<String> returnList = null;
      // Example: counter 7 and last read 4 give 3 unread; the descending iterator yields messages
      // 7, 6, 5, and each is inserted at index 0, so the list reads 5, 6, 7.
      int unreadCount = (int)(mMessageCounter - subscriber.mLastMessageRead);
      if (unreadCount > 0)
      {
        returnList = new LinkedList<String> ();
        Iterator<MessageEntry> descendingIterator = mMessageList.descendingIterator ();
        while (unreadCount != 0)
        {
          unreadCount--;
          returnList.add (0, descendingIterator.next ().mMessage);
        }
        subscriber.mLastMessageRead = mMessageCounter;
      }
      mSubscribers.put (aUniqueId, subscriber);
      logDebugMessage ("Following pending messages found for " + aUniqueId + " " + returnList);
      // With nothing unread the result is null; an unknown id gets an empty list instead.
      return returnList;
    }
  }

  @Override
  public boolean publish (String aMessage)
  {
    // A message published with no subscribers is dropped and not counted.
    if (mSubscribers.isEmpty ())
    {
      logDebugMessage ("Publish fails as there are no subscribers");
      return false;
    }
    // Once more than 100 entries are held, pruning is tried before each new message.
    if (mMessageList.size () > 100)
    {
      pruneMessages (false);
    }
    incrementMessageCounter ();
    mMessageList.addLast (new MessageEntry (aMessage, mMessageCounter));
    logDebugMessage ("Successfully accepted message in to queue: " + aMessage);
    return true;
  }

  /**
   * Increments the message counter performing various actions
   */
  private void incrementMessageCounter ()
  {
    // At the maximum the counter is renumbered by pruning with reset; otherwise every hundredth
    // increment triggers a plain prune, and at 0 pruneMessages returns at once.
    if (mMessageCounter == Long.MAX_VALUE)
    {
      pruneMessages (true);
    }
    else if (mMessageCounter % 100 == 0)
    {
      pruneMessages (false);
    }
    mMessageCounter++;
  }

  /**
   * Removes all values from message list that have been read by all the subscribers. If the aResetCounter
   * flag is true, resets all the values in message list and subscribers to start from 1
   */
  private void pruneMessages (boolean aResetCounter)
  {
    if (mMessageCounter == 0)
    {
      return;
    }
    if (!mMessageList.isEmpty ())
    {
      // The bound is re-read on every pass; entries at or below the head subscriber's read index
      // have been read by it and are dropped from the front.
      while (!mMessageList.isEmpty () && mMessageList.getFirst ().mIndex <= getLowestUnreadCounter ())
      {
        mMessageList.removeFirst ();
        mPrunedCount++;
      }
    }
    else
    {
      return;
    }
    if (aResetCounter)
    {
      logDebugMessage ("Trying to reset message counter");
      Iterator<MessageEntry> messageIterator = mMessageList.iterator ();
      // Example: if the first remaining index is 51, diff is 50, so indices start again at 1, a
      // subscriber at 55 moves to 5, and the counter drops by 49.
      long diff = mMessageList.getFirst ().mIndex - 1;
      while (messageIterator.hasNext ())
      {
        MessageEntry messageEntry = messageIterator.next ();
        messageEntry.mIndex -= diff;
      }
      mMessageCounter = mMessageCounter - diff + 1; // adjust the message counter
      Iterator<Map.Entry<String, SubscriberEntry>> subscriberIterator = mSubscribers.entrySet ().iterator ();
      while (subscriberIterator.hasNext ())
      {
        Map.Entry<String, SubscriberEntry> subscriber = subscriberIterator.next ();
        subscriber.getValue ().mLastMessageRead = subscriber.getValue ().mLastMessageRead - diff;
      }
    }
  }

  /**
   * @returns long value of the last read message by a subscriber who is the
   * slowest among all consumers in terms of consuming messages
   */
  private long getLowestUnreadCounter ()
  {
    // With no subscribers the counter itself is returned, so getTotalMessageCount gives 0.
    if (mSubscribers.isEmpty ())
    {
      return mMessageCounter;
    }
    else
    {
      Iterator<Map.Entry<String,SubscriberEntry>> subscriberIterator = mSubscribers.entrySet ().iterator ();
      return subscriberIterator.next ().getValue ().mLastMessageRead;
    }
  }

  @Override
  public boolean hasPendingMessages (String aUniqueId)
  {
    SubscriberEntry subscriber = mSubscribers.get (aUniqueId);
    if (subscriber != null)
    {
      logDebugMessage ("Pending messages found for " + aUniqueId);
      return mMessageCounter - subscriber.mLastMessageRead > 0;
    }
    logDebugMessage ("No pending messages found for " + aUniqueId);
    return false;
  }

  @Override
  public long getTotalMessageCount ()
  {
    // Number of messages published after the head subscriber's read index.
    return mMessageCounter - getLowestUnreadCounter ();
  }

  public long getPrunedCount ()
  {
    return mPrunedCount;
  }

  @Override
  public void clearSubscriptions ()
  {
    mSubscribers.clear ();
  }

  private void logDebugMessage (String aMessage)
  {
    if (oLog.isDebugEnabled ())
    {
      oLog.debug ("ChannelName: " + mTopicName + " " + aMessage);
    }
  }

  private static final LogHelper oLog = new LogHelper (NonConcurrentPullBasedPubSub.class);
}
