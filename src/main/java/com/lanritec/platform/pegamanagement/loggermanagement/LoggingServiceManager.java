package com.lanritec.platform.pegamanagement.loggermanagement;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.platform.pegamanagement.systemoperation.SystemOperation;

import java.util.Optional;

/**
 *
 * This is the interface for the Logging Service manager
 *
 */
public interface LoggingServiceManager {

	static final String COPYRIGHT = "Copyright (c) 2018  Pegasystems Inc.";

	static final String VERSION = "$Id: LoggingServiceManager.java 0 2019-10-10 14:59:58Z - $";

	/**
	 * Each operation names the privilege it requires; these constants are the operations the
	 * logging manager checks privileges for.
	 */
	enum LoggingServiceMgmt implements SystemOperation{

		/**
		 * Read-only operations need the observer privilege, and operations that change levels need
		 * the administrator privilege.
		 */
		manageLoggers("pzLogLevelObserver"),
		applyLoggingLevelForCategory("pzLogLevelAdministrator"),
		getLoggerDetailsOfCategory("pzLogLevelObserver"),
		getLoggerLevel("pzLogLevelObserver"),
		setLoggerLevel("pzLogLevelAdministrator");

		/**
		 * Not final, so the privilege of a constant could be reassigned at runtime.
		 */
		String mPrivilegeName;
		String mClusterPrivilegeName;

		/**
		 * These constants match the literals passed to the enum constants above; change both
		 * together.
		 */
		private static final String LOG_LEVEL_OBSERVER_PRIVILEGE = "pzLogLevelObserver";
		private static final String LOG_LEVEL_ADMIN_PRIVILEGE = "pzLogLevelAdministrator";

		/* package */ LoggingServiceMgmt(String privilegeName)
		{
			mPrivilegeName		= privilegeName;
			// No constant passes a cluster privilege, so getClusterPrivilegeName always returns
			// null for all of them.
			mClusterPrivilegeName	= null;
		}

		/* package */ LoggingServiceMgmt(String privilegeName, String clusterPrivilegeName)
		{
			mPrivilegeName		= privilegeName;
			mClusterPrivilegeName	= clusterPrivilegeName;
		}

		@Override
		public String getPrivilegeName() {
			return mPrivilegeName;
		}

		@Override
		public String getClusterPrivilegeName() {
			return mClusterPrivilegeName;
		}

	}

    /**
     * API to change logging level for category of loggers.
     *
     * @param loggerInputPage
     */
    void applyLoggingLevelForCategory(ClipboardPage loggerInputPage);


    /**
     * API to get loggers details based on category of logger.
     *
     * @param category
     * @param includePattern
     */
    ClipboardPage getLoggerDetailsOfCategory(String category, String includePattern);


    /**
     * API to change logging level for a logger.
     *
     * @param loggerName
     * @param newLogLevel
     */
    void setLoggerLevel(String loggerName, String newLogLevel);


    /**
     * API to get the logging level of a logger.
     *
     * @param loggerName
     */
    String getLoggerLevel(String loggerName);

    /**
     * Empty when no external log URL is configured.
     */
    Optional<String> getExternalUrl();
}
