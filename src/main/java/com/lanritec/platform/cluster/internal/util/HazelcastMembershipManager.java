/*
 * Tracks the membership of a Hazelcast cluster as ClusterMemberInfo records cached by UUID.
 * initialize caches the current members, subscribes to Hazelcast membership events and to alias
 * map entries, and logs the member list. shutdown removes both subscriptions, but only while the
 * instance still runs. A member that joins without a name waits in the recently added set until
 * its alias arrives, whereas a departing member is dropped from the cache and the waiting set,
 * marked inactive, raised as an alert and announced.
 */
package com.lanritec.platform.cluster.internal.util;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IMap;
import com.hazelcast.core.Member;
import com.hazelcast.core.MemberAttributeEvent;
import com.hazelcast.core.MembershipEvent;
import com.hazelcast.core.MembershipListener;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.platform.cluster.ClusterMember;
import com.lanritec.platform.cluster.internal.AbstractClusterMembershipManager;
import com.lanritec.platform.cluster.internal.ClusterAlertEvent;
import com.lanritec.platform.cluster.internal.ClusterConstants;
import com.lanritec.platform.cluster.internal.ClusterProvider;

import java.net.InetSocketAddress;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The membership of a Hazelcast cluster. Members are known by their Hazelcast UUID; their names
 * come from the alias map, in which each node publishes its name. A member that joins before its
 * name is published is held as recently added, and the listeners hear of its joining once the
 * name arrives (see {@link MemberAliasIMapEntryListener}).
 */
public class HazelcastMembershipManager extends AbstractClusterMembershipManager implements MembershipListener
{
  private static final LogHelper oLog = new LogHelper(HazelcastMembershipManager.class);

  /** The members this node has seen, by UUID. */
  final Map<UUID, ClusterMember> mClusterMembersCache = new ConcurrentHashMap<>();

  /**
   * UUIDs of members whose join is not yet announced because they had no name;
   * removeRecentlyAddedMember hands each one out once.
   */
  private final Set<UUID> recentlyAddedMembers = ConcurrentHashMap.newKeySet();

  private final HazelcastInstance hazelcast;

  private final IMap<UUID, String> memberAliases;

  private final ClusterAlertEvent clusterAlertEvent;

  /**
   * Registration ids that Hazelcast returns, kept so that shutdown can unsubscribe; both stay null
   * until initialize has run.
   */
  private String membershipListenerId;

  private String aliasListenerId;

  public HazelcastMembershipManager(ClusterProvider aProvider, ClusterMember theLocalMember, HazelcastInstance aHazelcast,
      IMap<UUID, String> theMemberAliases, ClusterAlertEvent aClusterAlertEvent)
  {
    super(aProvider, theLocalMember);
    hazelcast = aHazelcast;
    memberAliases = theMemberAliases;
    clusterAlertEvent = aClusterAlertEvent;
  }

  @Override
  protected void initialize()
  {
    super.initialize();
    // Caches the members already present before the listener is added; a member that joins in
    // between still arrives through memberAdded and is created there.
    for (Member member : hazelcast.getCluster().getMembers())
    {
      getMemberInfoForHzMember(member);
    }
    membershipListenerId = hazelcast.getCluster().addMembershipListener(this);
    // Passing true asks Hazelcast to include values in entry events, so the listener receives the
    // alias itself.
    aliasListenerId = memberAliases.addEntryListener(new MemberAliasIMapEntryListener(this), true);
    // Passes no changed member, unlike the calls made from the event handlers.
    listClusterMembers(getMembers(), null);
  }

  @Override
  protected void shutdown()
  {
    // Calls on a Hazelcast instance that is no longer running fail, so the listeners are removed
    // only while it runs.
    if (hazelcast.getLifecycleService().isRunning())
    {
      if (membershipListenerId != null)
      {
        hazelcast.getCluster().removeMembershipListener(membershipListenerId);
      }
      if (aliasListenerId != null)
      {
        memberAliases.removeEntryListener(aliasListenerId);
      }
    }
    // Runs last, so the initialized flag clears only after the subscriptions are gone.
    super.shutdown();
  }

