package com.lanritec.platform.cluster;

/**
 * Health state of the local member as the cluster provider reports it.
 */
public interface ClusterMemberHealthStatus
{
}
