package com.lanritec.decision.vbd.service;

import com.lanritec.decision.vbd.VBDException;

/** VBD Service is not active.
 *
 */
public class VBDServiceNotActiveException extends VBDException {
  /** Generated serial version UID. */
  private static final long serialVersionUID = 1L;

  /** Public constructor. */
  public VBDServiceNotActiveException() {
    // Used when the service is not running and there is nothing further to report.
    super();
  }

  /**
   * Public constructor.
   *
   * @param message message for handling (might be shown to the user)
   * @param cause underlying cause
   */
  public VBDServiceNotActiveException(final String message, final Throwable cause) {
    // Keeps the underlying failure alongside a message for the user.
    super(message, cause);
  }

  /**
   * Public constructor.
   *
   * @param message message for handling (might be shown to the user)
   */
  public VBDServiceNotActiveException(final String message) {
    // For use when no underlying exception exists.
    super(message);
  }

  /**
   * Public constructor.
   *
   * @param cause underlying cause
   */
  public VBDServiceNotActiveException(final Throwable cause) {
    // Wraps the underlying failure without adding a message.
    super(cause);
  }
}
