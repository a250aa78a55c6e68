/*
 * Stops ES resolution for reports that filter by rule resolution. The step reads that flag from
 * the basic info of the legacy report content. When the flag is set, it sends a not-supported
 * alert to the context's alert observer and returns false; otherwise it returns true.
 */
package com.lanritec.belvarex.data.internal.rd.query.resolution.es;

import com.lanritec.belvarex.data.external.query.ReportQueryDefinition;
import com.lanritec.belvarex.data.external.rd.model.ReportContent;
import com.lanritec.belvarex.data.internal.rd.query.resolution.ReportExecutionContext;
import com.lanritec.belvarex.data.internal.rd.query.resolution.Resolver;
import com.lanritec.belvarex.priv.ModuleVersion;

class ESRuleResolutionResolver extends Resolver<ESLegacyResolvedQuery>
{
  private static final String VERSION = ModuleVersion.register("$Id:$");
  static final String RULE_RESOLUTION_REPORT_DETECTED_ES_RESOLUTION_FALLS_BACK = "Rule resolution report detected. ES resolution falls back";

  @Override
  public boolean resolve(ReportExecutionContext<ESLegacyResolvedQuery> context)
  {
    ESLegacyResolvedQuery resolvedQuery = context.getResolvedQuery();
    ReportQueryDefinition queryDefinition = context.getDefinition();
    
    // There are no null checks here, so the definition must have legacy content with basic info.
    boolean isRuleResolution = queryDefinition.getLegacyStructure(ReportContent.class).getBasicInfo().isFilterByRuleResolution();
    
    if (isRuleResolution)
    {
      context.getQueryAlertObserver().onNext(
        new ESNotSupportedFeatureAlert(
          RULE_RESOLUTION_REPORT_DETECTED_ES_RESOLUTION_FALLS_BACK,
          resolvedQuery.getApplyingClass(),
          queryDefinition));
    }

    // The result is the inverse of the flag, so true means no rule-resolution filtering was found.
    return !isRuleResolution;
  }
}
