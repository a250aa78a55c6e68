/*
 * Contract declaring lifecycle methods initialize and destroy, a way to report a critical
 * Throwable, and a query returning a HealthStatus.
 */
package com.lanritec.platform.pegamanagement.healthmonitor;

public interface HealthMonitorService {

    static final String COPYRIGHT = "Copyright (c) 2018  Pegasystems Inc.";

    static final String VERSION = "$Id: HealthMonitorService.java 0 2019-10-10 14:59:57Z - $HealthMonitorService.java";

    public void processCriticalError(Throwable cause);

    public HealthStatus getHealthStatus();

    public void initialize();

    public void destroy();
}
