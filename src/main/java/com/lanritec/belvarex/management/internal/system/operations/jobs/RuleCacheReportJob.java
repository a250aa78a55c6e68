/*
 * Builds the report into one StringBuilder, first a header row and then one row per item, and
 * returns its UTF-8 bytes in a CacheReportDTO. The alias and identity reports are filled by
 * visitors that the cache calls back with each entry. The instance report walks the class
 * statistics and then each class's instance statistics. Every field passes through quote, so
 * commas, quotes and line breaks in values keep the columns aligned.
 */
package com.lanritec.belvarex.management.internal.system.operations.jobs;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.CacheContainer;
import com.lanritec.belvarex.management.internal.system.operations.dto.CacheReportDTO;
import com.lanritec.belvarex.management.internal.system.operations.jobinput.RuleCacheReportJobInput;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

import java.nio.charset.StandardCharsets;
import java.util.Iterator;

/**
 * A CSV report of the rule cache of the node it runs on: the rule resolution aliases by rule
 * identity, the cached instances of every class, or the rules of each rule identity.
 */
public class RuleCacheReportJob extends AbstractSystemOperationsJob<RuleCacheReportJobInput, CacheReportDTO> {

  private static final String VERSION = ModuleVersion.register("$Id$");

  @Override
  public CacheReportDTO invokeOperation(final RuleCacheReportJobInput aJobInput) {
    CacheContainer cache = PREngineProvider.getData().getCacheContainer();
    StringBuilder csv = new StringBuilder();
    try {
      switch (aJobInput.getReportName()) {
        case RULE_RESOLUTION_REPORT:
          csv.append("Rule identity,Alias\n");
          // The cast picks which accept overload runs and gives the lambda its type. The alias
          // becomes text through String.valueOf, so a null alias is written as the word null, not
          // as an empty field.
          cache.accept((CacheContainer.RuleResolutionAliasVisitor) (ruleIdentity, alias) ->
              csv.append(quote(ruleIdentity)).append(',').append(quote(String.valueOf(alias))).append('\n'));
          break;
        case INSTANCE_CACHE_REPORT:
          csv.append("Class,Instance,Status,Hits,Hit rate,Aliases,Estimated size,Added,Accessed\n");
          appendInstances(cache, csv);
          break;
        case RULE_IDENTITIES_REPORT:
          csv.append("Rule identity,Rule\n");
          // Writes one row per rule under an identity, so an identity with no rules adds no row.
          cache.accept((CacheContainer.IdentityIndexVisitor) (ruleIdentity, rules) -> {
            for (String rule : rules) {
              csv.append(quote(ruleIdentity)).append(',').append(quote(rule)).append('\n');
            }
          });
          break;
        default:
          throw new PRRuntimeException("Unknown rule cache report " + aJobInput.getReportName());
      }
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      throw new PRRuntimeException("Could not write the rule cache report " + aJobInput.getReportName(), e);
    }
    return new CacheReportDTO(csv.toString().getBytes(StandardCharsets.UTF_8));
  }

  private static void appendInstances(CacheContainer aCache, StringBuilder aCsv) {
    // getClassStatistics is called with null. Each class name from its rows is then fed into
    // getInstanceStatistics with the size flag set.
    ClipboardProperty classes = aCache.getClassStatistics(null).getProperty(".pxResults");
    for (Iterator classIt = classes.iterator(); classIt.hasNext();) {
      String className = ((ClipboardProperty) classIt.next()).getPageValue().getString("pyClassName");
      ClipboardProperty instances = aCache.getInstanceStatistics(className, true).getProperty(".pxResults");
      for (Iterator it = instances.iterator(); it.hasNext();) {
        ClipboardPage stat = ((ClipboardProperty) it.next()).getPageValue();
        aCsv.append(quote(className));
        // These columns must stay in the order of this report's header, after the class name that
        // opens each row.
        for (String property : new String[] {"pxInsHandle", "pxCacheStatus", "pxCacheHits", "pxCacheHitRate", "pxRuleAliases",
            "pxEstimatedSize", "pxDateTimeAdded", "pxDateTimeAccessed"}) {
          aCsv.append(',').append(quote(stat.getString(property)));
        }
        aCsv.append('\n');
      }
    }
  }

  /**
   * A CSV field: quoted, with inner quotes doubled, when it holds a comma, quote or line break.
   */
  static String quote(String aValue) {
    // Null becomes an empty field. For example, a"b becomes "a""b" with the inner quote doubled,
    // while abc is returned unchanged.
    if (aValue == null) {
      return "";
    }
    if (aValue.indexOf(',') < 0 && aValue.indexOf('"') < 0 && aValue.indexOf('\n') < 0) {
      return aValue;
    }
    return '"' + aValue.replace("\"", "\"\"") + '"';
  }
}
