package com.lanritec.belvarex.exec.internal.async;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.lanritec.belvarex.cluster.external.PRPCTask;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRCluster;
import com.lanritec.platform.modules.PRModulesProvider;
import com.lanritec.platform.remoteexecution.RemoteExecutionAdapters.PRLegacyRemoteExecutor;
import com.lanritec.platform.servicediscovery.internal.PegaServiceDiscoveryUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

/**
 * 
 * Class responsible for sending the messages to remote nodes.
 *
 */
public class DistributedMessageSender
{
  private static final String VERSION = ModuleVersion.register("$Id: DistributedMessageSender.java 186434 2016-04-08 12:06:55Z JordanLee $");

  static final LogHelper oLog = new LogHelper(DistributedMessageSender.class);
  
  private PRLegacyRemoteExecutor remoteExecutor;
  
  private PegaServiceDiscoveryUtils pegaServiceDiscoveryUtils;
  private static DistributedMessageSender gInstance;
  private PRCluster mClusterInstance = PREngineProvider.getCluster().getInstance();

  
  /**
   * Build and return an instance of this class
   * @return
   */
  public static DistributedMessageSender getInstance(){
      // The instance is created on first call.
      if (gInstance == null){
          gInstance = new DistributedMessageSender();
      }
      return gInstance;
  }

  private DistributedMessageSender(){
    // The remote executor and the discovery utilities are fetched once, when the instance is
    // built.
    remoteExecutor = PRModulesProvider.get().getPRClusterRemoteExecutionAdapter();
    pegaServiceDiscoveryUtils = PRModulesProvider.get().getServiceDiscoveryUtils();
  }
  

  /**
   * Sends synchronously the given message to the given nodes. Note that this method waits for the confirmations of all these nodes.
   * If any node has failed to accept the message, or the message or nodes are null, a false value is returned.
   * @param aMessageWrapper
   * @param aNodes
   * @return true if all the nodes accepted this message, false otherwise.
   */
  public <T extends Serializable> boolean sendSyncMessageToNodes(PRClusterMessage<T> aMessageWrapper, SubscribedNodes aNodes){
      // With a null message or null nodes, nothing is sent and false is returned.
      boolean result=false;
      if(aMessageWrapper != null && aNodes != null){
          // async send on all nodes
          List<ListenableFuture<Boolean>> allFutures = startAsyncSendToNodes(aMessageWrapper, aNodes);
          // then wait for all to complete
          result = hasSuccessfullySentToAll(aMessageWrapper,aNodes,allFutures);
      }
      return result;
  }

  private <T extends Serializable> boolean hasSuccessfullySentToAll(PRClusterMessage<T> aMessageWrapper,
          SubscribedNodes aNodes, List<ListenableFuture<Boolean>> aFutures)
  {
    boolean allHaveFinished = true;
    try
    {
      // Combines all the futures in a single future and waits until all have finished; failed ones give null.
      ListenableFuture allFuturesCombined = Futures.successfulAsList(aFutures);
      // Blocks with no timeout until every future has completed or failed.
      List<Boolean> results = (List<Boolean>) allFuturesCombined.get();
      
      // Nodes skipped in sendMessageToNode produce no future, so the result is false. For example,
      // 3 subscribed nodes with one unreachable give 2 results, and 2 != 3. An empty node set
      // gives 0 == 0 and returns true.
      allHaveFinished = results.size() == aNodes.size();
      int i=0;
      while(i<results.size() && allHaveFinished){
          // A null entry marks a future that failed.
          allHaveFinished = results.get(i)!=null;
          i++;
      }
    }
    catch (Exception e)
    {
      oLog.error("Error when sending message: "+aMessageWrapper.getMessage()+
              " on channel: "+aMessageWrapper.getChannelIdentifier());
      
      // Any failure while waiting makes the whole send count as failed.
      allHaveFinished = false;
    }

    return allHaveFinished;
  }
  
  private <T extends Serializable> List<ListenableFuture<Boolean>> startAsyncSendToNodes(PRClusterMessage<T> aMessageWrapper, SubscribedNodes aNodes){
    // Submit the tasks and exit as soon as all tasks have been called
    // before waiting any result (=bottleneck at the callers level)
    List<ListenableFuture<Boolean>> allFutures = new ArrayList<ListenableFuture<Boolean>>();

    // Create a Future for each node
    Iterator<String> nodesIterator = aNodes.iterator();
    // All sends are started before any result is awaited, so the total wait is about the slowest
    // node, not the sum of all nodes.
    while(nodesIterator.hasNext()){
      String anotherRemoteNode = nodesIterator.next();
      ListenableFuture<Boolean> anotherFuture = sendMessageToNode(aMessageWrapper,anotherRemoteNode);
      if (anotherFuture != null){
        allFutures.add(anotherFuture);
      }
    }
    
    return allFutures;
  }
  
  
  /**
   * Sends an asynchronous message to another cluster node and returns the generated future,
   * or null if the task cannot be executed on that node
   * @param <T>
   * @param aMessageWrapper
   * @param anotherRemoteNode
   */
  private <T extends Serializable> ListenableFuture<Boolean> sendMessageToNode(PRClusterMessage<T> aMessageWrapper, String anotherRemoteNode) {
    ListenableFuture<Boolean> successfulAsList=null;
    
    if(oLog.isDebugEnabled()){
        oLog.debug("Publishing message: "+aMessageWrapper.getMessage().toString()
        +" from: "+pegaServiceDiscoveryUtils.getThisMemberUuid()+" on: "+aMessageWrapper.getChannelIdentifier()+" to node: " + anotherRemoteNode);
    }
    // Send the task to the target node
    UUID clusterID = pegaServiceDiscoveryUtils.getUuidFromNodeId(anotherRemoteNode);
    // Sends only when the target UUID is among the known members and remote execution is possible
    // there. Otherwise null is returned, and the caller reports failure.
    if (remoteExecutor.canExecuteOn(clusterID,pegaServiceDiscoveryUtils.getAllUuids())){
        PRPCTask PRPublishMessageTask = new PRPCTask<Boolean>(PRPublishMessageJob.class.getName(), aMessageWrapper);    
        // The message is carried to the target node inside a PRPublishMessageJob task.
        successfulAsList = remoteExecutor.executeOnNode(PRPublishMessageTask, clusterID);
    }else{
        if (oLog.isDebugEnabled()){
            oLog.debug("Skipping publishing message to " + anotherRemoteNode + " because remote Job cannot be executed on it");
        }
    }
    return successfulAsList;
  }
}
