/*
 * Decides, after all responses are handled, whether the whole run should fail.
 */
package com.lanritec.belvarex.serviceclient;

public interface ProcessFailStrategy {

  static final String VERSION = "$Id: ProcessFailStrategy.java 203464 2016-07-14 11:29:28Z $";

  /**
   * report failures.
   */
  public void reportStatus();

}
