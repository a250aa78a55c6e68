package com.lanritec.platform.search.searchmanager;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.search.nextgen.FTSException;

/**
 * <p>This exception is thrown when a full text search operation
 * has been failed during initialization, index or query phases.</p>
 */
public class FTSInitializationException extends FTSException {

  private static final String VERSION = ModuleVersion.register("$Id: FTSInitializationException.java 104420 2014-09-11 05:17:54Z jdoe $");

  /**
   * Shares its serialVersionUID value with InvalidStateException.
   */
  static final long serialVersionUID = 1605070119251920000L;

  /**
   * Constructs an exception with no message
   * and no root cause.
   */
  public FTSInitializationException() {
    super();
  }

  /**
   * Constructs an exception with the specific message
   * and no root cause.
   * 
   * @param message the message detailing the exception
   */
  public FTSInitializationException(String message) {
    super(message);
  }

  /**
   * Constructs an exception with the underlying exception
   * as well as the detailed message.
   * 
   * @param message the message detailing the exception
   * @param cause the underlying exception
   */
  public FTSInitializationException(String message, Throwable cause) {
    super(message, cause);
  }

}
