package com.lanritec.belvarex.exec.internal.async;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.Serializable;

/**
 * An abstraction layer for publishing events to a channel
 * and registering a listener to listen for events on the channel, along with a method to de-register it
 *
 */
abstract class AsyncChannelPublishService{
    public static final String VERSION = ModuleVersion.register("$Id: AsyncChannelPublishService.java 0 2019-10-10 14:58:58Z - $");    //$NON-NLS-1$

    /**
     * Guarded by the synchronized getInstance; read it only through that method so two threads
     * cannot create two instances.
     */
    private static AsyncChannelPublishService mPublishService;
 
    
    /**
     * class does not allow public initialisation
     */
    AsyncChannelPublishService() {
        //nothing to initialise
    }
    
    /**
     * Lazily creates the cluster based publish service
     * @return the shared instance of AsyncChannelPublishService
     * 
     */
    public static synchronized AsyncChannelPublishService getInstance() {
        // The first caller creates the cluster implementation, and every later caller gets the
        // same instance.
        if (mPublishService == null) {
            mPublishService = new PRClusterPublishServiceImpl();
        }
        return mPublishService;
    }

    /**
     * Publish the message on the channel
     * @param aChannelName name of the channel
     * @param aMessage message to Publish
     * @return true if the message was successfully published, false otherwise
     */
    abstract public <T extends Serializable> boolean publish(String aChannelName, T aMessage);

    /**
     * add the message listener on the channel and subscribe it to receive messages on the channel
     * @param aChannelName channel name
     * @param aMessageListener message listener
     * @return message listener that was subscribed  
     */
    abstract public IAsyncChannelMessageListener addSubscription(String aChannelName, @SuppressWarnings("rawtypes") IAsyncChannelMessageListener aMessageListener);
    
    /**
     * Unsubscribe the message listener for channel
     * @param aChannelName channel to unsubscribe from
     * @param aMessageListener message listener to unsubscribe
     * @return true if unsubscribe was successful, false otherwise
     */
    abstract public boolean removeSubscription(String aChannelName, IAsyncChannelMessageListener aMessageListener); 

	/**
	 * used to send a message locally
	 */
    abstract public boolean sendMessageToLocalListeners(PRClusterMessage aMessage);
}
