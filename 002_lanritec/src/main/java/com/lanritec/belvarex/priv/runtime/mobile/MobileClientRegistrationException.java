package com.lanritec.belvarex.priv.runtime.mobile;

/**
 * This exception occurs during the process of retrieving the Mobile Client Registration page.
 *
 */
public class MobileClientRegistrationException extends Exception {

  private static final long serialVersionUID = -9144717244696519587L;

  public static final String VERSION = "$Id: MobileClientRegistrationException.java 0 2019-10-10 14:59:49Z - $";

  /**
   * Wraps the underlying failure so its stack trace stays attached.
   */
  public MobileClientRegistrationException(String message, Exception cause) {
    super(message, cause);
  }

  public MobileClientRegistrationException(String message) {
    super(message);
  }

}
