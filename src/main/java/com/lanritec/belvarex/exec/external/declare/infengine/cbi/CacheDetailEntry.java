/*
 * A read-only view of one class's entry in the declarative network cache: its class name and three
 * counts, for rules, properties and required rules.
 */
package com.lanritec.belvarex.exec.external.declare.infengine.cbi;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * What the declarative network cache holds for one class: how many rules, properties and
 * required rules.
 */
public interface CacheDetailEntry
{
  public static final String VERSION = ModuleVersion.register("$Id: CacheDetailEntry.java $");

  public String getClassName();

  public int getRuleCount();

  public int getPropertyCount();

  public int getRequiredRuleCount();
}
