/*
 * Checked exception that can carry a message, a cause, or both; callers must catch or declare it.
 */
package com.lanritec.dsm.dnode.impl.dataflow.exception;

public class ActivityExecutionException extends Exception {

  private static final long serialVersionUID = -6634703386283957312L;

  public ActivityExecutionException(final String message) {
    super(message);
  }

  public ActivityExecutionException(final String message, final Throwable cause) {
    super(message, cause);
  }

  public ActivityExecutionException(final Throwable cause) {
    super(cause);
  }
}
