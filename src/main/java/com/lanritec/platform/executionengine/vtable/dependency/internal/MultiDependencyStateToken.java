/*
 * Combines several state tokens into one that is valid only while all of them are. isValid checks
 * the tokens in array order and stops at the first invalid one.
 */
package com.lanritec.platform.executionengine.vtable.dependency.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.executionengine.vtable.key.VirtualRuleKeyStateToken;

/**
 * State token of a rule that depends on several rules: it stays valid only while the token of
 * every one of those dependencies is valid.
 */
class MultiDependencyStateToken implements VirtualRuleKeyStateToken
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final VirtualRuleKeyStateToken[] mTokens;

  MultiDependencyStateToken(VirtualRuleKeyStateToken[] aTokens)
  {
    // The array is stored as given, not copied, so later changes to it by the caller are seen by
    // isValid.
    mTokens = aTokens;
  }

  @Override
  public boolean isValid()
  {
    for (VirtualRuleKeyStateToken token : mTokens)
    {
      if (!token.isValid())
      {
        return false;
      }
    }
    // An empty array yields true.
    return true;
  }
}
