/*
 * Unchecked exception carrying a message and, optionally, the underlying cause.
 */
package com.lanritec.dsm.dnode.api;

public class StreamServiceException extends RuntimeException {

  public StreamServiceException(String message) {
    super(message);
  }

  public StreamServiceException(String message, Throwable cause) {
    super(message, cause);
  }
}
