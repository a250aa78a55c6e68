/*
 * Answers the declarative rules cache operations of the local node as JSON objects. It fetches the
 * engine's DeclarativeCacheManager and DescribeUtils afresh on every call and holds no state in
 * fields. Each operation has its own invokeOperation overload, chosen by the type of the input. A
 * successful answer carries one top-level key: "summary", "detail" or, from the nested Clear job,
 * "cleared". A lookup that finds nothing answers through notFound with the GONE status, and a
 * detail that cannot be turned back into JSON answers with FAIL.
 */
package com.lanritec.belvarex.management.internal.system.operations.jobs;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.declare.infengine.cbi.BaseRule;
import com.lanritec.belvarex.exec.external.declare.infengine.cbi.CacheClassDetail;
import com.lanritec.belvarex.exec.external.declare.infengine.cbi.CacheDetail;
import com.lanritec.belvarex.exec.external.declare.infengine.cbi.DeclarativeCacheManager;
import com.lanritec.belvarex.exec.external.declare.infengine.cbi.DescribeUtils;
import com.lanritec.belvarex.management.internal.system.operations.AbstractManagementAPI;
import com.lanritec.belvarex.management.internal.system.operations.jobinput.DeclarativeRulesClassCacheDetailJobInput;
import com.lanritec.belvarex.management.internal.system.operations.jobinput.NoInput;
import com.lanritec.belvarex.management.internal.system.operations.jobinput.RuleDetailsJobInput;
import com.lanritec.belvarex.management.internal.system.operations.jobinput.RulesetCacheDetailJobInput;
import com.lanritec.belvarex.management.internal.system.operations.jobinput.SystemOperationsJobInput;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.management.PegaManagementResultBase;

import java.util.Map;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * The declarative rules (declarative network) cache of the node it runs on: its summary, clearing
 * it, and the detail of the cache of one ruleset list, of one class in it, or of one rule. The job
 * runs with the input of its operation: none for the summary and the clear, a cache key, a cache
 * key and class, or a rule key.
 */
public class DeclarativeRulesJob extends AbstractSystemOperationsJob<SystemOperationsJobInput, JSONObject> {

  private static final String VERSION = ModuleVersion.register("$Id$");

  /**
   * Shared with the nested Clear job, whose answer is {"cleared": true}.
   */
  static final String CLEARED = "cleared";
  static final String SUMMARY = "summary";
  static final String DETAIL = "detail";

  /**
   * The summary; the job class is asked for by input type, so each input has its method.
   */
  @Override
  public JSONObject invokeOperation(final SystemOperationsJobInput aJobInput) {
    // Java picks among these overloads by the compile-time type of the argument. A call typed as
    // SystemOperationsJobInput therefore ends here even for a specific input, unless the caller
    // selects the method by the input's runtime class. The message embeds the input's toString.
    return generateErrorJSON("Unknown declarative rules operation " + aJobInput, PegaManagementResultBase.Status.INVALIDINPUT.getHttpStatus());
  }

  @SuppressWarnings("unchecked")
  public JSONObject invokeOperation(final NoInput aJobInput) {
    DeclarativeCacheManager manager = PREngineProvider.getExec().getDeclarativeCacheManager();
    DescribeUtils describeUtils = PREngineProvider.getExec().getDescribeUtils();
    JSONObject summary = new JSONObject();
    summary.put("totalCacheCount", manager.getTotalCacheCount());
    summary.put("totalCacheSizeEstimate", manager.getTotalCacheSizeEstimate());
    summary.put("globalClassInvalidates", manager.getNumGlobalClassInvalidates());
    summary.put("runtimeClassInvalidates", manager.getNumRuntimeClassInvalidates());
    summary.put("ruleInvalidates", manager.getNumRuleInvalidates());
    summary.put("runtimeClassBuilds", manager.getNumRuntimeClassBuilds());
    summary.put("globalClassBuilds", manager.getNumGlobalClassBuilds());
    summary.put("sharedClassCount", describeUtils.getSharedClassCount());
    // The usage statistics are copied into a JSONObject so they are written as a nested object;
    // the raw Map cast is what the unchecked suppression covers.
    summary.put("usageStatistics", new JSONObject((Map) describeUtils.getUsageStatistics()));
    JSONObject result = new JSONObject();
    result.put(SUMMARY, summary);
    return result;
  }

  public JSONObject invokeOperation(final RulesetCacheDetailJobInput aJobInput) {
    CacheDetail detail = PREngineProvider.getExec().getDescribeUtils().getCacheDetail(aJobInput.getRulesetCacheKey());
    // A key the cache does not know yields a null detail, which becomes a GONE error rather than
    // an empty detail.
    return detail == null ? notFound("No declarative cache " + aJobInput.getRulesetCacheKey()) : toJSON(detail);
  }

  public JSONObject invokeOperation(final DeclarativeRulesClassCacheDetailJobInput aJobInput) {
    // The class is looked up inside the cache of the given ruleset list key, so both must match;
    // the error names both.
    CacheClassDetail detail = PREngineProvider.getExec().getDescribeUtils().getCacheClassDetail(aJobInput.getRulesetCacheKey(), aJobInput.getClassName());
    return detail == null ? notFound("No class " + aJobInput.getClassName() + " in declarative cache " + aJobInput.getRulesetCacheKey()) : toJSON(detail);
  }

  public JSONObject invokeOperation(final RuleDetailsJobInput aJobInput) {
    BaseRule rule = PREngineProvider.getExec().getDescribeUtils().getRuleIfPresent(aJobInput.getRuleKey());
    return rule == null ? notFound("Rule " + aJobInput.getRuleKey() + " is not in the declarative cache") : toJSON(rule);
  }

  /**
   * Clearing resets the node's declarative cache, which is built again as rules run.
   */
  public static class Clear extends AbstractSystemOperationsJob<NoInput, JSONObject> {
    @Override
    @SuppressWarnings("unchecked")
    public JSONObject invokeOperation(final NoInput aJobInput) {
      // The answer only confirms that reset returned; any exception from reset propagates to the
      // caller.
      PREngineProvider.getExec().getDeclarativeCacheManager().reset();
      JSONObject result = new JSONObject();
      result.put(CLEARED, Boolean.TRUE);
      return result;
    }
  }

  /**
   * All three not-found cases share this status, so a missing cache, class or rule can be told
   * apart from bad input (INVALIDINPUT) or a failure (FAIL).
   */
  private static JSONObject notFound(String aMessage) {
    return generateErrorJSON(aMessage, PegaManagementResultBase.Status.GONE.getHttpStatus());
  }

  @SuppressWarnings("unchecked")
  private static JSONObject toJSON(Object aDetail) {
    JSONObject result = new JSONObject();
    try {
      // AbstractManagementAPI writes the detail to a JSON string, and this line parses it back, so
      // the detail is stored as a nested JSON structure rather than as an escaped string:
      // {"detail": {...}}.
      result.put(DETAIL, new JSONParser().parse(AbstractManagementAPI.getJSONString(aDetail)));
    } catch (ParseException e) {
      // Only a parse failure of that string lands here.
      return generateErrorJSON("Cannot describe " + aDetail, PegaManagementResultBase.Status.FAIL.getHttpStatus());
    }
    return result;
  }
}
