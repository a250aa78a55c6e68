package com.lanritec.platform.executionengine.vtable;

import com.lanritec.platform.executionengine.vtable.key.VirtualRuleKey;

/**
 *
 * A specialized functional interface for the VTable.
 *
 */
@FunctionalInterface
public interface OperationOnKey<R, E extends Exception> {

  /**
   * Applies this function to the given argument.
   *
   * @param vKey the VirtualRuleKey to work against
   * @return the function result
   * @throws E must be an Exception implementation. Designed for checked exceptions.
   */
  R apply(VirtualRuleKey vKey) throws E;

}
