/*
 * Maps cluster members to discovery members one by one through MemberDefinition's builder, for a
 * single member or a whole collection.
 */
package com.lanritec.platform.servicediscovery.internal.transformer;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.cluster.ClusterMember;
import com.lanritec.platform.servicediscovery.internal.Member;
import com.lanritec.platform.servicediscovery.internal.MemberDefinition;

import java.util.Collection;
import java.util.stream.Collectors;

/**
 * Turns the members of the cluster into service members: the same UUID, address, port and
 * activity, the node name as node id and host name, with no tags or service version (the cluster
 * knows none).
 */
public class ClusterMemberToMember implements MemberTransformer<ClusterMember, Member> {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    @Override
    public Collection<Member> transform(final Collection<ClusterMember> members) {
        // The result is a Set, so it has no defined order and members that are equal under
        // Member's equals are kept once.
        return members.stream().map(this::transform).collect(Collectors.toSet());
    }

    @Override
    public Member transform(final ClusterMember member) {
        // The cluster UUID becomes the member's identity, which MembersByUUIDPredicate later
        // compares. The client-mode flag is copied along with the other fields.
        return MemberDefinition.builder(member.getUUID())
                .inetAddress(member.getInetAddress())
                .nodeId(member.getName())
                .address(member.getIpAddress())
                .port(member.getPortNumber())
                .isActiveMember(member.isActive())
                .hostname(member.getName())
                .isClientMode(member.isClientMode())
                .build();
    }
}
