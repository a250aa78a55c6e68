/*
 * Selects members whose tags include a given cluster id; predicates with the same id compare equal
 * and hash alike.
 */
package com.lanritec.platform.servicediscovery.internal.predicate;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.servicediscovery.internal.Member;

public class MembersByClusterIdPredicate implements Member.Predicate {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final String clusterId;

    public MembersByClusterIdPredicate(final String clusterId) {
        this.clusterId = clusterId;
    }

    /**
     * Uses an exact class check, so an instance of a subclass never equals this class even when
     * the ids match.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final MembersByClusterIdPredicate that = (MembersByClusterIdPredicate) o;

        return clusterId != null ? clusterId.equals(that.clusterId) : that.clusterId == null;
    }

    @Override
    public String toString() {
        return "MembersByClusterIdPredicate{" +
                "clusterId='" + clusterId + '\'' +
                '}';
    }

    @Override
    public int hashCode() {
        return clusterId != null ? clusterId.hashCode() : 0;
    }

    /**
     * A null member gives false, and so does a predicate built with a null id. Otherwise the id
     * must match one tag exactly, as the tag collection's contains decides.
     */
    @Override
    public boolean test(Member member) {
        if (null == member) {
            return false;
        }

        return clusterId != null && member.getTags().contains(clusterId);
    }
}
