/*
 * Answers service discovery from the cluster manager's member list, turning each ClusterMember
 * into a Member through the injected transformer. The service name must be non-null but never
 * narrows the result. Lookups by UUID and the node-name uniqueness check both filter that full
 * list, and the cluster id comes straight from the discovery settings.
 */
package com.lanritec.platform.servicediscovery.internal;

import com.google.common.base.Preconditions;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.cluster.ClusterMember;
import com.lanritec.platform.cluster.management.ClusterManager;
import com.lanritec.platform.servicediscovery.internal.predicate.MembersByNamePredicate;
import com.lanritec.platform.servicediscovery.internal.predicate.MembersByUUIDPredicate;
import com.lanritec.platform.servicediscovery.internal.transformer.MemberTransformer;

import java.util.Collection;
import java.util.HashSet;
import java.util.UUID;

import javax.inject.Inject;

/**
 * Discovery of a service's members through the cluster itself, when the service registry is not
 * used: every member of the cluster runs every service, and the cluster id is the cluster's.
 */
public class ClusterBasedDiscovery implements ServiceDiscovery<Member>
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final ClusterManager clusterManager;
  private final MemberTransformer<ClusterMember, Member> transformer;
  private final ServiceDiscoveryConfiguration settings;

  @Inject
  public ClusterBasedDiscovery(ClusterManager clusterManager, MemberTransformer transformer, ServiceDiscoveryConfiguration settings)
  {
    this.clusterManager = clusterManager;
    this.transformer = transformer;
    this.settings = settings;
  }

  @Override
  public Collection<Member> getMembersByServiceName(String serviceName)
  {
    Preconditions.checkNotNull(serviceName, "Service Name cannot be null");
    // The service name is only null-checked, so every cluster member is returned. The HashSet copy
    // lets the caller change the result without touching the transformer's collection.
    return new HashSet<>(transformer.transform(clusterManager.getClusterMembers()));
  }

  @Override
  public Member getLocalMemberByServiceName(String serviceName)
  {
    Preconditions.checkNotNull(serviceName, "Service Name cannot be null");
    // The local member is the cluster's local member after transformation, whatever the service
    // name is.
    return transformer.transform(clusterManager.getLocalMember());
  }

  @Override
  public Member getMemberByUUIDAndServiceName(UUID uuid, String serviceName)
  {
    Preconditions.checkNotNull(uuid, "UUID cannot be null");
    // The service name is checked by getMembersByServiceName. When no member has this UUID, the
    // result is null.
    MembersByUUIDPredicate predicate = new MembersByUUIDPredicate(uuid);
    return getMembersByServiceName(serviceName).stream().filter(predicate::test).findFirst().orElse(null);
  }

  /**
   * @return true when no other member of the cluster has this node's name
   */
  @Override
  public boolean establishNodePermanence()
  {
    // The fixed service name does not filter anything here, since both lookups ignore the name.
    Member local = getLocalMemberByServiceName("pega");
    // Names are compared without regard to case. A local member with a null name matches no other
    // member, so the method then returns true.
    MembersByNamePredicate sameName = new MembersByNamePredicate(local.getAttribute(ClusterMember.Attribute.NAME));
    return getMembersByServiceName("pega").stream()
        .filter(member -> !member.getUUID().equals(local.getUUID()))
        .noneMatch(sameName::test);
  }

  @Override
  public String getPegaServiceClusterIdentifier()
  {
    // Taken from the discovery settings as is, not from the cluster members.
    return settings.getClusterID();
  }
}
