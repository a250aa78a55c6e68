/*
 * Prebuilds one query text when the class loads, a union of selects of ruleset name and version
 * from each async rule class; every caller reads the same string from the shared instance.
 */
package com.lanritec.platform.executor.internal.util;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Builds the query that discovers the rulesets holding queue processor and job scheduler rules,
 * one row per distinct ruleset name and version, so that the async requestor's context can be
 * widened to reach them.
 */
public final class AutoDiscoveryQueryBuilder {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  private static final AutoDiscoveryQueryBuilder gInstance = new AutoDiscoveryQueryBuilder();

  private static final String[] ASYNC_RULE_CLASSES = { "Rule-Async-QueueProcessor", "Rule-Async-JobScheduler" };

  private final String query;

  private AutoDiscoveryQueryBuilder() {
    StringBuilder sb = new StringBuilder();
    for (String ruleClass : ASYNC_RULE_CLASSES) {
      // The separator goes only between selects, so two classes give SELECT ... FROM
      // {Class:Rule-Async-QueueProcessor} UNION SELECT ... FROM {Class:Rule-Async-JobScheduler};
      // plain UNION drops duplicate rows across both selects.
      if (sb.length() > 0) {
        sb.append(" UNION ");
      }
      sb.append("SELECT pyRuleSet AS \"pyRuleSet\", pyRuleSetVersion AS \"pyRuleSetVersion\" FROM {Class:")
        .append(ruleClass).append('}');
    }
    query = sb.toString();
  }

  public static AutoDiscoveryQueryBuilder getInstance() {
    return gInstance;
  }

  public String getQuery() {
    return query;
  }
}
