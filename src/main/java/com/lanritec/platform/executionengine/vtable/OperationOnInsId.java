package com.lanritec.platform.executionengine.vtable;

import com.lanritec.platform.executionengine.vtable.key.VirtualRuleKey;

/**
 * A specialized functional interface for the VTable.
 * <br>
 * Has an additional parameter for the ins ID. The ClipboardKey's
 * ins and class values should match, or a ClassCastException will
 * be thrown. In other words, that the candidate belong to the same class
 * as its metadata.
 *
 */
@FunctionalInterface
public interface OperationOnInsId<R,E extends Exception> {

  /**
   * Applies this function to the given arguments.
   *
   * @param vKey the VirtualRuleKey to work against
   * @param aInsID Candidate Impl.
   * @return the function result
   * @throws E must be an Exception implementation. Designed for checked exceptions.
   */
  R apply(VirtualRuleKey vKey, String aInsID) throws E;

}
