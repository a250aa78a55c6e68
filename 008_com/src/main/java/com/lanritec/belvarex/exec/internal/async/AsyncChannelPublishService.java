package com.lanritec.belvarex.exec.internal.async;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.Serializable;

/**
* A Facade pattern for the internal service that takes care of publishing and subscribing for the PRCluster Channels.
*
*/
abstract class AsyncChannelPublishService
{

private static final String VERSION = ModuleVersion.register("$Id: AsyncChannelPublishService.java 186434 2016-04-08 12:06:55Z AlexSmith $"); //$NON-NLS-1$


/**
* The singleton instance of this class
*/
private static AsyncChannelPublishService mPublishService;

/**
* @return The singleton instance of this class
*/
public static synchronized AsyncChannelPublishService getInstance()
{
  // Created lazily on first call and never replaced afterwards; the synchronized method keeps
  // concurrent first callers from building two instances.
  if (mPublishService == null)
  {
    // Always the PRCluster implementation, so callers of this facade never choose a transport
    // themselves.
    mPublishService = new PRClusterPublishServiceImpl();
  }

  // Every caller receives the same shared instance, so implementations must tolerate concurrent
  // publish and subscription calls.
  return mPublishService;
}

/**
* Sends a message that should be published to the channel on the cluster.
* @param aChannelName The name of Channel that is to be used
* @param aMessage The message which should be sent
* @return true, if the message is successfully published
*/
public abstract <T extends Serializable> boolean publish(String aChannelName, T aMessage);

/**
* Adds the listener to the local list of subscribers for the particular channel
* @param aChannelName The name of channel for which the subscription is to be done
* @param aListener The listener that is being added
* @return the listener for the channel
*/
public abstract IAsyncChannelMessageListener addSubscription(String aChannelName, IAsyncChannelMessageListener aListener);

/**
* Removes the subscription for the particular channel name
* @param aChannelName The name of the channel for which the subscription is to be removed
* @param aListener The listener to be removed
* @return true, if the listener is successfully removed
*/
public abstract boolean removeSubscription(String aChannelName, IAsyncChannelMessageListener aListener);

/**
* Delivers the message to the local listeners.
* @param aMessage The message that is to be sent
* @return true, if the message is successfully sent
*/
public abstract boolean sendMessageToLocalListeners(PRClusterMessage aMessage);

}
