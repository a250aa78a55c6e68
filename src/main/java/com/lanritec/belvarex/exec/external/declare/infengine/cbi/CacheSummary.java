package com.lanritec.belvarex.exec.external.declare.infengine.cbi;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * What one cache of the declarative network holds: its key, the ruleset list it was built for,
 * how many classes it holds and for which tenant.
 */
public interface CacheSummary
{
  public static final String VERSION = ModuleVersion.register("$Id: CacheSummary.java $");

  public String getCacheKey();

  public String getRuleSetList();

  public int getClassesContainedCount();

  public String getTenantName();
}
