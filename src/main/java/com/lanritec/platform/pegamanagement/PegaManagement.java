/*
 * Single access point for the platform's management services: logging-category info, logging
 * service managers with and without the privilege check, health monitoring, and the two
 * background-process controller views, one for control and one for registration. Each accessor
 * returns the service directly, with no order of calls required.
 */
package com.lanritec.platform.pegamanagement;

import com.lanritec.platform.pegamanagement.backgroundprocess.BackgroundProcessControllerForUpgradeAPI;
import com.lanritec.platform.pegamanagement.backgroundprocess.BackgroundProcessControllerForUpgradeRegistrar;
import com.lanritec.platform.pegamanagement.healthmonitor.HealthMonitorService;
import com.lanritec.platform.pegamanagement.loggermanagement.LoggingCategoryInfoManager;
import com.lanritec.platform.pegamanagement.loggermanagement.LoggingServiceManager;
import com.lanritec.platform.pegamanagement.loggermanagement.LoggingServiceManagerWithoutPrivilegeCheck;

public interface PegaManagement {
    static final String VERSION = "$Id$";

    LoggingCategoryInfoManager getCategoriesInfoManager();

    LoggingServiceManager getLoggingServiceManager();

    LoggingServiceManagerWithoutPrivilegeCheck getLoggingServiceManagerWithoutPrivilegeCheck();

    /**
     * Overload of the category-info accessor that also takes a node identifier string.
     */
    LoggingCategoryInfoManager getCategoriesInfoManager(String nodeId);

    HealthMonitorService getHealthMonitorService();

    BackgroundProcessControllerForUpgradeAPI getBackgroundProcessControllerForUpgradeAPI();

    BackgroundProcessControllerForUpgradeRegistrar getBackgroundProcessControllerForUpgradeRegistrar();
}
