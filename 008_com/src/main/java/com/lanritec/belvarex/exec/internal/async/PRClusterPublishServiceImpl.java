/*
 * Keeps this node's side of a publish/subscribe scheme that spans a cluster. Local listeners are
 * kept per channel, and the node is registered with the cluster subscription manager while a
 * channel has at least one local listener. Publishing wraps the message with its channel and sends
 * it synchronously to the nodes subscribed to that channel. Incoming messages are handed to the
 * local listeners of their channel. Subscription changes and local delivery take the same
 * per-channel lock.
 */
package com.lanritec.belvarex.exec.internal.async;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.io.Serializable;

final class PRClusterPublishServiceImpl extends AsyncChannelPublishService 
{

    private static final String VERSION = com.lanritec.belvarex.priv.ModuleVersion.register(
    			"$Id: PRClusterPublishServiceImpl.java 186434 2016-04-08 12:06:55Z AlexSample $");
    
    private static final LogHelper oLog = new LogHelper(PRClusterPublishServiceImpl.class);
	private AsyncServicesLockManager mLock;
	private ClusterSubscriptionsManager mClusterSubscriptionsManager;
	private DistributedMessageSender mDistributedMessageSender;
	private LocalListenersManager mLocalListenersManager;

	public PRClusterPublishServiceImpl() {
		
		// All collaborators come from getInstance, so every instance of this service shares one
		// listener registry, one subscription set and one lock manager.
		mLock = AsyncServicesLockManager.getInstance();
		mClusterSubscriptionsManager = ClusterSubscriptionsManager.getInstance();
		mDistributedMessageSender = DistributedMessageSender.getInstance();
		mLocalListenersManager = LocalListenersManager.getInstance();

		
	}
	
	@Override
	public IAsyncChannelMessageListener addSubscription(String aChannelIdentifier, 
			IAsyncChannelMessageListener aListener) {

		IAsyncChannelMessageListener oListener = null;
		if (aListener == null || StringUtils.isBlank(aChannelIdentifier)) {
			return oListener;
		}
		
		try {
			// The lock covers the count, the add and the cluster subscribe together, so two adds
			// on one channel cannot both see zero listeners and subscribe the node twice.
			mLock.lock(aChannelIdentifier);
			boolean firstNodeForChannel = (mLocalListenersManager.getNoOfListeners(aChannelIdentifier) == 0);
		mLocalListenersManager.addListenerToLocalMap(aChannelIdentifier, aListener);
			
		if (firstNodeForChannel) {
			mClusterSubscriptionsManager.subscribeNodeForChannel(aChannelIdentifier);
			}
		} finally {
			mLock.unlock(aChannelIdentifier);
		}
		oListener = aListener;
		return oListener;
	}
	
	@Override
	public boolean removeSubscription(String aChannelIdentifier, IAsyncChannelMessageListener aListener) 
	{
		
		if (StringUtils.isBlank(aChannelIdentifier) || aListener == null) 
		{
			return false;
		}
		
		boolean removed = false;
		try {
			mLock.lock(aChannelIdentifier);
			if (oLog.isDebugEnabled()) {
				oLog.debug("Unsubscribing for " + aChannelIdentifier);
			}
			removed = mLocalListenersManager.removeFromLocalListenersList(aChannelIdentifier, aListener);
			
			// Counted after the removal, so the node leaves the channel only when this call
			// removed a listener and none remain.
			boolean lastNodeForChannel = (mLocalListenersManager.getNoOfListeners(aChannelIdentifier) == 0); 
			if (removed && lastNodeForChannel) {
				mClusterSubscriptionsManager.unsubscribeNodeFromChannel(aChannelIdentifier);
			}
		} finally {
			mLock.unlock(aChannelIdentifier);
		}

		return removed;
		
	}
	
	@Override 
	public <T extends Serializable> boolean publish (String aChannelIdentifier, T aMessage) {
		
		if (aMessage == null || StringUtils.isBlank(aChannelIdentifier)) {
			return false;
		}

		PRClusterMessage messageWrapper = new PRClusterMessage (aChannelIdentifier, aMessage);
		//1. Sender is not holding the lock while sending or removing/adding a subscription
		SubscribedNodes nodes = mClusterSubscriptionsManager.getAllSubscribedNodesSet(aChannelIdentifier);
		// A null set means no node subscribes to this channel, so the message is dropped.
		if (nodes == null) {
			if (oLog.isDebugEnabled()) {
				oLog.debug("Publish failed because no subscribers found for channel: " + aChannelIdentifier);
			}
			return false;
		}
		
		if (oLog.isDebugEnabled()) {
			oLog.debug("Attempting to publish message to nodes: " + nodes.toString());
		}
		// The subscriber set is read without the channel lock, so it reflects subscriptions at the
		// moment of the read.
		return mDistributedMessageSender.sendSyncMessageToNodes(messageWrapper, nodes);
	}

	public void reset() {

		mLocalListenersManager.reset();
		mClusterSubscriptionsManager.reset();

	}

	@Override
	public boolean sendMessageToLocalListeners(PRClusterMessage aMessage) {

		boolean result = false;
		try {
			// Holding the channel lock here stops listeners being added or removed for that
			// channel while the message is handed out.
			mLock.lock(aMessage.getChannelIdentifier());
			result = mLocalListenersManager.sendMessageToListeners(aMessage.getChannelIdentifier(), aMessage.getMessage());
		} finally {
			mLock.unlock(aMessage.getChannelIdentifier());
		}
		
		return result;
	}

}
