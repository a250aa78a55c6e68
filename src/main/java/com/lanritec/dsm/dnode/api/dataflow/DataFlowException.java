/*
 * Unchecked exception for data flow failures, made with a message alone or with a message and its
 * cause.
 */
package com.lanritec.dsm.dnode.api.dataflow;

/**
 * Failure while configuring or running a data flow.
 */
public class DataFlowException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public DataFlowException(String message) {
    super(message);
  }

  public DataFlowException(String message, Throwable cause) {
    super(message, cause);
  }
}
