/*
 * Declares a registry of health checks, each added or removed either on its own or under a list of
 * listener keys. It also gives access to the collected notifications and a call that runs the
 * monitoring daemon.
 */
package com.lanritec.belvarex.management.healthmonitor;

import com.lanritec.platform.pegamanagement.healthmonitor.HealthNotifications;

import java.util.List;

/**
 * HealthMonitorService to Register the HealthChecks and can request the health status and de-register 
 *
 */
public interface PRHealthMonitorService {


	public abstract void registerHealthCheck( List<String> listenerKeys, HealthCheck aHealthTest);

	public abstract void deRegisterHealthCheck( List<String> listenerKeys, HealthCheck aHealthTest);

	public abstract void registerHealthCheck(HealthCheck aHealthTest);

	public abstract void deRegisterHealthCheck(HealthCheck aHealthTest);

	public abstract HealthNotifications getHealthNotifications();

	public abstract void runDaemon();

}
