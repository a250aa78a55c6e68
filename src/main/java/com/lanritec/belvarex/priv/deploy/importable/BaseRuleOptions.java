/*
 * Shared rule-import settings: a commit-after count and a fail-on-error flag, each written by a
 * setter and read back by its getter.
 */
package com.lanritec.belvarex.priv.deploy.importable;

import com.lanritec.belvarex.priv.ModuleVersion;

public interface BaseRuleOptions {

  public static final String COPYRIGHT = "Copyright (c) 2017" + "  Example Corp.";

  public static final String VERSION = ModuleVersion.register("$Id: BaseRuleOptions.java 0 2019-10-10 14:59:43Z - $");

  public void setCommitAfterCount(int i);

  public void setFailOnError(boolean b);
  
  public int getCommitAfterCount();

  public boolean shouldFailOnError();
}
