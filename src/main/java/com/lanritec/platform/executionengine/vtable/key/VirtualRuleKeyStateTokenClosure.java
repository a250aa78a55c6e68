/*
 * A state token whose isValid always returns false, so any check against it treats the state as
 * outdated.
 */
package com.lanritec.platform.executionengine.vtable.key;

/**
 * The token behind {@link VirtualRuleKeyStateToken#ALWAYS_INVALID}: it is never valid.
 */
@Deprecated
class VirtualRuleKeyStateTokenClosure implements VirtualRuleKeyStateToken {
  @Override
  public boolean isValid() {
    return false;
  }
}
