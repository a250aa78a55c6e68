package com.lanritec.platform.cluster.internal;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.cluster.ClusterMember;
import com.lanritec.platform.cluster.internal.util.ClusterLifecycle;
import com.lanritec.platform.cluster.internal.util.ClusterLifecycleState;
import com.lanritec.platform.cluster.internal.util.ClusterMemberInfo;
import com.lanritec.platform.cluster.internal.util.ClusterMembershipManager;
import com.lanritec.platform.cluster.internal.util.DefaultClusterLifecycle;
import com.lanritec.platform.diagnostic.Diagnostic;
import com.lanritec.platform.diagnostic.event.Events;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;

/**
 * Common start and shutdown flow for cluster providers. Subclasses supply the clustering
 * technology instance and its setup and teardown.
 */
public abstract class AbstractClusterProvider implements ClusterProvider
{
  private static final String VERSION = ModuleVersion.register("$Id: ClusterInternalImpl.java 203443 2016-07-14 09:34:06Z devuser $");

  /** Local host address */
  protected InetAddress mLocalAddress = null;

  /** Local port number */
  protected int mLocalPort;

  /** Base line peer date timestamp when the node was started. This is set once for the first member to join the cluster */
  protected static Date mInitialStartupTimestamp = null;

  /** Cluster configuration */
  protected ClusterConfiguration clusterConfig;

  /** Instance of the membership service */
  protected ClusterMembershipManager mClusterMembershipManager;

  /** Instance of the diagnostic */
  protected Diagnostic mDiagnostic;

  private ClusterLifecycle lifecycle = new DefaultClusterLifecycle();

  /** Instance of the cluster logger */
  private static final LogHelper oLog = new LogHelper(ClusterProvider.class);

  /** Reference to the local member information */
  protected ClusterMemberInfo mLocalMemberInfo = new ClusterMemberInfo();

  public AbstractClusterProvider(Diagnostic aDiagnostic)
  {
    mDiagnostic = aDiagnostic;
  }

  protected abstract void initialize();

  /**
   * Gets the potential cluster members.
   *
   * @return the potential cluster members
   */
  protected Collection<String> getPotentialClusterMembers()
  {
    List<String> potentialMembersList = new ArrayList<>();
    // Blank or unset configuration yields an empty list.
    if (!StringUtils.isBlank(clusterConfig.getStaticClusterMembers()))
    {
      // This must be of the format '203.0.113.10:1000, 203.0.113.20:2000'
      String[] allPotentialMembers = clusterConfig.getStaticClusterMembers().split("\\s*,\\s*");

      for (String potentialMember : allPotentialMembers)
      {
        potentialMembersList.add(potentialMember);
      }
    }

    return potentialMembersList;
  }

  /**
   * Returns the clustering technology instance. If the cluster has not started, an {@link IllegalStateException} will be thrown.
   *
   * @param <T>
   *          the generic type
   * @return The clustering technology instance for the currently deployed cluster technology.
   */
  @Override
  public <T> T getClusterObject()
  {
    Object instance = getClusteringTechnologyInstance();

    // Both a present instance and the STARTED state are required. A created instance during
    // startup or shutdown is still rejected.
    if (null == instance || getClusterLifecycle().getState() != ClusterLifecycleState.STARTED)
    {
      throw new IllegalStateException("Cluster has not started or is not fully initialized.");
    }

    // This cast is unchecked, so a wrong T only fails at the caller's use site.
    return (T) instance;
  }

  /**
   * Get the clustering technology instance
   *
   * @return a reference to the clustering technology instance
   */
  protected abstract Object getClusteringTechnologyInstance();

