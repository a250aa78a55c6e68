package com.lanritec.platform.executor;

import com.lanritec.belvarex.pub.PRException;

/**
 * Called before execution; a PRException thrown here propagates to the caller.
 */
@FunctionalInterface
public interface PreExecutionHandler<T> {

  /**
   * Handler that is invoked before execution, it does receive object to be executed.
   */
  void beforeExecution(T executionObject) throws PRException;
}
