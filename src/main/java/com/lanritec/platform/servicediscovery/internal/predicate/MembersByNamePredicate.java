/*
 * Tests a member's node-name attribute against a fixed name, ignoring case.
 */
package com.lanritec.platform.servicediscovery.internal.predicate;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.cluster.ClusterMember;
import com.lanritec.platform.servicediscovery.internal.Member;

/**
 * Matches a member whose node name is the given one, regardless of case; a null name matches no
 * member.
 */
public class MembersByNamePredicate implements Member.Predicate {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final String name;

    public MembersByNamePredicate(final String name) {
        this.name = name;
    }

    @Override
    public boolean test(Member member) {
        if (null == member || name == null) {
            return false;
        }
        // A member whose name attribute is null does not match, because equalsIgnoreCase(null) is
        // false.
        return name.equalsIgnoreCase(member.getAttribute(ClusterMember.Attribute.NAME));
    }

    @Override
    public String toString() {
        return "MembersByNamePredicate{name='" + name + "'}";
    }
}
