/*
 * Stops ES resolution for reports that define ranking. The step reads the legacy report content
 * from the context's definition. When ranking is set, it sends a not-supported alert to the
 * context's alert observer and returns false; otherwise it returns true and raises no alert.
 */
package com.lanritec.belvarex.data.internal.rd.query.resolution.es;

import com.lanritec.belvarex.data.external.query.ReportQueryDefinition;
import com.lanritec.belvarex.data.external.rd.model.ReportContent;
import com.lanritec.belvarex.data.internal.rd.query.resolution.ReportExecutionContext;
import com.lanritec.belvarex.data.internal.rd.query.resolution.Resolver;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Checks whether a rank report is detected and falls back if so
 * 
 */
class ESRankResolver extends Resolver<ESLegacyResolvedQuery>
{
  private static final String VERSION = ModuleVersion.register("$Id:$");
  static final String RANK_REPORT_DETECTED_FALLBACK = "Rank report detected. Fallback.";
  
  @Override
  public boolean resolve(ReportExecutionContext<ESLegacyResolvedQuery> context)
  {
    ReportQueryDefinition queryDefinition = context.getDefinition();
    ESLegacyResolvedQuery resolvedQuery = context.getResolvedQuery();

    // Rank info is checked for null before getRows is called, and rank info with zero rows counts
    // as no ranking.
    boolean isRankDefined = queryDefinition.getLegacyStructure(ReportContent.class).getRankInfo() != null &&
      queryDefinition.getLegacyStructure(ReportContent.class).getRankInfo().getRows() != 0;
    
    if (isRankDefined)
    {
      // The alert carries the fixed fallback message, the report's applies-to class and the
      // definition.
      context.getQueryAlertObserver().onNext(
        new ESNotSupportedFeatureAlert(
          RANK_REPORT_DETECTED_FALLBACK,
          resolvedQuery.getApplyingClass(),
          queryDefinition));
    }

    return !isRankDefined;
  }
}
