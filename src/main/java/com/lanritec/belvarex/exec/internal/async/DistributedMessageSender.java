package com.lanritec.belvarex.exec.internal.async;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.ClusterExecutor;
import com.lanritec.belvarex.pub.context.PRCluster;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * This class acts as manager for sending Distributed messages wrapped in a PRClusterMessage
 * to all nodes that are subscribed to that channel. It is synchronous and blocking
 * 
 *
 */
public class DistributedMessageSender
{

  public static final String                      COPYRIGHT       = "Copyright (c) 2015  Pegasystems Inc.";
  public static final String                      VERSION         = ModuleVersion.register("$Id: DistributedMessageSender.java 0 2019-10-10 14:58:58Z - $");

  final static LogHelper                          oLog            = new LogHelper(DistributedMessageSender.class);
  
  private ClusterExecutor                         mDistributedExecutor;
  
  /**
   * Unique Instance of Manager
   */
  private static DistributedMessageSender         gInstance;
  
  /**
   * Reference to the PRCluster object.
   */
  private PRCluster                               mClusterInstance;
  
  /**
   * Get the instance of the DistributedMessageSender
   * 
   * @return - DistrubutedMessageSender
   */
  public static DistributedMessageSender getInstance() 
  {
    if(gInstance == null)
    {
      gInstance = new DistributedMessageSender();
    }
  
    return gInstance;
  }
  
  /**
   * Grab the instance of the DistributedExecutor & PRCluster at creation
   */
  private DistributedMessageSender()
  {
    mClusterInstance = PREngineProvider.getCluster().getInstance(); 
    mDistributedExecutor = PREngineProvider.getCluster().getInstance().getDistributedExecutor();
  }
  
  
  /**
   * Sends a Distributed Message to all nodes that are subscribed. This method
   * is synchronous and will block until all messages are sent.
   * 
   * @param messageWrapper - PRClusterMessage wrapper containing the message and channel info
   * @param nodes - Set of nodes subscribed to the channel (can be empty but not null)
   * @return - True if all messages were sent correctly. False otherwise
   */
  public <T extends Serializable> boolean sendSyncMessageToNodes(PRClusterMessage<T> messageWrapper, SubscribedNodes nodes)
  {
    if(messageWrapper == null || nodes == null)
    {
      return false;
    }
    
    List<ListenableFuture<Boolean>> futures = startAsyncSendToNodes(messageWrapper, nodes);
    
    return hasSuccessfullySentToAll(messageWrapper, nodes, futures);
  }

  /**
   * Checks if all messages have been successfully sent out to all the nodes required
   * 
   * @param messageWrapper - PRClusterMessage wrapper around Message and Channel info
   * @param aNodes - SubscribedNodes so we can ensure we send to all of them
   * @param futures - Future tracker to ensure all messages.
   * @return - True if all were sent, False otherwise
   */
  private <T extends Serializable> boolean hasSuccessfullySentToAll(PRClusterMessage<T> messageWrapper, SubscribedNodes aNodes, List<ListenableFuture<Boolean>> futures)
  {
    boolean noFailure = true;
    try 
    {
      // blocking call, but guarantees order in results
      List<Boolean> results = Futures.successfulAsList(futures).get();
      
      // Nodes skipped by canExecuteOn add no future, so the list comes out shorter than the node
      // set. Any skipped node therefore makes the whole send report failure.
      noFailure = results.size() == aNodes.size();
      
      for (int i = 0; (i < results.size()) && noFailure; i++)
      {
        // A null entry marks a send that failed.
        noFailure = results.get(i) != null;
      }
    }
    catch (Exception e) 
    {
      oLog.error("Error when sending message: " + messageWrapper.getMessage() + " on channel: " + messageWrapper.getChannelIdentifier());
      noFailure = false;
    }
    
    return noFailure;
  }

  /**
   * Sends a Distributed Message asynchronously to all nodes that are subscribed. This method
   * returns a list of future objects that can be used to track completion.
   * 
   * @param messageWrapper - PRClusterMessage wrapper containing the message and channel info
   * @param nodes - Set of nodes subscribed to the channel (can be empty but not null)
   * @return  list of Asynchronous future objects that can be waited on for completion or failure
   */
  private <T extends Serializable> List<ListenableFuture<Boolean>> startAsyncSendToNodes(PRClusterMessage<T> messageWrapper, SubscribedNodes nodes)
  {
    List<ListenableFuture<Boolean>> allFutures = new ArrayList<ListenableFuture<Boolean>>();
    
    for(String node: nodes)
    {
      ListenableFuture<Boolean> future = sendMessageToNode(messageWrapper, node);
    
      if(future != null)
      {
        allFutures.add(future);
      }
    }
    
    return allFutures;
  }
  
  /**
   * Send a Distributed message to a specific node. Future object returned.
   * 
   * @param messageWrapper - PRClusterMessage containing all of the Message and channel information
   * @param node - Specific nodeID to send to
   * @return ListenableFuture object for the send, or null if the job cannot be executed on the node
   */
  private <T extends Serializable> ListenableFuture<Boolean> sendMessageToNode(PRClusterMessage<T> messageWrapper, String node)
  {
    ListenableFuture<Boolean> future = null;
    
    if(oLog.isDebugEnabled())
    {
      oLog.debug("Publishing message: " + messageWrapper.getMessage().toString() + " from: "+ mClusterInstance.getThisMembersUuid() +" on: " + messageWrapper.getChannelIdentifier() + " to node: " + node);
    }
    
    // get uuid corresponding to subscribed node's id
    UUID clusterID = mClusterInstance.getClusterId(node);
      
    // A node that cannot run the job is skipped and null is returned, which the caller counts as a
    // failure.
    if (mDistributedExecutor.canExecuteOn(clusterID))
    {
      future =  mDistributedExecutor.executeOnNode(PRPublishMessageJob.class, messageWrapper, clusterID);
    }
    else
    {
      if(oLog.isDebugEnabled())
      {
        oLog.debug("Skipping publishing message to " + node + " because remote Job cannot be executed on it");
      }
    }
    
    return future;
  }
  
}
