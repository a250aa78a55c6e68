/*
 * Reads the node's CacheContainer once, switches on the input's operation and fills one JSON
 * object whose keys are the constants below. The type summary and the detail both use
 * getInstances, which turns the cache's statistics page into JSON rows. Clearing one rule first
 * resolves the rule type to a class definition and then removes the rule using the current
 * thread's database. Reported failures come from generateErrorJSON and replace the partly built
 * result: 404 for a rule not in the cache, 400 for an unknown operation.
 */
package com.lanritec.belvarex.management.internal.system.operations.jobs;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.CacheContainer;
import com.lanritec.belvarex.management.internal.system.operations.jobinput.RuleCacheJobInput;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.Iterator;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * The rule cache of the node it runs on: its size and status, the cached instances of a rule type
 * (all, or those whose handle holds a rule name), clearing one rule or the whole cache, and
 * enabling the cache.
 */
public class RuleCacheJob extends AbstractSystemOperationsJob<RuleCacheJobInput, JSONObject> {

  private static final String VERSION = ModuleVersion.register("$Id$");

  static final String SUMMARY = "summary";
  static final String ENABLED = "enabled";
  static final String RULE_TYPE = "ruleType";
  static final String INSTANCES = "instances";
  static final String INSTANCE_COUNT = "instanceCount";
  static final String CLEARED = "cleared";

  /**
   * Properties copied, in this order, from each statistics page into an instance's JSON object;
   * all are read as strings.
   */
  static final String[] INSTANCE_PROPERTIES = {"pxInsHandle", "pxCacheStatus", "pxCacheHits", "pxCacheHitRate", "pxRuleAliases",
      "pxEstimatedSize", "pxDateTimeAdded", "pxDateTimeAccessed"};

  @Override
  @SuppressWarnings("unchecked")
  public JSONObject invokeOperation(final RuleCacheJobInput aJobInput) {
    CacheContainer cache = PREngineProvider.getData().getCacheContainer();
    JSONObject result = new JSONObject();
    switch (aJobInput.getRuleCacheOperation()) {
      case RULE_CACHE_SUMMARY:
        // The size-and-status map is wrapped in a new JSONObject so the summary serializes as a
        // nested object.
        result.put(SUMMARY, new JSONObject((Map) cache.getDataSizeAndStatus()));
        result.put(ENABLED, cache.enabledGlobally());
        break;
      case RULE_TYPE_SUMMARY:
      case RULE_CACHE_DETAIL:
        // The summary of a type counts its instances; the detail lists them.
        boolean detail = aJobInput.getRuleCacheOperation() == RuleCacheJobInput.RuleCacheOperation.RULE_CACHE_DETAIL;
        JSONArray instances = getInstances(cache, aJobInput.getRuleType(), aJobInput.getRuleName(), detail);
        result.put(RULE_TYPE, aJobInput.getRuleType());
        // The count comes from the filtered array in both cases, so with a rule name it counts
        // only matching handles. The detail flag also turns on size estimation in getInstances,
        // and only the detail adds the array itself.
        result.put(INSTANCE_COUNT, instances.size());
        if (detail) {
          result.put(INSTANCES, instances);
        }
        break;
      case CLEAR_CACHE_BY_NAME:
        ClassDefinition ruleClass = PREngineProvider.getData().getClass(aJobInput.getRuleType());
        // A null class definition and a false from remove give the same 404, so the caller cannot
        // tell an unknown rule type from a rule that is not cached.
        if (ruleClass == null || !cache.remove(ruleClass, aJobInput.getRuleInsKey(), ThreadContainer.get().getDatabase())) {
          return generateErrorJSON("Rule " + aJobInput.getRuleInsKey() + " is not in the rule cache", 404);
        }
        result.put(CLEARED, aJobInput.getRuleInsKey());
        break;
      case CLEAR_ENTIRE_CACHE:
        cache.clear();
        result.put(CLEARED, Boolean.TRUE);
        break;
      case ENABLE_CACHE:
        PREngineProvider.getData().enableCache();
        // The flag is read back after enableCache instead of being assumed true.
        result.put(ENABLED, PREngineProvider.getData().isCacheEnabledGlobally());
        break;
      default:
        return generateErrorJSON("Unknown rule cache operation " + aJobInput.getRuleCacheOperation(), 400);
    }
    return result;
  }

  @SuppressWarnings("unchecked")
  private static JSONArray getInstances(CacheContainer aCache, String aRuleType, String aRuleName, boolean aIncludeSizes) {
    JSONArray instances = new JSONArray();
    ClipboardProperty results = aCache.getInstanceStatistics(aRuleType, aIncludeSizes).getProperty(".pxResults");
    String nameFilter = StringUtils.isBlank(aRuleName) ? null : aRuleName.toUpperCase();
    for (Iterator it = results.iterator(); it.hasNext();) {
      ClipboardPage stat = ((ClipboardProperty) it.next()).getPageValue();
      String handle = stat.getString("pxInsHandle");
      if (nameFilter != null && !handle.toUpperCase().contains(nameFilter)) {
        continue;
      }
      JSONObject instance = new JSONObject();
      for (String property : INSTANCE_PROPERTIES) {
        instance.put(property, stat.getString(property));
      }
      instances.add(instance);
    }
    return instances;
  }
}
