package com.lanritec.belvarex.pub.context;

/**
 * The agent entries of all the agents in a cluster, as returned by
 * AgentUtils.getAllAgentsDetails(). No caller reads its entries yet.
 */
public interface IAgentsInfoInCluster
{
}
