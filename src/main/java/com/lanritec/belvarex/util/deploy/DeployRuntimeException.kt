package com.lanritec.belvarex.util.deploy

/**
 * Signals that an exception condition occurred during the execution of deployment-related tasks.
 *
 * @see RuntimeException
 */
class DeployRuntimeException : RuntimeException {
  constructor(msg: String) : super(msg)

  constructor(msg: String, cause: Throwable?) : super(msg, cause)

  /**
   * The cause may be null, in which case the message is left as the superclass sets it.
   */
  constructor(cause: Throwable?) : super(cause)
}
