/*
 * Tests a member's service version against a fixed version prefix that ends at a version-part
 * boundary.
 */
package com.lanritec.platform.servicediscovery.internal.predicate;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.servicediscovery.internal.Member;

/**
 * Matches a member whose service runs the given version without its patch level: with "8.8", a
 * member of "8.8" or "8.8.3" matches, one of "8.7.1" or "8.80" does not. A null version matches
 * no member.
 */
public class MembersByServiceVersionPredicate implements Member.Predicate {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final String serviceVersion;

    public MembersByServiceVersionPredicate(final String serviceVersion) {
        this.serviceVersion = serviceVersion;
    }

    @Override
    public boolean test(Member member) {
        // Members that report no version never match.
        if (member == null || serviceVersion == null || member.getServiceVersion() == null) {
            return false;
        }
        String version = member.getServiceVersion();
        // Appending the dot means "8.8.3".startsWith("8.8.") matches, while "8.80" fails both the
        // equality and the prefix test. An empty given version would match only an empty version
        // or one that starts with a dot.
        return version.equals(serviceVersion) || version.startsWith(serviceVersion + ".");
    }

    @Override
    public String toString() {
        return "MembersByServiceVersionPredicate{serviceVersion='" + serviceVersion + "'}";
    }
}
