package com.lanritec.platform.cluster.management.internal;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.clocksync.internal.TimeChecker;
import com.lanritec.platform.cluster.ClusterConfig;
import com.lanritec.platform.cluster.ClusterMember;
import com.lanritec.platform.cluster.ClusterMemberHealthStatus;
import com.lanritec.platform.cluster.ClusterMembershipListener;
import com.lanritec.platform.cluster.internal.ClusterConfiguration;
import com.lanritec.platform.cluster.internal.ClusterProvider;
import com.lanritec.platform.cluster.internal.util.AbstractClusterComponent;
import com.lanritec.platform.cluster.management.ClusterManager;

import java.util.Collection;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import javax.inject.Inject;

/**
 * Delegates cluster operations to the injected ClusterProvider and takes part in cluster lifecycle
 * events through AbstractClusterComponent.
 */
public class DefaultClusterManager extends AbstractClusterComponent implements ClusterManager
{
	private static final String VERSION = ModuleVersion.register("$Id: $");

	/**
	 * The name of the cluster that we've joined.
	 */
	protected String mClusterName = null;

	/**
	 * The cluster provider
	 */
	protected ClusterProvider mClusterProvider;

	/**
	 * The cluster configuration for this {@link ClusterManager} instance.
	 */
	protected ClusterConfiguration mClusterConfig;

	/**
	 * Daemon executor for the cluster clock synchronisation.
	 */
	private final ScheduledExecutorService timeCheckerService = Executors
			.newScheduledThreadPool(1,
					new ThreadFactoryBuilder().setDaemon(true)
							.setNameFormat("ClusterClockSynchDaemon-%d").build());

	/**
	 * Injected clock checker; the single-thread daemon executor above exists to run it.
	 */
	private final TimeChecker timeChecker;

	/**
	 * Creates a new instance of the {@link ClusterManager}
	 *
	 * @param clusterInternal The {@link ClusterProvider} to use in this instance
	 * @param clusterConfig   The {@link ClusterConfiguration} for this instance.
	 * @param timeChecker     a time checker instance
	 */
	@Inject
	public DefaultClusterManager(ClusterProvider clusterInternal,
								 ClusterConfiguration clusterConfig, TimeChecker timeChecker)
	{
		// The lifecycle must be passed to the superclass before registration below, which depends
		// on it.
		super(clusterInternal.getClusterLifecycle());

		this.mClusterProvider = clusterInternal;
		this.mClusterConfig = clusterConfig;

		// Registration happens in the constructor, so lifecycle callbacks may arrive before
		// timeChecker is assigned.
		registerComponentForClusterLifecycleEvents();

		this.timeChecker = timeChecker;
	}

	/**
	 * {@inheritDoc}
	 *
	 * @see com.lanritec.platform.cluster.management.ClusterManager#shutdownCluster()
	 */
	@Override
	public void shutdownCluster()
	{
		// This stops the provider cluster, which is distinct from shutdown(), and it leaves the
		// time executor running.
		mClusterProvider.shutdown();
	}

	/**
	 * {@inheritDoc}
	 *
	 * @see com.lanritec.platform.cluster.internal.util.AbstractClusterComponent#shutdown()
	 */
	@Override
	public void shutdown()
	{
		// also shutdown the time service
		timeCheckerService.shutdown();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void addListener(ClusterMembershipListener aListener)
	{
		// Listeners go to the provider's membership manager, so the cluster must be started before
		// this is called.
		mClusterProvider.getMembershipManager().addListener(aListener);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@Deprecated
	public Object getClusterObject()
	{
		return mClusterProvider.getClusterObject();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void start()
	{
		// A second start is rejected once the component reports it is initialized.
		if (super.isInitialized())
		{
			throw new IllegalStateException(
					"Cannot attempt to start the cluster multiple times");
		}
		// The configuration given at construction is always the one used; start takes no
		// overrides.
		mClusterProvider.start(mClusterConfig);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Collection<ClusterMember> getClusterMembers()
	{
		return mClusterProvider.getMembershipManager().getMembers();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ClusterConfig getClusterConfig()
	{
		return mClusterConfig;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ClusterMember getLocalMember()
	{
		return mClusterProvider.getMembershipManager().getLocalMember();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ClusterMember getMemberByUUID(UUID aUUID)
	{
		return mClusterProvider.getMembershipManager().getMemberByUUID(aUUID);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setNameForLocalMember(String aName)
	{
		mClusterProvider.setNameForLocalMember(aName);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ClusterMemberHealthStatus getLocalMemberHealthStatus()
	{
		return mClusterProvider.getLocalMemberHealthStatus();
	}

}
