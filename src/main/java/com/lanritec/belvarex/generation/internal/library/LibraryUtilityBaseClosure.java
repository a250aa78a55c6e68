/*
 * Holds a ruleset context, a function name and a parameter count. When run, it returns whatever
 * LibraryUtilityBase._doLibraryCall_privact finds for them.
 */
package com.lanritec.belvarex.generation.internal.library;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.database.RulesetContext;

import java.security.PrivilegedAction;

/**
 * Runs the library function lookup of LibraryUtilityBase.doLibraryCall inside doPrivileged when
 * a security manager is installed.
 */
final class LibraryUtilityBaseClosure implements PrivilegedAction
{
  static final String VERSION = ModuleVersion.register("$Id: LibraryUtilityBaseClosure.java $");

  private final RulesetContext mRulesetContext;
  private final String mFunctionName;
  private final int mNumOfParams;

  LibraryUtilityBaseClosure(RulesetContext aRulesetContext, String aFunctionName, int aNumOfParams)
  {
    mRulesetContext = aRulesetContext;
    mFunctionName = aFunctionName;
    mNumOfParams = aNumOfParams;
  }

  public Object run()
  {
    // The action keeps no result of its own, so each run repeats the lookup.
    return LibraryUtilityBase._doLibraryCall_privact(mRulesetContext, mFunctionName, mNumOfParams);
  }
}
