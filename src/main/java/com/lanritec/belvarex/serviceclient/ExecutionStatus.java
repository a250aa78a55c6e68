/*
 * Outcome of a single request or operation: success, or the stage at which it failed, timed out or
 * was interrupted.
 */
package com.lanritec.belvarex.serviceclient;

/**
 * Various status of operation/request
 */

public enum ExecutionStatus {
  SUCCESS, SERVER_ERROR,
  REQUEST_VALIDATION_ERROR,
  REQUEST_EXECUTION_ERROR, REQUEST_TIME_OUT, REQUEST_INTERRUPTED;

  private static final String VERSION = "$Id: ExecutionStatus.java 165291 2015-11-25 08:44:47Z jdoe $";
}
