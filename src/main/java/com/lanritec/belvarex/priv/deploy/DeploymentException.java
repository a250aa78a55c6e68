/*
 * Exception for deployment failures that can also carry the DeploymentProgress reached at the
 * point of failure.
 */
package com.lanritec.belvarex.priv.deploy;

import com.google.common.base.Optional;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;

public class DeploymentException extends PRException {

  private static final long serialVersionUID = 1L;

  public static final String COPYRIGHT = "Copyright (c) 2016" + "  Example Corp.";
  
  /** The Constant VERSION. */
  public static final String VERSION = ModuleVersion.register("$Id: DeploymentException.java 0 2019-10-10 14:59:43Z - $");

  /** The Constant oLog. */
  private static final LogHelper oLog = new LogHelper(DeploymentException.class);

  /**
   * Set only by the three-argument constructor and null otherwise; getProgress wraps it so that
   * callers get an absent Optional instead of null.
   */
  private DeploymentProgress progress;

  public DeploymentException(Throwable cause) {
    // The message is taken from the cause, so a null cause fails here with a NullPointerException.
    super(cause.getMessage(), cause);
  }

  public DeploymentException(String message, Throwable cause) {
    super(message, cause);
  }

  public DeploymentException(String message, Throwable cause, DeploymentProgress progress) {
    super(message, cause);
    this.progress = progress;
  }

  public DeploymentException(String message) {
    super(message);
  }

  /**
   * Returns an absent Optional for exceptions built by the other three constructors.
   */
  public Optional<DeploymentProgress> getProgress() {
    return Optional.fromNullable(progress);
  }
}
