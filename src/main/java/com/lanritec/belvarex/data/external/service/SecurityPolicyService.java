/*
 * Declares three boolean checks that take a PRThread. One checks an access string, restricted
 * prefixes and an int mode; the other two check a property name with a prefix.
 */
package com.lanritec.belvarex.data.external.service;

import com.lanritec.belvarex.pub.context.PRThread;

public interface SecurityPolicyService {
    boolean hasAccess(String accessWhen, Iterable<String> prefixRestricted, int accessMode, PRThread requestor);

    boolean isPropertyEncrypted(String propName, String prefix, PRThread requestor);

    boolean isPropertyObFuscated(String propName, String prefix, PRThread requestor);
}