  /**
   * @return {@link ClusterLifecycle}
   */
  @Override
  public ClusterLifecycle getClusterLifecycle()
  {
    return lifecycle;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void start(ClusterConfiguration aConfig)
  {
    clusterConfig = aConfig;
    oLog.infoForced("Initializing Cluster Provider: " + this.getClass().getSimpleName());
    // Validation runs before any state is touched beyond storing the configuration.
    clusterConfig.validate();

    // Initialize local member information
    mLocalAddress = getLocalAddress();
    aConfig.getLocalMemberName().ifPresent(name -> mLocalMemberInfo.setName(name));
    mLocalMemberInfo.setInetAddress(mLocalAddress);

    // Initialize the cluster resources
    this.initialize();

    // Mark the cluster provider as being active
    lifecycle.setLifecycleState(ClusterLifecycleState.STARTED);

    // Set baseline peer date timestamp from local node time
    // If we are the first member of the cluster, set the startup time of the peer group
    if (null == mInitialStartupTimestamp)
    {
      // Taking the time in GMT keeps the baseline independent of the node's local time zone.
      Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
      mInitialStartupTimestamp = cal.getTime();
    }

    // Log statement on successful join to cluster
    oLog.infoForced("Successfully joined cluster %s as %s.", getClusterName(), getLocalMember());

    mDiagnostic.publish(Events.JOIN.getEvent(String.format("Successfully joined cluster %s as %s.", getClusterName(), getLocalMember())));
  }

  /*
   * Retrieve the address for this host
   */
  protected InetAddress getLocalAddress()
  {
    InetAddress localAddr = null;
    try
    {
      localAddr = InetAddress.getLocalHost();

    }
    catch (UnknownHostException e)
    {
      oLog.error("Error fetching this machine's ip address (InetAddress.getLocalHost()), falling back to 'localhost'", e);
      try
      {
        // This second lookup is a fallback that runs only when the host's own name cannot be
        // resolved.
        localAddr = InetAddress.getByName("localhost");
      }
      catch (UnknownHostException e1)
      {
        oLog.error("Also had an error fetching localhost - error in network configuration for this machine?", e1);
      }
    }

    return localAddr;
  }

  /**
   * Gets the local member information.
   *
   * @return the local member information
   */

  @Override
  public ClusterMember getLocalMember()
  {
    return mLocalMemberInfo;
  }

  /**
   * Gets the name of the cluster.
   *
   * @return the cluster name
   */
  protected String getClusterName()
  {
    return clusterConfig.getClusterName();
  }

  /**
   * @see ClusterProvider#getMembershipManager()
   */
  @Override
  public ClusterMembershipManager getMembershipManager()
  {
    return mClusterMembershipManager;
  }

  /**
   * This method shuts down the underlying clustering technology instance
   */
  protected abstract void shutdownClusteringTechnologyInstance();

  /**
   * @see ClusterProvider#shutdown()
   */
  @Override
  public void shutdown()
  {
    // This does nothing unless the provider has started, so repeated calls are harmless.
    if (lifecycle.hasStarted())
    {
      oLog.infoForced("Disconnecting local member, %s, from cluster %s.", getLocalMember(), getClusterName());
      mDiagnostic.publish(Events.SHUTDOWN.getEvent(String.format("Disconnecting local member, %s, from cluster %s.", getLocalMember(), getClusterName())));
      // The state moves to SHUTTING_DOWN before teardown, so getClusterObject already rejects
      // callers while the instance is being stopped.
      lifecycle.setLifecycleState(ClusterLifecycleState.SHUTTING_DOWN);
      this.shutdownClusteringTechnologyInstance();
    }
  }

  /**
   * @see ClusterProvider#getConfiguration()
   */
  @Override
  public ClusterConfiguration getConfiguration()
  {
    return clusterConfig;
  }

  /**
   * @see ClusterProvider#setNameForLocalMember(String)
   */
  @Override
  public void setNameForLocalMember(String aName)
  {
    if (StringUtils.isBlank(aName))
    {
      throw new IllegalArgumentException("Local member name cannot be blank");
    }

    // The name is stored trimmed, so "  node1 " becomes "node1".
    mLocalMemberInfo.setName(aName.trim());
  }

  public boolean isRunning()
  {
    return lifecycle.hasStarted();
  }
}
