package com.lanritec.belvarex.exec.internal.async;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRDistributedMap;
import com.lanritec.belvarex.pub.context.PRDistributedObjectManager;

import java.io.Serializable;

/**
 * This class acts as manager for Working with DistributedMap and managing subscribers
 * for each channel
 * 
 *
 */
public class ClusterSubscriptionsManager
{

  public static final String                  COPYRIGHT       = "Copyright (c) 2015  Pegasystems Inc.";
  public static final String                  VERSION         = ModuleVersion.register("$Id: ClusterSubscriptionsManager.java 0 2019-10-10 14:58:58Z - $");

  static final LogHelper                      oLog            = new LogHelper(ClusterSubscriptionsManager.class);
  static final String                         DEFAULT         = "default";
  
  /**
   * Unique Instance of Manager
   */
  private static ClusterSubscriptionsManager  gInstance;
  
  /**
   * Reference to the DistributedObjectManager object. 
   */
  PRDistributedObjectManager                  mDistributedObjectManager;
  
  /**
   * Gets instance of manager. Only creates one per node
   * 
   * @return - instance of the manager
   */
  public static ClusterSubscriptionsManager getInstance() 
  {
    if(gInstance == null)
    {
      gInstance = new ClusterSubscriptionsManager();
    }
  
    return gInstance;
  }

  /**
   * single instance per node
   */
  private ClusterSubscriptionsManager()
  {
	mDistributedObjectManager = PREngineProvider.getCluster().getInstance().getDistributedObjectManager();
  }
  
  /**
   * Adds current nodeID to the set for that channel.
   * 
   * @param aChannel - The channel
   */
  public void subscribeNodeForChannel(String aChannel)
  {
    if(aChannel == null)
    {
      oLog.warn("Passed Null channel");
      return;
    }
    
    SubscribedNodes nodes = null;
    try
    {
      /**
       * Lock the channel and get existing nodes
       */
      nodes = lockAndGetNodes(aChannel);
      
      /**
       * Get the ID of the node and set it in the set of nodes
       */
      nodes.add(getCurrentNodeID());
      if(oLog.isDebugEnabled()) 
      {
        oLog.debug("Subscribed current node on: " + aChannel);
      }
    }
    finally
    {
      // If lockAndGetNodes throws, nodes is still null here and it has already released any lock it
      // took, so nothing is put or unlocked.
      if(nodes != null)
      {
        setNodesAndUnlock(aChannel, nodes);
      }
    }
  }

  /**
   * Function to return the existing SubscribedNodes and take a lock using the Map
   * 
   * @param aChannel
   * @return the Subscribednodes
   */
  private SubscribedNodes lockAndGetNodes(String aChannel)
  {
    /**
     * Get the distributed map
     */
    PRDistributedMap<Serializable, Serializable> subscribedNodesMap = getSubscriberNodesMap();
    /**
     * Lock the channel using the map
     */
    subscribedNodesMap.lock(aChannel);
    /**
     * Get the existing SubscribedNodes for the channel
     */
    SubscribedNodes nodes;
    try
    {
      nodes = (SubscribedNodes)subscribedNodesMap.get(aChannel);
    }
    catch(RuntimeException e)
    {
      subscribedNodesMap.unlock(aChannel);
      throw e;
    }
    
    if(nodes == null){
      nodes = new SubscribedNodes();
    }
    
    return nodes;
  }
  /**
   * The put comes before the unlock so the next lock holder sees the updated set.
   */
  private void setNodesAndUnlock(String aChannel, SubscribedNodes aNodes) 
  {
    PRDistributedMap<Serializable, Serializable> subscribedNodesMap = getSubscriberNodesMap();
    subscribedNodesMap.put(aChannel, aNodes);
    subscribedNodesMap.unlock(aChannel);
  }


  /**
   * Gets the current nodeID
   * 
   * @return - nodeID
   */
  private String getCurrentNodeID()
  {
    return PREngineProvider.getSession().getNodeContainer().getNodeUniqueID();
  }

  /**
   * Gets the DistributedMap instance.
   * 
   * @return - DistributedMap instance to work on
   */
  private PRDistributedMap getSubscriberNodesMap()
  {
    // Every channel shares the one map named "default", with channel names as keys.
    return mDistributedObjectManager.getDistributedMap(DEFAULT, SubscribedNodes.class, -1);
  }

  /**
   * Remove the subscriptions for this node in this channel
   * 
   * @param aChannel
   */
  public void unsubscribeNodeFromChannel(String aChannel)
  {
    if(aChannel == null)
    {
      oLog.warn("Passed Null channel");
      return;
    }

    SubscribedNodes nodes = null;
    try
    {
      nodes = lockAndGetNodes(aChannel);
      nodes.remove(getCurrentNodeID());
      if(oLog.isDebugEnabled()) 
      {
        oLog.debug("Unsubscribed current node on: " + aChannel);
      }
    }
    finally
    {
      if(nodes != null)
      {
        setNodesAndUnlock(aChannel, nodes);
      }
    }
  }

  /**
   * Get all of the SubscribedNodes. Wrapped in a new SubscribedNodes in case a null value is returned
   * 
   * @param aChannel The channel to search for
   * @return - SubscribedNodes object
   */
  public SubscribedNodes getAllSubscribedNodesSet(String aChannel)
  {
    // This read takes no lock, so a subscribe or unsubscribe running at the same time may or may
    // not be visible.
    PRDistributedMap<Serializable, Serializable> subscribedNodesMap = getSubscriberNodesMap();
    SubscribedNodes nodes = (SubscribedNodes)subscribedNodesMap.get(aChannel);
    return nodes != null ? nodes : new SubscribedNodes();
  }

  /**
   * Clears the shared map, which removes the subscriptions of every node, not only this one.
   */
  public void reset() 
  {
    PRDistributedMap<Serializable, Serializable> subscribedNodesMap = getSubscriberNodesMap();
    subscribedNodesMap.clear();
  }

}
