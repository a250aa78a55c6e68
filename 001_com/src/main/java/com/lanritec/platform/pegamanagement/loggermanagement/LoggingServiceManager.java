package com.lanritec.platform.pegamanagement.loggermanagement;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.platform.pegamanagement.systemoperation.Privilege;
import com.lanritec.platform.pegamanagement.systemoperation.SystemOperation;

import java.util.Optional;

/**
 * Entry point for log management operations; category reads are routed by node id.
 */
public interface LoggingServiceManager {
    String VERSION = "$Id$";

    /**
     * Apply changes to logging levels for a specific category instance
     *
     * @param categoryInstance
     */
    void applyLoggingLevelForCategory(ClipboardPage categoryInstance);

    /**
     * Get details of a specific logging category
     *
     * @param configGuid
     */
    ClipboardPage getLoggerDetailsOfCategory(String configGuid, String categoryName);

    /**
     * Set level of logging for a specific logger
     *
     * @param loggerName
     * @param newLevel
     */
    void setLoggerLevel(String loggerName, String newLevel);

    /**
     * Get level of logging for a specific logger
     *
     * @param loggerName
     * @return String of log level
     */
    String getLoggerLevel(String loggerName);

    /**
     * Empty when no external log URL is configured.
     */
    Optional<String> getExternalUrl();

    /**
     * Maps each operation to the privilege that guards it; read operations share the viewer
     * privilege.
     */
    enum LoggingServiceMgmt implements SystemOperation {

        applyLoggingLevelForCategory(Privilege.LOG_MANAGER_APPLY_CATEGORY_LOG_LEVELS),
        getLoggerDetailsOfCategory(Privilege.LOG_MANAGER_VIEWER),
        setLoggerLevel(Privilege.LOG_MANAGER_SET_LOGGER_LEVELS),
        getLoggerLevel(Privilege.LOG_MANAGER_VIEWER);

        private final Privilege privilege;

        LoggingServiceMgmt(Privilege privilege){
            this.privilege = privilege;
        }

        @Override
        public boolean checkPrivilege() {
            return privilege.check();
        }
    }
}
