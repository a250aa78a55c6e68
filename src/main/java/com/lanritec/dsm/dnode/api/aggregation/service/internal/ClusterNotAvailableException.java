/*
 * Checked exception signalling that a cluster resource could not be obtained, offering the four
 * standard Exception constructor forms.
 */
package com.lanritec.dsm.dnode.api.aggregation.service.internal;

/**
 * Exception thrown when a cluster resource is not available.
 */
public class ClusterNotAvailableException extends Exception {

  private static final long serialVersionUID = 4118960986967183963L;

  public ClusterNotAvailableException(final String message) {
    super(message);
  }

  public ClusterNotAvailableException(final String message, final Throwable cause) {
    super(message, cause);
  }

  public ClusterNotAvailableException(final Throwable cause) {
    super(cause);
  }

  /**
   * Passing false for enableSuppression or writableStackTrace turns off suppressed exceptions or
   * stack trace capture, as in Throwable.
   */
  public ClusterNotAvailableException(final String message, final Throwable cause,
      final boolean enableSuppression, final boolean writableStackTrace) {
    super(message, cause, enableSuppression, writableStackTrace);
  }
}
