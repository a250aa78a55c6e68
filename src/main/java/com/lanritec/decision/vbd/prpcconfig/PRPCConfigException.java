package com.lanritec.decision.vbd.prpcconfig;

/**
 * An exception thrown by methods in the {@link PRPCConfig} class.
 */
public class PRPCConfigException extends Exception {

  /**
   * Fixed serial version so serialized instances stay compatible while the class shape stays the
   * same.
   */
  private static final long serialVersionUID = -3078187185412294823L;

  /**
   * The constructors mirror those of Exception, so callers can wrap a lower-level cause or give
   * only a message.
   */
  public PRPCConfigException() {
    super();
  }

  public PRPCConfigException(String message, Throwable cause) {
    super(message, cause);
  }

  public PRPCConfigException(String message) {
    super(message);
  }

  public PRPCConfigException(Throwable cause) {
    super(cause);
  }

}
