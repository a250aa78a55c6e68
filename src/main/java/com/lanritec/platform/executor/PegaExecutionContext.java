package com.lanritec.platform.executor;

/**
 * Represents an execution context which provides information about a specific
 * asynchronous execution such as elapsed time and name.
 *
 */
public interface PegaExecutionContext {

  /**
   * Retrieves an execution time in milliseconds.
   *
   * @return Execution time in milliseconds.
   */
  long getTimeElapsedInMilliseconds();

  /**
   * Retrieves an execution context name.
   *
   * @return Execution context name.
   */
  String getName();
}
