package com.lanritec.platform.executionengine.vtable.key;

/**
 * mechanism to associate temporary state with a
 * {@link VirtualRuleKey} key such as version, validity of keys etc.
 */
@Deprecated
public interface VirtualRuleKeyStateToken {

  /**
   * Shared constant token; isValid on it is expected to report false.
   */
  final VirtualRuleKeyStateToken ALWAYS_INVALID = new VirtualRuleKeyStateTokenClosure();


  boolean isValid();
}
