package com.lanritec.platform.cluster.internal;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.cluster.ClusterMember;
import com.lanritec.platform.cluster.ClusterMemberUtility;
import com.lanritec.platform.cluster.ClusterMembershipListener;
import com.lanritec.platform.cluster.internal.util.AbstractClusterComponent;
import com.lanritec.platform.cluster.internal.util.ClusterMemberInfo;
import com.lanritec.platform.cluster.internal.util.ClusterMembershipManager;
import com.lanritec.platform.cluster.predicate.MembersUUIDPredicate;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Tracks cluster membership as seen by the local member and fans membership events out to
 * registered listeners. It registers itself for lifecycle events during construction.
 */
public abstract class AbstractClusterMembershipManager extends AbstractClusterComponent implements ClusterMembershipManager
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  /** Logger token used to log cluster messages */
  private static final LogHelper oLog = new LogHelper(ClusterMembershipManager.class);

  /** Reference to the local member information */
  protected ClusterMember mLocalMemberInfo;

  /** Members our cluster at any given time */
  protected Collection<ClusterMember> mClusterMembers;

  /** Protected variables to indicate the role of the node */
  protected static String THIS_NODE = "<== THIS node";

  protected static String NEW_MEMBER = "<== NEW node";

  /** Instance of the cluster provider implementation */
  protected ClusterProvider mProvider;

  /** Set of registered membership listeners */
  protected Set<ClusterMembershipListener> mMembershipListeners;

  /** Default membership list type */
  protected String DEFAULT_MEMBERSHIP_LIST = "pega/cluster/membership/members";

  /**
   * Instantiates a new abstract membership list.
   *
   * @param aProvider
   *          the cluster provider implementation
   * @param theLocalMember
   *          the local member information
   */

  public AbstractClusterMembershipManager(ClusterProvider aProvider, ClusterMember theLocalMember)
  {
    super(aProvider.getClusterLifecycle());

    mProvider = aProvider;
    mLocalMemberInfo = theLocalMember;
    // The listener set is backed by a concurrent map, so listeners can be added while a
    // notification loop is iterating.
    mMembershipListeners = Collections.newSetFromMap(new ConcurrentHashMap<>());
    mClusterMembers = new HashSet<>();
    // A null local member leaves the list empty and keeps the client-mode default list name.
    if (null != mLocalMemberInfo)
    {
      mClusterMembers.add(mLocalMemberInfo);

      // UPDATE based on client/server mode
      DEFAULT_MEMBERSHIP_LIST = mLocalMemberInfo.isClientMode() ? "pega/cluster/membership/members" : "pega/cluster/membership/servers";
    }

    // This runs last so that the provider, local member and collections are all set before any
    // lifecycle callback can reach this object.
    registerComponentForClusterLifecycleEvents();
  }

  /**
   * Gets the active cluster members.
   *
   * @return the active cluster members
   */
  protected Collection<ClusterMember> getActiveClusterMembers()
  {
    return mClusterMembers;
  }

  /**
   * Get currently active members in the cluster.
   *
   * @return Collection of members as view by local member
   */
  @Override
  public Collection<ClusterMember> getMembers()
  {
    // Re-fetch current members if the cluster technology has been initialized
    if (isInitialized())
    {
      // This replaces the field with whatever the subclass returns, so the local member is added
      // to that collection too.
      mClusterMembers = getActiveClusterMembers();
    }
    else
    {
      // Before initialization the result holds only the local member.
      mClusterMembers.clear();
    }

    // Ensure the local member is included
    mClusterMembers.add(this.getLocalMember());

    // Return the list
    return mClusterMembers;
  }

  /**
   * Validates the number of servers.
   *
   * @param theMembers
   *          the members
   * @param clusterAlertEvent
   *          the cluster alert event
   */
  public void validateMinNumberOfServers(Collection<ClusterMember> theMembers, ClusterAlertEvent clusterAlertEvent)
  {
    validateMinNumberOfServers(theMembers, clusterAlertEvent, false);
  }

  /**
   * Validates the number of servers.
   *
   * @param theMembers
   *          the members
   * @param clusterAlertEvent
   *          the cluster alert event
   * @param memberDisconnected
   *          indicates if a member has disconnected
   */
  public void validateMinNumberOfServers(Collection<ClusterMember> theMembers, ClusterAlertEvent clusterAlertEvent, boolean memberDisconnected)
  {
    // A disconnect always triggers the check. Otherwise it runs only once more than one member is
    // present, so a lone starting server does not alert.
    final boolean validateTopology = memberDisconnected ? memberDisconnected : theMembers.size() > 1;

    // Client members never raise this alert.
    if (getLocalMember().isClientMode() || !validateTopology)
    {
      return;
    }

    int numServerMembers = 0;
    for (ClusterMember clusterMember : theMembers)
    {
      if (!clusterMember.isClientMode())
      {
        numServerMembers++;
      }
    }

    // Only non-client members count toward the minimum. For example, with a minimum of 2 and
    // members of one server plus one client, the count is 1 and PEGA0092 is raised.
    if (numServerMembers < mProvider.getConfiguration().getMinimumNumberOfServers())
    {
      oLog.alert(clusterAlertEvent.PEGA0092(mProvider.getConfiguration().getMinimumNumberOfServers(), numServerMembers));
    }
  }

  /**
   * List cluster members.
   *
   * @param theMembers
   *          the members
   * @param theChangedMember
   *          the changed member
   */
  public void listClusterMembers(Collection<ClusterMember> theMembers, ClusterMember theChangedMember)
  {
    // An empty collection logs nothing at all.
    if (theMembers.isEmpty())
    {
      return;
    }

    final ClusterMember thisThread = getLocalMember();
    final StringBuilder topology = new StringBuilder();
    topology.append(String.format("\nMembers [%d] {\n", theMembers.size()));
    for (ClusterMember anyMember : theMembers)
    {
      // Each line tags the local member and the changed member. One entry can carry both markers.
      topology.append(String.format("   %s  %s %s\n", anyMember, anyMember.equals(thisThread) ? THIS_NODE : "",
          anyMember.equals(theChangedMember) ? NEW_MEMBER : ""));
    }
    topology.append("}");
    oLog.infoForced(topology);
  }

  @Override
  protected void initialize()
  {
    super.initialize();

    // Set any configured name for LOCAL cluster member
    ClusterConfiguration configuration = mProvider.getConfiguration();
    Optional<String> optionalName = configuration.getLocalMemberName();
    optionalName.ifPresent((name) -> mProvider.setNameForLocalMember(name));
    ((ClusterMemberInfo) mLocalMemberInfo).setActiveState(true);
  }

  /**
   * Find member with UUID.
   *
   * @param uuid
   *          the uuid to search for
   * @return the cluster member
   */
  protected abstract ClusterMember findMemberWithUUID(UUID uuid);

  /**
   * Get a specific member by matching a given UUID
   *
   * @param uuid
   *          the uuid
   * @return the member by uuid
   */
  @Override
  public ClusterMember getMemberByUUID(UUID uuid)
  {
    ClusterMember foundMember = null;
    // Before initialization this always returns null, even for the local member's own UUID.
    if (isInitialized())
    {
      foundMember = ClusterMemberUtility.findMember(getMembers(), new MembersUUIDPredicate(uuid));

      // Could not find the member in the existing active member list
      if (null == foundMember)
      {
        // try to find member with UUID
        foundMember = findMemberWithUUID(uuid);

        // mark local reference as being not available
        if (null != foundMember)
        {
          ((ClusterMemberInfo) foundMember).setActiveState(false);
        }
      }
    }

    return foundMember;
  }

  /**
   * Notifies cluster membership listeners on membership events.
   *
   * @param theListeners
   *          reference to the listeners to be notified
   * @param theClusterMember
   *          reference to the cluster member participating in membership event
   * @param isMemberJoin
   *          indicates membership state(JOINED/DISCONNECTED)
   */
  public synchronized void notifyMembershipListeners(Set<ClusterMembershipListener> theListeners, ClusterMember theClusterMember, boolean isMemberJoin)
  {
    for (ClusterMembershipListener callback : theListeners)
    {
      try
      {
        if (isMemberJoin)
        {
          callback.onMemberJoin(theClusterMember);
        }
        else
        {
          callback.onMemberDisconnect(theClusterMember);
        }
      }
      catch (Exception e)
      {
        oLog.error("An exception was encountered while invoking the cluster membership listerner callback", e);
      }
    }
  }

  /**
   * Gets the membership listeners.
   *
   * @return the membership listeners
   */
  public Set<ClusterMembershipListener> getMembershipListeners()
  {
    return mMembershipListeners;
  }

  /**
   * @see ClusterMembershipManager#addListener(ClusterMembershipListener)
   */
  @Override
  public void addListener(ClusterMembershipListener aListener)
  {
    mMembershipListeners.add(aListener);
  }

  /**
   * Gets the number members of cluster.
   *
   * @return the size of the cluster member list
   */
  @Override
  public int size()
  {
    // This goes through getMembers, so it also refreshes the cached list and counts the local
    // member.
    return getMembers().size();
  }

  @Override
  public ClusterMember getLocalMember()
  {
    return mProvider.getLocalMember();
  }

  @Override
  protected void shutdown()
  {
    // Shutdown marks the local member inactive after the base shutdown; it is cast to
    // ClusterMemberInfo just as in initialize.
    super.shutdown();
    ((ClusterMemberInfo) getLocalMember()).setActiveState(false);
  }

}
