/*
 * Resolution step that stops Elasticsearch resolution when the report defines having filters. It
 * sends a not-supported alert to the context's observer and returns false; otherwise it returns
 * true without side effects.
 */
package com.lanritec.belvarex.data.internal.rd.query.resolution.es;

import com.lanritec.belvarex.data.external.query.ReportQueryDefinition;
import com.lanritec.belvarex.data.external.rd.model.ReportContent;
import com.lanritec.belvarex.data.internal.rd.query.resolution.ReportExecutionContext;
import com.lanritec.belvarex.data.internal.rd.query.resolution.Resolver;
import com.lanritec.belvarex.priv.ModuleVersion;

class ESHavingResolver extends Resolver<ESLegacyResolvedQuery> {
  private static final String VERSION = ModuleVersion.register("$Id:$");//$NON-NLS-1$

  static final String MESSAGE_HAVING_DETECTED = "Having detected.";

  @Override
  public boolean resolve(ReportExecutionContext<ESLegacyResolvedQuery> context) {

    final ReportQueryDefinition queryDefinition = context.getDefinition();
    final ESLegacyResolvedQuery resolvedQuery = context.getResolvedQuery();

    // Having info that exists but has no filters counts as no having clause, so resolution
    // continues.
    boolean isHavingDefined = queryDefinition.getLegacyStructure(ReportContent.class).getHavingInfo() != null
        && queryDefinition.getLegacyStructure(ReportContent.class).getHavingInfo().hasFilters();
    if (isHavingDefined) {
      context.getQueryAlertObserver().onNext(
          new ESNotSupportedFeatureAlert(MESSAGE_HAVING_DETECTED, resolvedQuery.getApplyingClass(), queryDefinition));
    }

    return !isHavingDefined;
  }
}
