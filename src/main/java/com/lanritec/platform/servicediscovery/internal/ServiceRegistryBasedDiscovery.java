/*
 * Supplies cluster members from a service registry, filtered to this cluster and cached. Members
 * arrive two ways: the registry pushes topology changes to onChange on a dedicated daemon thread,
 * and getMembersByServiceName pulls a fresh list when the cache is empty or older than 90 seconds.
 * Both paths transform service definitions into members and apply the same predicates: cluster id
 * always, and also the major.minor version in blue-green mode. The local member is resolved once
 * from the registry session and then kept.
 */
package com.lanritec.platform.servicediscovery.internal;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.inject.Inject;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.BuildInfo;
import com.lanritec.platform.cluster.ClusterMember;
import com.lanritec.platform.securitycore.SecurityCore;
import com.lanritec.platform.securitycore.encryption.EncryptionConfig;
import com.lanritec.platform.servicediscovery.internal.predicate.MembersByClusterIdPredicate;
import com.lanritec.platform.servicediscovery.internal.predicate.MembersByNamePredicate;
import com.lanritec.platform.servicediscovery.internal.predicate.MembersByServiceVersionPredicate;
import com.lanritec.platform.servicediscovery.internal.predicate.MembersByUUIDPredicate;
import com.lanritec.platform.servicediscovery.internal.transformer.MemberTransformer;
import com.lanritec.platform.serviceregistry.RegistryException;
import com.lanritec.platform.serviceregistry.ServiceDefinition;
import com.lanritec.platform.serviceregistry.ServiceRegistry;
import com.lanritec.platform.serviceregistry.TopologyChangedListener;
import com.lanritec.platform.serviceregistry.session.Session;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

public class ServiceRegistryBasedDiscovery implements ServiceDiscovery<Member>, TopologyChangedListener
{
  private static final String VERSION = ModuleVersion.register("$Id:$");
  private static final LogHelper oLog = new LogHelper(ServiceRegistryBasedDiscovery.class);
  /**
   * Maximum age of the cached member list before a read forces a pull from the registry.
   */
  private static final Duration UPDATE_INTERVAL = Duration.ofSeconds(90);
  private final ServiceRegistry serviceRegistry;
  private final MemberTransformer transformer;
  private final ServiceDiscoveryConfiguration settings;
  private final String clusterIdentifier;
  private final Clock clock;
  private volatile Instant lastUpdateTime;
  /**
   * One shared collection regardless of the service name requested; volatile so readers outside
   * the lock see each replacement.
   */
  private volatile Collection<Member> cachedMembers;
  private volatile Member localMember;

  @Inject
  public ServiceRegistryBasedDiscovery(ServiceRegistry serviceRegistry, MemberTransformer transformer, ServiceDiscoveryConfiguration settings, SecurityCore securityCore)
  {
    this.serviceRegistry = serviceRegistry;
    this.transformer = transformer;
    this.settings = settings;
    // Instant.MIN makes the first age check fail, so the first read always loads from the
    // registry.
    this.lastUpdateTime = Instant.MIN;
    this.clock = Clock.systemUTC();
    this.clusterIdentifier = getClusterIdentifier(settings, securityCore);
    // Registering here means pushed topology changes can replace the cache from the executor
    // thread at any time after construction.
    this.serviceRegistry.addTopologyChangedListener("pega", this, getSingleThreadedExecutor());
  }

  @Override
  public Collection<Member> getMembersByServiceName(String serviceName)
  {
    Preconditions.checkNotNull(serviceName, "Service Name cannot be null");
    // Double-checked: the outer test avoids locking on fresh reads, and the repeat under the lock
    // stops a second thread reloading what the first just loaded.
    if (clock.instant().isAfter(lastUpdateTime.plus(UPDATE_INTERVAL)) || cachedMembers == null)
    {
      synchronized (this)
      {
        if (clock.instant().isAfter(lastUpdateTime.plus(UPDATE_INTERVAL)) || cachedMembers == null)
        {
          updateMembers(serviceName);
        }
      }
    }
    // Returns a copy, so callers may change it (establishNodePermanence removes entries) without
    // touching the cache.
    return new HashSet<>(cachedMembers);
  }

  @Override
  public Member getLocalMemberByServiceName(String serviceName)
  {
    Preconditions.checkNotNull(serviceName, "Service Name cannot be null");
    // Computed once under the lock; after that the serviceName argument is not consulted again.
    if (localMember == null)
    {
      synchronized (this)
      {
        if (localMember == null)
        {
          this.localMember = (Member) transformer.transform(getSession(serviceName).getServiceDefinition());
        }
      }
    }
    return this.localMember;
  }

  @Override
  public Member getMemberByUUIDAndServiceName(UUID uuid, String serviceName)
  {
    Preconditions.checkNotNull(serviceName, "Service Name cannot be null");
    Preconditions.checkNotNull(uuid, "UUID cannot be null");
    // Filters the cached member list by UUID and returns the first match, or null when none has
    // that UUID.
    return getMemberByUUID(getMembersByServiceName(serviceName), new MembersByUUIDPredicate(uuid));
  }

