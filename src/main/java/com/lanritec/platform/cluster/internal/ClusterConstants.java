/*
 * Names the shared Hazelcast structures used by the cluster code and provides typed accessors for
 * them, so every caller reaches the same quorum, map or topic by the same name. The nested
 * Function class returns lazy suppliers for a member's node name, falling back to a UUID-keyed
 * alias map when the member attribute is missing.
 */
package com.lanritec.platform.cluster.internal;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IMap;
import com.hazelcast.core.ITopic;
import com.hazelcast.core.Member;
import com.hazelcast.quorum.Quorum;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.cluster.ClusterMember;

import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

public final class ClusterConstants {

  private static final String VERSION = ModuleVersion.register("$Id: MembershipEvent $");

  public static final String REQUEST_MEMBER_INFO_TOPIC = "pega/request/member/info/topic";
  public static final String MEMBER_EVENT_TOPIC = "pega/member/membership/event/topic";
  public static final String MIN_SERVER_QUORUM = "min/server/quorum";

  private ClusterConstants() {}

  public static Quorum minServerQuorum(HazelcastInstance instance) {
    return instance.getQuorumService().getQuorum(MIN_SERVER_QUORUM);
  }

  public static IMap<UUID, ClusterMember> nodeMembershipCache(HazelcastInstance instance) {
    // AbstractHazelcastClusterProvider.initialize opens the membership map through this accessor.
    return instance.getMap("pega/kernel/cluster/membership/member");
  }

  public static ITopic<String> requestMemberInfoTopic(HazelcastInstance instance) {
    return instance.getTopic(REQUEST_MEMBER_INFO_TOPIC);
  }

  public static ITopic<MembershipEvent> memberEventTopic(HazelcastInstance instance) {
    // Unlike the member-info topic, member events go through a reliable topic, which Hazelcast
    // backs with a ringbuffer.
    return instance.getReliableTopic(MEMBER_EVENT_TOPIC);
  }

  public static final class Function {

    private Function() {}

    public static Supplier<String> name(Member member) {
      // The attribute is read each time get is called, not when the supplier is created.
      return () -> member.getStringAttribute("pega/node/name");
    }

    public static Supplier<String> name(Member member, Map<UUID, String> lookUp) {
      return () -> {

        String name = name(member).get();

        // A null or empty attribute falls back to the alias map. UUID.fromString throws when the
        // member UUID string is not in UUID form, and a missing alias yields null.
        if (null == name || name.isEmpty()) {
          name = lookUp.get(UUID.fromString(member.getUuid()));
        }

        return name;
      };
    }

  }

}
