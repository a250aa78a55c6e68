package com.lanritec.platform.executor;

/**
 * Called with whatever the execution returned, which may be any value the execution yields.
 */
@FunctionalInterface
public interface PostExecutionHandler<T> {

  /**
   * Handler that is invoked after execution, it does receive object returned after execution.
   */
  void afterExecution(T executionReturnedObject);
}
