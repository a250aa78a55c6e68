/*
 * Tests whether a member carries a fixed UUID.
 */
package com.lanritec.platform.servicediscovery.internal.predicate;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.servicediscovery.internal.Member;

import java.util.UUID;

/**
 * Matches the member of the given UUID.
 */
public class MembersByUUIDPredicate implements Member.Predicate {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final UUID uuid;

    public MembersByUUIDPredicate(final UUID uuid) {
        this.uuid = uuid;
    }

    @Override
    public boolean test(Member member) {
        // A null given UUID matches no member, and a member with a null UUID never matches because
        // equals(null) is false.
        return member != null && uuid != null && uuid.equals(member.getUUID());
    }

    @Override
    public String toString() {
        return "MembersByUUIDPredicate{uuid=" + uuid + '}';
    }
}