  @Override
  protected Collection<ClusterMember> getActiveClusterMembers()
  {
    Collection<ClusterMember> members = new HashSet<>();
    // Asks Hazelcast for the member list on every call, while the info objects come from the
    // cache, so a member's name and identity stay the ones recorded at first sight.
    for (Member member : hazelcast.getCluster().getMembers())
    {
      members.add(getMemberInfoForHzMember(member));
    }
    return members;
  }

  @Override
  protected ClusterMember findMemberWithUUID(UUID uuid)
  {
    // The local cache wins; the shared node membership map is consulted only for UUIDs that are
    // not cached, such as members already removed here.
    ClusterMember member = mClusterMembersCache.get(uuid);
    if (member == null)
    {
      // a member that left before this node saw it may still be registered with the cluster
      member = ClusterConstants.nodeMembershipCache(hazelcast).get(uuid);
    }
    return member;
  }

  /**
   * @return the member info of a Hazelcast member, made and cached when first seen
   */
  public ClusterMember getMemberInfoForHzMember(Member aMember)
  {
    // Hazelcast gives the UUID as a string; a string not in UUID form makes fromString throw
    // IllegalArgumentException.
    UUID uuid = UUID.fromString(aMember.getUuid());
    ClusterMember known = mClusterMembersCache.get(uuid);
    if (known != null)
    {
      return known;
    }
    InetSocketAddress address = aMember.getSocketAddress();
    String name = ClusterConstants.Function.name(aMember, memberAliases).get();
    // An alias not yet published is stored as the empty string, which memberAdded treats as
    // unnamed. A missing socket address gives a null address and port 0, and a lite member is
    // recorded in client mode.
    ClusterMemberInfo info = new ClusterMemberInfo(uuid, name == null ? "" : name, address == null ? null : address.getAddress(),
        address == null ? 0 : address.getPort(), aMember.isLiteMember());
    info.setActiveState(true);
    // When two threads first see the same member together, putIfAbsent keeps one info and the
    // loser returns the winner's, so every caller holds the same instance.
    ClusterMember previous = mClusterMembersCache.putIfAbsent(uuid, info);
    return previous != null ? previous : info;
  }

  /**
   * @return true when the member was waiting, as recently added, for its name
   */
  boolean removeRecentlyAddedMember(ClusterMember aMember)
  {
    // True for only one caller per UUID, so a pending join is announced at most once.
    return recentlyAddedMembers.remove(aMember.getUUID());
  }

  @Override
  public void memberAdded(MembershipEvent aEvent)
  {
    ClusterMember member = getMemberInfoForHzMember(aEvent.getMember());
    listClusterMembers(getMembers(), member);
    // A null name and an empty name both count as unnamed, matching the empty string stored for a
    // missing alias.
    if (member.getName() == null || member.getName().isEmpty())
    {
      // the listeners hear of it when the member publishes its name
      recentlyAddedMembers.add(member.getUUID());
    }
    else
    {
      notifyMembershipListeners(getMembershipListeners(), member, true);
    }
  }

  @Override
  public void memberRemoved(MembershipEvent aEvent)
  {
    // Finds the cached info, or builds a new one if the member was never cached, so the steps
    // below always have an info to mark.
    ClusterMember member = getMemberInfoForHzMember(aEvent.getMember());
    recentlyAddedMembers.remove(member.getUUID());
    // With the entry gone, a later findMemberWithUUID for this member falls back to the node
    // membership map.
    mClusterMembersCache.remove(member.getUUID());
    ((ClusterMemberInfo) member).setActiveState(false);
    oLog.infoForced("Member left the cluster: " + member);
    // The alert and the minimum-server check run only when an alert event was supplied.
    if (clusterAlertEvent != null)
    {
      oLog.alert(clusterAlertEvent.PEGA0088(member));
      validateMinNumberOfServers(getMembers(), clusterAlertEvent, true);
    }
    listClusterMembers(getMembers(), member);
    // The departure is announced even when the member's join was never announced because it had no
    // name.
    notifyMembershipListeners(getMembershipListeners(), member, false);
  }

  @Override
  public void memberAttributeChanged(MemberAttributeEvent aEvent)
  {
    // names travel through the alias map, not member attributes
  }
}
