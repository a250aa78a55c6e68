/*
 * Reads the current access group from the thread page of the PublicAPI's thread. Returns empty
 * when there is no thread or the page lacks the property.
 */
package com.lanritec.dsm.dnode.impl.prpc.service.util;

import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.Optional;

public class UserContextUtils {

    private static final String THREAD_PAGE_ACCESS_GROUP = "pxCurrentAccessGroup";

    private UserContextUtils() {
    }

    public static Optional<String> getCurrentAccessGroup(PublicAPI tools) {
        PRThread thread = tools.getThread();
        if (thread == null) {
            return Optional.empty();
        }
        return Optional.ofNullable(thread.getThreadPage().getStringIfPresent(THREAD_PAGE_ACCESS_GROUP));
    }
}
