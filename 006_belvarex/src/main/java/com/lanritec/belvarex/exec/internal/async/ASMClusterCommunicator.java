/*
 * Tracks per-key subscriptions to a cluster-wide message channel and publishes messages to keys.
 * Subscribing registers a listener with the shared AsyncChannelPublishService instance at most
 * once per cache key and stores the listener it returns in a map. Unsubscribing later passes that
 * stored listener back to remove the subscription.
 */
package com.lanritec.belvarex.exec.internal.async;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.async.AsyncServiceInputData;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.HashMap;
import java.util.Map;

public class ASMClusterCommunicator {

  public static final String VERSION = ModuleVersion
      .register("$Id: ASMClusterCommunicator.java 0 2019-10-10 14:58:58Z - $");
  private static final LogHelper olifecycleLog = new LogHelper("com.lanritec.TRACE.adp_lifecycle");

  private AsyncChannelPublishService mDMS;
  /**
   * Maps each cache key to the listener returned by addSubscription; that returned listener, not
   * the caller's, is what removeSubscription later receives.
   */
  private Map<String, IAsyncChannelMessageListener> mClusterRegistrationIds;

  public ASMClusterCommunicator() {
    mDMS = AsyncChannelPublishService.getInstance();
    mClusterRegistrationIds = new HashMap<>();
  }

  void subscribeToCluster(AsyncServiceInputData aInputData, String aCacheKey, IAsyncChannelMessageListener aMessageListener) {

          if(olifecycleLog.isDebugEnabled())
          {
            olifecycleLog.debug("SubscribeToCluster Occured on Key: " + aCacheKey + PREngineProvider.getSession().getNodeContainer().getNodeUniqueID());
          }

          // A repeated subscribe for an already registered key does nothing, so only the first
          // listener given for a key is added.
          if (!mClusterRegistrationIds.containsKey(aCacheKey))
          {


            IAsyncChannelMessageListener clusterListener = mDMS.addSubscription(aCacheKey, aMessageListener);
            mClusterRegistrationIds.put(aCacheKey, clusterListener);


            if(olifecycleLog.isDebugEnabled())
            {
              olifecycleLog.debug("SubscribeToCluster Occured on Key: " + aCacheKey);
            }
          }
  }

  void unsubscribeFromCluster(String cacheKey) {

      // The stored listener is read before the map entry is removed, since removal would leave
      // nothing to hand to removeSubscription.
      mDMS.removeSubscription(cacheKey, mClusterRegistrationIds.get(cacheKey));
      mClusterRegistrationIds.remove(cacheKey);

      if(olifecycleLog.isDebugEnabled())
      {
        olifecycleLog.debug("Unsubscribed from cluster: " + cacheKey);
      }

  }

  /**
   * The manager argument is ignored; this overload simply delegates.
   */
  public void publishEvent(AsyncServicesManager aAsyncServicesManager, AsyncServiceInputData aInputData,
      String aMessage) {
    publishEvent(aInputData, aMessage);
  }

  public void publishEvent(AsyncServiceInputData aInputData, String aMessage) {

    String cacheKey = aInputData.getCacheKey();

    if(olifecycleLog.isDebugEnabled())
    {
      olifecycleLog.debug("Publish Event Occured on Key: " + cacheKey + " with message:" + aMessage);
    }

    // Publishing does not require that this instance has subscribed to the key.
    mDMS.publish(cacheKey, aMessage);

  }

}
