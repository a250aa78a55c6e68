/*
 * Publishes channel messages across a cluster and delivers them to listeners on this node.
 * Subscribing registers a local listener, and for the channel's first listener it also subscribes
 * this node cluster-wide; removing the last listener unsubscribes the node. publish wraps the
 * payload in a PRClusterMessage and sends it synchronously to every node subscribed to the
 * channel. sendMessageToLocalListeners hands an arriving message to this node's listeners.
 * Listener changes and local delivery for a channel all run under the same per-channel lock.
 */
package com.lanritec.belvarex.exec.internal.async;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.io.Serializable;

final class PRClusterPublishServiceImpl extends AsyncChannelPublishService
{
  public final static String VERSION = ModuleVersion.register ("$Id: PRClusterPublishServiceImpl.java 0 2019-10-10 14:58:58Z - $"); //$NON-NLS-1$

  private AsyncServicesLockManager mLock = AsyncServicesLockManager.getInstance ();

  private ClusterSubscriptionsManager mClusterSubscriptionsManager = ClusterSubscriptionsManager.getInstance ();

  private DistributedMessageSender mDistributedMessageSender = DistributedMessageSender.getInstance ();

  private LocalListenersManager mLocalListenersManager = LocalListenersManager.getInstance ();

  public PRClusterPublishServiceImpl ()
  {
  }

  @Override
  public IAsyncChannelMessageListener addSubscription (String channel, IAsyncChannelMessageListener aListener)
  {
    // A null listener or a blank channel yields null instead of a registration.
    if (aListener == null || StringUtils.isBlank (channel))
    {
      return null;
    }
    try
    {
      mLock.lock (channel);
      // The count is taken before adding, so the cluster subscription is made only when the
      // channel had no local listeners.
      boolean firstListenerForChannel = mLocalListenersManager.getNoOfListeners (channel) == 0;
      mLocalListenersManager.addListenerToLocalMap (channel, aListener);
      if (firstListenerForChannel)
      {
        mClusterSubscriptionsManager.subscribeNodeForChannel (channel);
      }
    }
    finally
    {
      mLock.unlock (channel);
    }
    return aListener;
  }

  @Override
  public boolean removeSubscription (String channel, IAsyncChannelMessageListener aListener)
  {
    if (StringUtils.isBlank (channel) || aListener == null)
    {
      return false;
    }
    boolean removed = false;
    try
    {
      mLock.lock (channel);

      if (oLog.isDebugEnabled ())
      {
        oLog.debug ("Unsubscribing for " + channel);
      }
      removed = mLocalListenersManager.removeFromLocalListenersList (channel, aListener);
      boolean lastListenerForChannel = mLocalListenersManager.getNoOfListeners (channel) == 0;
      // Both conditions are needed: a failed removal leaves the node subscription alone even when
      // no listeners remain.
      if (removed && lastListenerForChannel)
      {
        mClusterSubscriptionsManager.unsubscribeNodeFromChannel (channel);
      }
    }
    finally
    {
      mLock.unlock (channel);
    }
    return removed;
  }

  @Override
  public <T extends Serializable> boolean publish (String aChannel, T aMessage)
  {
    if (aMessage == null || StringUtils.isBlank (aChannel))
    {
      return false;
    }
    PRClusterMessage messageWrapper = new PRClusterMessage<T> (aChannel, aMessage);
    SubscribedNodes nodes = mClusterSubscriptionsManager.getAllSubscribedNodesSet (aChannel);
    // No node set for the channel means no subscribers, so nothing is sent.
    if (nodes == null)
    {
      if (oLog.isDebugEnabled ())
      {
        oLog.debug ("Publish failed because no subscribers found for channel: " + aChannel);
      }
      return false;
    }
    if (oLog.isDebugEnabled ())
    {
      oLog.debug ("Attempting to publish message to nodes: " + nodes.toString ());
    }
    return mDistributedMessageSender.sendSyncMessageToNodes (messageWrapper, nodes);
  }

  public void reset ()
  {
    mLocalListenersManager.reset ();
    mClusterSubscriptionsManager.reset ();
  }

  @Override
  public boolean sendMessageToLocalListeners (PRClusterMessage aMessage)
  {
    try
    {
      // Locking on the message's channel keeps delivery from overlapping listener changes on that
      // channel.
      mLock.lock (aMessage.getChannelIdentifier ());
      return mLocalListenersManager.sendMessageToListeners (aMessage.getChannelIdentifier (), aMessage.getMessage ());
    }
    finally
    {
      mLock.unlock (aMessage.getChannelIdentifier ());
    }
  }

  private static final LogHelper oLog = new LogHelper (PRClusterPublishServiceImpl.class);
}
