package com.lanritec.decision.vbd.service;

import com.lanritec.decision.vbd.VBDException;

/** VBD Service has a timeout.
 *
 */
public class VBDServiceTimeoutException extends VBDException {
  /** Generated serial version UID. */
  private static final long serialVersionUID = 1L;

  /** Public constructor. */
  public VBDServiceTimeoutException() {
    // Used when a call timed out and there is no more detail.
    super();
  }

  /**
   * Public constructor.
   *
   * @param message message for handling (might be shown to the user)
   * @param cause underlying cause
   */
  public VBDServiceTimeoutException(final String message, final Throwable cause) {
    // Keeps the underlying failure alongside a message for the user.
    super(message, cause);
  }

  /**
   * Public constructor.
   *
   * @param message message for handling (might be shown to the user)
   */
  public VBDServiceTimeoutException(final String message) {
    // For a timeout detected directly, with no underlying exception.
    super(message);
  }

  /**
   * Public constructor.
   *
   * @param cause underlying cause
   */
  public VBDServiceTimeoutException(final Throwable cause) {
    // Wraps the underlying failure without adding a message.
    super(cause);
  }
}