  @Override
  public boolean establishNodePermanence()
  {
    // Returns true when no other cluster member passes a name predicate built from this node's
    // NAME attribute.
    Member tempLocalMember = getLocalMemberByServiceName("pega");
    Collection<Member> otherMembersInCluster = getMembersByServiceName("pega");
    // exclude self from list of cluster members.
    otherMembersInCluster.removeIf(member -> member.getUUID().equals(tempLocalMember.getUUID()));
    return getServicesInCluster(otherMembersInCluster,
            new MembersByNamePredicate(tempLocalMember.getAttribute(ClusterMember.Attribute.NAME))).isEmpty();

  }

  @Override
  public synchronized void onChange(ImmutableSet<ServiceDefinition> old, ImmutableSet<ServiceDefinition> current)
  {
    // Runs on the listener executor; synchronized with the pull path, so a push and a pull never
    // write the cache at the same time, and the timestamp resets the 90-second age.
    this.cachedMembers = getServicesInCluster(transformer.transform(current), getPredicates());
    lastUpdateTime = clock.instant();
  }

  private Member.Predicate[] getPredicates()
  {
    // Rolling mode filters by cluster id only; blue-green also requires the same major.minor
    // version, so nodes of another version drop out.
    if (settings.considerAllNodes())
    {
      return new Member.Predicate[]{
              new MembersByClusterIdPredicate(settings.getClusterID())
      };
    }

    return new Member.Predicate[]{
            new MembersByServiceVersionPredicate(getPegaDisplayVersionWithoutPatch()),
            new MembersByClusterIdPredicate(settings.getClusterID())
    };
  }

  @Override
  public String getPegaServiceClusterIdentifier()
  {
    return this.clusterIdentifier;
  }

  private Collection<Member> getAllServicesByName(String serviceName)
  {
    try
    {
      return getServicesInCluster(transformer.transform(serviceRegistry.getServicesByName(serviceName)),
              getPredicates());
    }
    catch (RegistryException e)
    {
      // On registry failure the error is logged and rethrown with its cause, so nothing is cached
      // and the next lookup tries again.
      oLog.error(String.format("Failed to get members of service:%s", serviceName));
      throw new IllegalStateException(String.format("Failed to get members of service:%s", serviceName), e);
    }
  }

  private Collection<Member> getServicesInCluster(Collection<Member> allServices, Member.Predicate... predicates)
  {
    // A one-element array lets the lambda replace the working collection; each predicate narrows
    // the previous result, so members must pass all of them, and an empty predicate list returns
    // the input unchanged.
    Collection<Member> membersInTheCluster[] = new Collection[]{allServices};
    Arrays.stream(predicates).forEach(predicate -> membersInTheCluster[0] = membersInTheCluster[0].stream().filter(service -> predicate.test(service)).collect(Collectors.toSet()));

    if (oLog.isDebugEnabled())
    {
      oLog.debug("List of active members using Service Discovery");
      membersInTheCluster[0].stream().forEach(member -> oLog.debug(member));
    }
    return membersInTheCluster[0];
  }
  private Session getSession(String serviceName)
  {
    return this.serviceRegistry.getSessionByName(serviceName).get();
  }
  private Member getMemberByUUID(Collection<Member> allMembers, Member.Predicate uuidPredicate)
  {
    return allMembers.stream().filter(member -> uuidPredicate.test(member)).findFirst().orElse(null);
  }

  private void updateMembers(String serviceName)
  {
    cachedMembers = getAllServicesByName(serviceName);
    lastUpdateTime = clock.instant();
  }

  private String getClusterIdentifier(ServiceDiscoveryConfiguration settings, SecurityCore securityCore){
    if (settings.considerAllNodes()){
      // The digest covers only the cluster id in rolling mode, but the cluster id plus version in
      // blue-green mode, e.g. "Default" with version "8.7.1" digests "Default8.7", so each version
      // gets its own identifier.
      return securityCore.getEncryption(EncryptionConfig.getDefaultConfig()).digestString(settings.getClusterID());
    }
    return securityCore.getEncryption(EncryptionConfig.getDefaultConfig()).digestString(settings.getClusterID() + getPegaDisplayVersionWithoutPatch());
  }

  private String getPegaDisplayVersionWithoutPatch(){
    // Drops the text from the last dot, e.g. "8.7.1" becomes "8.7"; a version with no dot makes
    // substring throw.
    return BuildInfo.getDisplayVersion().substring(0, BuildInfo.getDisplayVersion().lastIndexOf("."));
  }
  /**
   * One daemon thread runs topology callbacks in order and does not keep the JVM alive.
   */
  private ExecutorService getSingleThreadedExecutor() {
    return Executors.newSingleThreadExecutor(new ThreadFactoryBuilder()
            .setDaemon(true)
            .setNameFormat("ServiceRegistryBasedDiscovery").build());
  }

}
