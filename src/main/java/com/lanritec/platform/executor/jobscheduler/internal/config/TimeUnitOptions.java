/*
 * Names three time units with the display texts Hours, Minutes and Seconds, and offers no lookup
 * from that text.
 */
package com.lanritec.platform.executor.jobscheduler.internal.config;

public enum TimeUnitOptions {
  HOUR("Hours"), MINUTES("Minutes"), SECONDS("Seconds");

  private String value;

  TimeUnitOptions(String value) {
    this.value = value;
  }

  public String getValue() {
    return value;
  }

}
