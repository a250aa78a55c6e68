/*
 * Tracks cluster subscriptions per cache key and publishes messages through the shared
 * AsyncChannelPublishService singleton. Subscribing stores the listener returned by the service so
 * that unsubscribing can hand the same object back, and publishing addresses messages by the input
 * data's cache key.
 */
package com.lanritec.belvarex.exec.internal.async;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.async.AsyncServiceInputData;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.HashMap;
import java.util.Map;

/**
 * A bridge between a pool and a node for registration and message transferring
 * over cluster.
 */
public class ASMClusterCommunicator
{

	private final static String VERSION = ModuleVersion.register("$Id: ASMClusterCommunicator.java 127815 2015-03-12 05:40:51Z SampleAuthor $");
	private static final LogHelper olifecycleLog = new LogHelper("com.lanritec.TRACE.adp_lifecycle");
	
    /**
     * Taken once in the constructor; every subscribe, unsubscribe and publish goes through this
     * one service.
     */
    private AsyncChannelPublishService mDMS; 
    /**
     * Holds the listener returned by addSubscription, not the caller's listener, because
     * removeSubscription is given this stored object.
     */
    private Map<String, IAsyncChannelMessageListener> mClusterRegistrationIds; //<cache key, cluster listener>

    public ASMClusterCommunicator()
    {
        mDMS = AsyncChannelPublishService.getInstance();
        mClusterRegistrationIds = new HashMap<>();
    }

    void subscribeToCluster(AsyncServiceInputData aInputData, String aCacheKey, IAsyncChannelMessageListener aMessageListener)
    {

        if(olifecycleLog.isDebugEnabled())
        olifecycleLog.debug("SubscribeToCluster Occured on Key: " +aCacheKey+ PREngineProvider.getSession().getNodeContainer().getNodeUniqueID());
        // At most one subscription per key: a repeated call with the same key does nothing, even
        // with a different listener.
        if(!mClusterRegistrationIds.containsKey(aCacheKey))
        {
            //subscribe through the async channel publish service.
            IAsyncChannelMessageListener clusterListener = mDMS.addSubscription(aCacheKey, aMessageListener);
            mClusterRegistrationIds.put(aCacheKey, clusterListener);
            
            if(olifecycleLog.isDebugEnabled())
            olifecycleLog.debug("SubscribeToCluster Occured on Key: " +aCacheKey);
        }
    }

    void unsubscribeFromCluster(String cacheKey)
    {
        // For a key never subscribed, get returns null and that null is what is passed on.
        mDMS.removeSubscription(cacheKey, mClusterRegistrationIds.get(cacheKey));
        // Dropping the entry lets a later subscribeToCluster on this key subscribe again.
        mClusterRegistrationIds.remove(cacheKey);
        if(olifecycleLog.isDebugEnabled())
        olifecycleLog.debug("Unsubscribed from cluster: " +cacheKey);
    }

    public void publishEvent(AsyncServicesManager aAsyncServicesManager, AsyncServiceInputData aInputData, String aMessage)
    {
        // The manager argument is ignored; this simply delegates.
        publishEvent(aInputData, aMessage);
    }    
    
    public void publishEvent(AsyncServiceInputData aInputData, String aMessage)
    {
        // The cache key serves as the channel name, the same key that subscribeToCluster registers
        // under.
        String cacheKey = aInputData.getCacheKey();

        if(olifecycleLog.isDebugEnabled())
        olifecycleLog.debug("Publish Event Occured on Key: " +cacheKey+ " with message:" +aMessage);
        mDMS.publish(cacheKey, aMessage);

    }
    

}
