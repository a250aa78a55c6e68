package com.lanritec.platform.pegamanagement.loggermanagement;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

/**
 * Variant for internal callers that have already checked privileges, such as startup replay of
 * persisted levels.
 */
public interface LoggingCategoryInfoManagerWithoutPrivilegeCheck {
    /**
     * Apply changes to logging levels without checking privileges for a specific category instance
     */
    void applyLoggingLevelForCategoryInstanceWithoutPrivilegeCheck(ClipboardPage aCategoryInstance, boolean aLastWriteWins);
}
