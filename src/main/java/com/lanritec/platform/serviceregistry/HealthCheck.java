/*
 * Reports, as a single boolean, whether something is currently healthy.
 */
package com.lanritec.platform.serviceregistry;

public interface HealthCheck {

    boolean isHealthy();
}
