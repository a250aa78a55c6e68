package com.lanritec.platform.pegamanagement.loggermanagement;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

/**
 * Applies a category without any privilege check; callers must have verified access.
 */
public interface LoggingServiceManagerWithoutPrivilegeCheck {
    String VERSION = "$Id$";

    /**
     * Apply changes to logging levels for a specific category instance without a privilege check
     *
     * @param categoryInstance
     */
    void applyLoggingLevelForCategoryInstanceWithoutPrivilegeCheck(ClipboardPage categoryInstance);
}
