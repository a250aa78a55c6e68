package com.lanritec.platform.pegamanagement.loggermanagement;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

/**
 *
 * This is the interface for the Logging Service manager with out privilege
 *
 *
 *
 */
public interface LoggingServiceManagerWithoutPrivilegeCheck {

	/**
	 * Separate interface so callers that must skip privilege checks use a distinct type from
	 * LoggingServiceManager.
	 */
	static final String COPYRIGHT = "Copyright (c) 2018  Pegasystems Inc.";

	static final String VERSION = "$Id: LoggingServiceManagerWithoutPrivilegeCheck.java 0 2019-10-10 14:59:58Z - $";

    /**
     * API to change logging level for category of loggers without privilege check for instance logger
     *
     * @param loggerInputPage
     */
    public void applyLoggingLevelForCategoryInstanceWithoutPrivilegeCheck(ClipboardPage loggerInputPage);
}
