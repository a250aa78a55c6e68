/*
 * Declares a subsystem provider that adds access to the notification monitor service on top of the
 * SubsystemProvider contract.
 */
package com.lanritec.belvarex.kernel.external;

import com.lanritec.belvarex.common.SubsystemProvider;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.external.serverpush.monitor.NotificationMonitorAPI;

public interface PRKernelProvider extends SubsystemProvider
{
  /**
   * Registers this interface's revision string with ModuleVersion when the interface is
   * initialized.
   */
  String VERSION = ModuleVersion.register("$Id: PRKernelProvider.java 207033 2016-08-05 08:35:45Z userC $");
  /**
   * Gets the notificationMonitor service.
   * 
   * @return the NotificationMonitorService.
   */
  NotificationMonitorAPI getNotificationMonitorService();
}
