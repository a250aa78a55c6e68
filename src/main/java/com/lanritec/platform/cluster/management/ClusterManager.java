package com.lanritec.platform.cluster.management;

import com.lanritec.platform.cluster.ClusterComponent;
import com.lanritec.platform.cluster.ClusterConfig;
import com.lanritec.platform.cluster.ClusterMember;
import com.lanritec.platform.cluster.ClusterMemberHealthStatus;
import com.lanritec.platform.cluster.ClusterMembershipListener;

import java.util.Collection;
import java.util.UUID;

/**
 * <p>ClusterManager defines an interface for allowing platform
 * components to interact with the hz cluster. The basic
 * tasks the component must be able to do is get access
 * to each cluster member. The interface also provides
 * methods to add listeners for cluster membership
 * events.</p>
 */
public interface ClusterManager extends ClusterComponent
{
    /**
     * Get the local {@link ClusterMember} for the cluster running in the current JVM.
     * This will allow the platform to perform various tasks on the local node. For example,
     * if you require to retrieve metrics about this node, or send a message directly
     * to this node.
     *
     * @return {@link ClusterMember} for local node.
     */
    ClusterMember getLocalMember();

    /**
     * Get all the members for the cluster that we've currently
     * joined. Can be used by various platform components
     * to do things like
     * 1. Gather metrics
     * 2. Check metrics against thresholds
     * 3. Perform some application logic on the cluster
     *
     * @return Collection ClusterMember objects that
     * represent the cluster for the platform
     */
    Collection<ClusterMember> getClusterMembers();

    /**
     * Calls the provider implementation to shutdown the cluster service.
     */
    void shutdownCluster();

    /**
     * Start the cluster associated with this {@link ClusterManager}
     * implementation. Without this you will not join the
     * cluster.
     */
    void start();

    /**
     * Returns the configuration object for this {@link ClusterManager}.
     *
     * @return {@link ClusterConfig} for this {@link ClusterManager}.
     */
    ClusterConfig getClusterConfig();

    /**
     * <P>
     * Allows you to add a ClusterMembershipListener
     * into the ClusterManager so that each listener
     * will be notified of membership changes.
     * </P>
     * <p>
     * Note: You MUST start the {@link ClusterManager} service
     * before you do this. Use {@link ClusterManager#start()} to start the service
     *
     * @param aListener The ClusterMembershipListener that you are
     *                  adding to the ClusterManager.
     */
    void addListener(ClusterMembershipListener aListener);

    /**
     * Returns a {@link ClusterMember} relative to
     * a UUID. You can get the remote member or the
     * local member for a UUID.
     * <p>
     * </P><P>
     * By getting the {@link ClusterMember}
     * for the local node, you will be able to do
     * things like
     *
     * 1. Connect back to the local node
     * 2. Store the information
     * </P>
     *
     * @param aUUID {@link UUID} for the node that you want the
     *              cluster information for.
     * @return A ClusterMember object that
     * represents the cluster info for the node.
     */
    ClusterMember getMemberByUUID(final UUID aUUID);

    /**
     * This method is here to return the cluster entity to those components
     * which need to build cluster specific functionality.
     *
     * @return A platform specific clustering entity for the implementation.
     * This can be cast to the agreed entity for the clustering provider
     * to perform cluster specific functionality.
     */
    @Deprecated
    Object getClusterObject();

    /**
     * Updates the alias for the current member
     *
     * @param name the new alias for the local member
     */
    void setNameForLocalMember(final String name);

    /**
     * Returns the state of the local member.
     *
     * @return {@link ClusterMemberHealthStatus} state of the local member.
     */
    ClusterMemberHealthStatus getLocalMemberHealthStatus();
}
