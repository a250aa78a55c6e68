package com.lanritec.belvarex.cluster.internal;

import com.lanritec.platform.cluster.ClusterMember;
import com.lanritec.platform.cluster.ClusterMemberUtility;
import com.lanritec.platform.cluster.management.ClusterManager;
import com.lanritec.platform.cluster.predicate.MemberByNamePredicate;

import java.util.Collection;

/**
 * Special utility class to perform node a node permanence establishment by taking in ClusterManager as the argument
 */
public final class ClusterConsistencyValidator
{
  private final ClusterManager clusterManager;
    
  /**
   * A null manager is rejected here, so every later call can use the manager without a null check.
   */
  public ClusterConsistencyValidator(ClusterManager clusterManager)
  {
    if(clusterManager == null)
    {
      throw new NullPointerException();
    }
    
    this.clusterManager = clusterManager;
  }
  
  /**
   * Establishes node permanence by setting the node Id for the local member in the ClusterManager.
   * 
   * @param aNodeId the node id to assign to the local member
   * @return true if no other member uses the id and it was assigned, false otherwise
   */
  public boolean establishNodePermanence(String aNodeId)
  {
    // The check and the assignment are two separate steps with no lock between them, so a name
    // check that passes does not reserve the id against another member.
    if (isNobodyElseUsingId(aNodeId))
    {
      clusterManager.setNameForLocalMember(aNodeId);
      
      return true;
    }
    
    return false;
  }
  
  private boolean isNobodyElseUsingId(String aNodeId)
  {
    ClusterMember localMember = clusterManager.getLocalMember();
    Collection<ClusterMember> otherMembersPresentInTheCluster = clusterManager.getClusterMembers();
    // getClusterMembers() returns a collection that is modified here, so the local member is left
    // out of the name check; otherwise the local member's own current name could block its reuse.
    otherMembersPresentInTheCluster.remove(localMember);
    
    return ClusterMemberUtility.findMembers(otherMembersPresentInTheCluster, new MemberByNamePredicate(aNodeId)).isEmpty();
  }
}
