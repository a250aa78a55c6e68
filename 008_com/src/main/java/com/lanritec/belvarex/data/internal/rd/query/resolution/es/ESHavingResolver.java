/*
 * Rejects Elasticsearch resolution of queries that define a having clause. resolve reads the
 * having info from the legacy report content; when it has filters, resolve publishes an
 * ESNotSupportedFeatureAlert to the context's alert observer and returns false, and otherwise it
 * returns true without changing the resolved query.
 */
package com.lanritec.belvarex.data.internal.rd.query.resolution.es;

import com.lanritec.belvarex.data.external.query.ReportQueryDefinition;
import com.lanritec.belvarex.data.external.rd.model.ReportContent;
import com.lanritec.belvarex.data.internal.rd.query.resolution.ReportExecutionContext;
import com.lanritec.belvarex.data.internal.rd.query.resolution.Resolver;
import com.lanritec.belvarex.priv.ModuleVersion;

class ESHavingResolver extends Resolver<ESLegacyResolvedQuery> {
  private static final String VERSION = ModuleVersion.register("$Id:$");

  static final String MESSAGE_HAVING_DETECTED = "Having detected.";

  @Override
  public boolean resolve(ReportExecutionContext<ESLegacyResolvedQuery> context) {
    ReportQueryDefinition queryDefinition = context.getDefinition();
    ESLegacyResolvedQuery resolvedQuery = context.getResolvedQuery();
    // A null having info counts as no having; the null check must run first because hasFilters is
    // called on the same object.
    boolean isHavingDefined = queryDefinition.getLegacyStructure(ReportContent.class).getHavingInfo() != null
        && queryDefinition.getLegacyStructure(ReportContent.class).getHavingInfo().hasFilters();
    if (isHavingDefined) {
      context.getQueryAlertObserver().onNext(
          new ESNotSupportedFeatureAlert(MESSAGE_HAVING_DETECTED, resolvedQuery.getApplyingClass(), queryDefinition));
    }
    return !isHavingDefined;
  }

}
