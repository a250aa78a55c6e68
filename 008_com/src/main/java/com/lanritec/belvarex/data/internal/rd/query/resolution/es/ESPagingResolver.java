/*
 * Decides whether a report query's paging can stay on the ES path. When the requested page reaches
 * past 10000 rows, it publishes an ESNotSupportedFeatureAlert to the context's alert observer and
 * reports failure; otherwise it reports success.
 */
package com.lanritec.belvarex.data.internal.rd.query.resolution.es;

import com.lanritec.belvarex.data.external.query.ReportQueryDefinition;
import com.lanritec.belvarex.data.external.rd.model.PagingInfo;
import com.lanritec.belvarex.data.external.rd.model.ReportContent;
import com.lanritec.belvarex.data.internal.rd.query.resolution.ReportExecutionContext;
import com.lanritec.belvarex.data.internal.rd.query.resolution.Resolver;
import com.lanritec.belvarex.priv.ModuleVersion;

public class ESPagingResolver extends Resolver<ESLegacyResolvedQuery> {
  private static final String VERSION = ModuleVersion.register("$Id:$");

  static final String MESSAGE_PAGING_FALLBACK = "Paging is not available on ES when results are higher than 10k. Fallback.";
  @Override
  public boolean resolve(ReportExecutionContext<ESLegacyResolvedQuery> context) {
    final ReportQueryDefinition queryDefinition = context.getDefinition();
    final ESLegacyResolvedQuery resolvedQuery = context.getResolvedQuery();
    final PagingInfo pagingInfo = queryDefinition.getLegacyStructure(ReportContent.class).getPagingInfo();
    // The check multiplies page size by page index, so size 50 with index 201 gives 10050 and
    // trips it. A definition without paging info always passes.
    boolean isPagingExceeded =
      pagingInfo != null && pagingInfo.getSize() * pagingInfo.getIndex() > 10000;
    if (isPagingExceeded) {
      context.getQueryAlertObserver().onNext(
        new ESNotSupportedFeatureAlert(
          MESSAGE_PAGING_FALLBACK,
          resolvedQuery.getApplyingClass(), queryDefinition)
      );
    }
    return !isPagingExceeded;
  }
}
