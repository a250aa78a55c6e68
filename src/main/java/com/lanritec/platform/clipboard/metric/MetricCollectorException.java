/*
 * Unchecked exception for failures while building metric proxies. Examples are a query whose
 * isAtomicQuery cannot be called, or a proxy that cannot be created.
 */
package com.lanritec.platform.clipboard.metric;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Metrics collector runtime exception
 */
public class MetricCollectorException extends RuntimeException {

  private static final String VERSION = ModuleVersion.register("$Id $");

  public MetricCollectorException(String message) {
    super(message);
  }

  public MetricCollectorException(String message, Throwable cause) {
    super(message, cause);
  }

  /**
   * Leaves both the message and the cause null.
   */
  public MetricCollectorException() {
    ;
  }

}
