/*
 * Declares the subsystem provider for management features. Through one object, callers obtain the
 * JVM notification manager, the system health monitor, a status clipboard page, the management
 * API, the system operations provider and the health monitor service. It extends
 * SubsystemProvider, so an implementation can be used wherever that type is expected.
 */
package com.lanritec.belvarex.management.external;

import com.lanritec.belvarex.common.SubsystemProvider;
import com.lanritec.belvarex.management.external.events.IJVMNotificationManager;
import com.lanritec.belvarex.management.external.open.SystemHealthMonitor;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.management.api.PegaManagement;
import com.lanritec.belvarex.priv.management.api.SystemOperationsProvider;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.platform.pegamanagement.healthmonitor.HealthMonitorService;

/**
 * openInterface
 * 
 */
public interface PRManagementProvider extends SubsystemProvider {

    public static final String VERSION = ModuleVersion.register("$Id: PRManagementProvider.java 198184 2016-06-16 06:06:58Z AlexMorgan $");

    /**
     * Get the instance of the implementation of JVM Notification Manager.
     * 
     * @return the instance.
     */
    IJVMNotificationManager getJVMNotificationManager();
    
    SystemHealthMonitor getSystemHealthMonitor();

	/**
	 * Unlike the other getters, this one needs the caller's current thread.
	 */
	ClipboardPage getStatusClipboard(PRThread prtCurrent);

    /**
     * Get the {@link PegaManagement} instance
     * @return {@link PegaManagement} instance
     */
	PegaManagement getManagement();

	SystemOperationsProvider getSystemOperationsProvider();

	HealthMonitorService getHealthMonitorService();
   
}
