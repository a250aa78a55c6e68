/*
 * Copies the definition's filter logic, normalized by ESResolutionHelper, onto the resolved query
 * when the definition has non-blank logic. It always returns true, so it never stops resolution.
 */
package com.lanritec.belvarex.data.internal.rd.query.resolution.es;

import com.lanritec.belvarex.data.external.query.ReportQueryDefinition;
import com.lanritec.belvarex.data.internal.rd.query.model.ESResolutionHelper;
import com.lanritec.belvarex.data.internal.rd.query.resolution.ReportExecutionContext;
import com.lanritec.belvarex.data.internal.rd.query.resolution.Resolver;
import com.lanritec.belvarex.priv.ModuleVersion;

import org.apache.commons.lang3.StringUtils;

/**
 * Initial resolver for Elasticsearch executor.
 */
public class ESInitResolver extends Resolver<ESLegacyResolvedQuery> {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    @Override
    public boolean resolve(ReportExecutionContext<ESLegacyResolvedQuery> context) {
        ReportQueryDefinition queryDefinition = context.getDefinition();
        ESLegacyResolvedQuery resolvedQuery = context.getResolvedQuery();

        // Runtime logic that is already non-blank on the query is kept, so a value set before this
        // step takes precedence over the definition.
        if (!StringUtils.isBlank(queryDefinition.getFiltersLogic()) && StringUtils.isBlank(resolvedQuery.getFilterRuntimeLogic())) {
            resolvedQuery.setFilterRuntimeLogic(ESResolutionHelper.normalizeLogic(queryDefinition.getFiltersLogic()));
        }

        return true;
    }
}
