package com.lanritec.belvarex.exec.internal.async;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datagrid.map.DistributedMap;
import com.lanritec.platform.modules.PRModulesProvider;

import java.io.Serializable;

/**
 * 
 * Handles operations relative to the map of subscriber's nodes for each channel.
 *
 */
public class ClusterSubscriptionsManager
{
    private static final String VERSION = ModuleVersion.register("$Id: ClusterSubscriptionsManager.java 194305 2016-05-24 14:42:06Z ChrisTaylor $");
    
    static final LogHelper oLog = new LogHelper(ClusterSubscriptionsManager.class);
    
    /*
     * The notification ecosystem has only one DM with SubscriberNodes
     */
    static final String DEFAULT = "default";
    
    private ClusterSubscriptionsManager(){
        
    }
    
    private static ClusterSubscriptionsManager gInstance;
    /**
     * Returns the singleton instance of the class
     * @return
     */
    public static ClusterSubscriptionsManager getInstance(){
        // The instance is created on first call.
        if(gInstance==null){
            gInstance = new ClusterSubscriptionsManager();
        }
        return gInstance;
    }
    
    /**
     * Registers the current node as a subscriber to the channel passed in the distributed map
     * containing all the subscribers
     *
     * @param aChannel
     */
    public void subscribeNodeForChannel(String aChannel){
        if(aChannel == null){
            oLog.warn("Passed Null channel");
            return;
        }
        SubscribedNodes subscribedNodesSet = null;
        // Read-modify-write under the map lock for this channel. The finally block writes the set
        // back and releases the lock even if adding the node fails.
        try{
            subscribedNodesSet = lockAndGetNodes(aChannel);
            subscribedNodesSet.add(getCurrentNodeID());
            if(oLog.isDebugEnabled())
                oLog.debug("Subscribed current node on: " + aChannel);
        }finally{
            // The put happens before unlock, so the next node to lock this channel sees the
            // updated set.
            setNodesAndUnlock(aChannel,subscribedNodesSet);
        }
    }
    
    private SubscribedNodes lockAndGetNodes(String aChannel) {
        DistributedMap<Serializable,Serializable> subscribedNodesMap =getSubscriberNodesMap();
        // Locks the channel key in the distributed map, so subscribe and unsubscribe on all nodes
        // run one at a time per channel.
        subscribedNodesMap.lock(aChannel);
        SubscribedNodes nodesSet = (SubscribedNodes) subscribedNodesMap.get(aChannel);
        if(nodesSet==null){
            // A channel with no entry yet starts with an empty set. setNodesAndUnlock then stores
            // it in the map.
            nodesSet = new SubscribedNodes();
        }
        return nodesSet;
    }
    
    private void setNodesAndUnlock(String aChannel, SubscribedNodes aNodes){
        DistributedMap<Serializable,Serializable> subscribedNodesMap = getSubscriberNodesMap();
        subscribedNodesMap.put(aChannel,aNodes);
        subscribedNodesMap.unlock(aChannel);
    }
    
    
    
    private String getCurrentNodeID() {
        // Nodes are identified by the node unique id. DistributedMessageSender turns that id back
        // into a cluster UUID.
        return PREngineProvider.getSession().getNodeContainer().getNodeUniqueID();
    }
    
    
    
    
    private DistributedMap getSubscriberNodesMap(){
        return PRModulesProvider.get().getDistributedMapController().getOrCreateDistributedMap(DEFAULT, SubscribedNodes.class, -1);
    }
    /**
     * Unregisters the current node from the channel passed in the distributed map containing all the subscribers
     *
     * @param aChannel
     */
    public void unsubscribeNodeFromChannel(String aChannel){
        if(aChannel == null){
            oLog.warn("Passed Null channel");
            return;
        }
        SubscribedNodes subscribedNodesSet = null;
        try{
            subscribedNodesSet = lockAndGetNodes(aChannel);
            // Removing an id that is not in the set leaves it unchanged. The set is still written
            // back, even when empty.
            subscribedNodesSet.remove(getCurrentNodeID());
            if(oLog.isDebugEnabled())
                oLog.debug("Unsubscribed current node on: "+ aChannel);
        }finally{
            setNodesAndUnlock(aChannel,subscribedNodesSet);
        }
    }

    /**
     * Get the SubscribedNodes set for the given channel. Empty set if nothing exists.
     *
     * @param aChannel
     */
    public SubscribedNodes getAllSubscribedNodesSet(String aChannel){
        DistributedMap<Serializable,Serializable> subscribedNodesMap = getSubscriberNodesMap();
        SubscribedNodes nodesSet = (SubscribedNodes) subscribedNodesMap.get(aChannel);
        // The empty set returned here is not stored in the map.
        return nodesSet!=null?nodesSet:new SubscribedNodes();
    }
    
    /**
     * Reset the distributed map containing all the subscribers
     *
     */
    public void reset(){
        // completely reset the DM, for all channels
        DistributedMap<Serializable,Serializable> subscribedNodesMap = getSubscriberNodesMap();
        // Clears the shared map, which removes subscriptions of every node on every channel.
        subscribedNodesMap.clear();
    }
}
