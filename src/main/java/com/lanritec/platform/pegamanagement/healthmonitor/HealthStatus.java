/*
 * Value holder pairing a three-way State with a JSON status string, both set in the constructor;
 * it has no setters, and toString prints both fields.
 */
package com.lanritec.platform.pegamanagement.healthmonitor;

import com.lanritec.belvarex.priv.ModuleVersion;

public class HealthStatus {

  public static final String COPYRIGHT = "Copyright (c) 2018 Pegasystems Inc.";

  public static final String VERSION = ModuleVersion.register("$Id: HealthStatus.java 0 2019-10-10 14:59:58Z - $");

  private State state;

  private String statusJSON;

  public enum State {HEALTHY, UNHEALTHY, UNKNOWN}

  public HealthStatus(State state, String statusJSON) {
    this.state = state;
    // Stored as given; nothing checks that it is valid JSON or non-null.
    this.statusJSON = statusJSON;
  }

  public State getState() {
    return state;
  }

  public String getStatusJSON() {
    return statusJSON;
  }

  @Override
  public String toString() {
    return "HealthStatus [state=" + state + ", statusJSON=" + statusJSON + "]";
  }
}
