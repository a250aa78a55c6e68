/*
 * Reorders cluster messages per channel. addMessage puts each message into a priority queue sorted
 * by sequence number. peek and poll release the head only once its sequence is no greater than the
 * next sequence the channel is waiting for. poll advances that expected value to the released
 * sequence plus one. Work on one channel runs under a per-channel key lock, and a single shared
 * instance comes from getInstance.
 */
package com.lanritec.belvarex.exec.internal.async;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.util.KeybasedLock;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.PriorityQueue;

class PRClusterMessageSequencer
{
  public final static String VERSION = ModuleVersion.register ("$Id: PRClusterMessageSequencer.java 0 2019-10-10 14:58:58Z - $"); //$NON-NLS-1$

  private static PRClusterMessageSequencer gInstance = null;

  private KeybasedLock mLock = new KeybasedLock ();

  /**
   * Next sequence awaited per channel; it is set to 0 when the channel's queue is first created.
   */
  private final Map<String, Long> mCountMap = Collections.synchronizedMap (new HashMap<String, Long> ());

  private final Map<String, PriorityQueue<PRClusterMessage>> mMessageMap =
    Collections.synchronizedMap (new HashMap<String, PriorityQueue<PRClusterMessage>> ());

  private final SequenceComparator mComparator = new SequenceComparator ();

  private PRClusterMessageSequencer ()
  {
  }

  /**
   * Synchronized lazy creation, so only one instance is ever made.
   */
  static synchronized PRClusterMessageSequencer getInstance ()
  {
    if (gInstance == null)
    {
      gInstance = new PRClusterMessageSequencer ();
    }
    return gInstance;
  }

  private class SequenceComparator implements Comparator<PRClusterMessage>
  {

    @Override
    public int compare (PRClusterMessage aO1, PRClusterMessage aO2)
    {
      if (aO1 == null || aO2 == null)
      {
        throw new IllegalArgumentException ("message cannot be null");
      }
      // Orders by ascending sequence, so the queue head is the lowest sequence held.
      return aO1.getUniqueSequence () > aO2.getUniqueSequence ()
        ? 1 : (aO1.getUniqueSequence () == aO2.getUniqueSequence () ? 0: -1);
    }
  }

  public void reset (String aChannel)
  {
    try
    {
      mLock.lock (aChannel);
      mMessageMap.remove (aChannel);
      mCountMap.remove (aChannel);
    }
    finally
    {
      mLock.unlock (aChannel);
    }
  }

  /**
   * Clears all channels without taking any channel lock.
   */
  public void reset ()
  {
    mMessageMap.clear ();
    mCountMap.clear ();
  }

  public PRClusterMessage peek (String aChannel)
  {
    if (aChannel == null)
    {
      return null;
    }
    try
    {
      mLock.lock (aChannel);
      PriorityQueue<PRClusterMessage> chnQueue = mMessageMap.get (aChannel);
      if (chnQueue == null)
      {
        return null;
      }
      Long waitMessageSequence = mCountMap.get (aChannel);
      PRClusterMessage message = chnQueue.peek ();
      if (message == null)
      {
        return null;
      }
      // Example: awaiting 0 with sequences 1 and 2 queued returns null until 0 arrives; a sequence
      // below the awaited value is also released.
      if (message.getUniqueSequence () <= waitMessageSequence)
      {
        return message;
      }
      return null;
    }
    finally
    {
      mLock.unlock (aChannel);
    }
  }

  public PRClusterMessage poll (String aChannel)
  {
    if (aChannel == null)
    {
      return null;
    }
    try
    {
      mLock.lock (aChannel);
      PRClusterMessage message = peek (aChannel);
      if (message == null)
      {
        return null;
      }
      // After releasing sequence 5 the channel waits for 6.
      mCountMap.put (aChannel, message.getUniqueSequence () + 1);
      return mMessageMap.get (aChannel).poll ();
    }
    finally
    {
      mLock.unlock (aChannel);
    }
  }

  public boolean addMessage (String aChannel, PRClusterMessage aMessage)
  {
    boolean result = false;
    if (aChannel == null || aMessage == null)
    {
      return result;
    }
    try
    {
      mLock.lock (aChannel);
      PriorityQueue<PRClusterMessage> chnQueue = mMessageMap.get (aChannel);
      if (chnQueue == null)
      {
        chnQueue = new PriorityQueue<PRClusterMessage> (1, mComparator);
        mMessageMap.put (aChannel, chnQueue);
        mCountMap.put (aChannel, new Long (0));
      }
      result = chnQueue.offer (aMessage);
    }
    finally
    {
      mLock.unlock (aChannel);
    }
    return result;
  }

  /**
   * Both getters return the live synchronized maps, so changes made by callers affect sequencing.
   */
  public Map<String, Long> getCountMap ()
  {
    return mCountMap;
  }

  public Map<String, PriorityQueue<PRClusterMessage>> getMessageMap ()
  {
    return mMessageMap;
  }
}
