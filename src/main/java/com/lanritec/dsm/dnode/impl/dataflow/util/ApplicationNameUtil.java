/*
 * Reads the current application's name from the requestor's thread page and returns it as a Guava
 * Optional, so callers never receive null or blank text. A missing link anywhere in the chain of
 * tools, thread, page and value gives absent.
 */
package com.lanritec.dsm.dnode.impl.dataflow.util;

import com.google.common.base.Optional;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import org.apache.commons.lang.StringUtils;

/**
 * The application that the requestor works in, as its thread page names it.
 */
public final class ApplicationNameUtil {

    /**
     * Not instantiable; only the static lookup is used.
     */
    private ApplicationNameUtil() {
    }

    /**
     * Absent when the requestor has no thread or its thread names no application.
     */
    public static Optional<String> getApplicationName(PublicAPI tools) {
        // Both a null tools and a null thread end here, before the thread page is asked for.
        if (tools == null || tools.getThread() == null) {
            return Optional.absent();
        }
        ClipboardPage threadPage = tools.getThread().getThreadPage();
        if (threadPage == null) {
            return Optional.absent();
        }
        String applicationName = threadPage.getStringIfPresent("pxCurrentApplicationName");
        // A blank value, such as only spaces, counts as absent, so a present result always holds
        // non-blank text.
        return StringUtils.isBlank(applicationName) ? Optional.<String>absent() : Optional.of(applicationName);
    }
}
