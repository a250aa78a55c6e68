/*
 * Seeds the resolved query's runtime filter logic from the definition's filter logic, normalized,
 * and always lets resolution continue with true.
 */
package com.lanritec.belvarex.data.internal.rd.query.resolution.es;

import com.lanritec.belvarex.data.external.query.ReportQueryDefinition;
import com.lanritec.belvarex.data.internal.rd.query.model.ESResolutionHelper;
import com.lanritec.belvarex.data.internal.rd.query.resolution.ReportExecutionContext;
import com.lanritec.belvarex.data.internal.rd.query.resolution.Resolver;
import com.lanritec.belvarex.priv.ModuleVersion;

import org.apache.commons.lang3.StringUtils;

public class ESInitResolver extends Resolver<ESLegacyResolvedQuery> {
	private static final String VERSION = ModuleVersion.register("$Id:$");

	@Override
	public boolean resolve(ReportExecutionContext<ESLegacyResolvedQuery> context) {
		ReportQueryDefinition queryDefinition = context.getDefinition();
		ESLegacyResolvedQuery resolvedQuery = context.getResolvedQuery();

		// Copies only when the definition has non-blank logic and the query has none yet, so a
		// runtime logic already set is kept; StringUtils.isBlank treats null, empty and
		// whitespace-only strings alike.
		if (!StringUtils.isBlank(queryDefinition.getFiltersLogic()) && StringUtils.isBlank(resolvedQuery.getFilterRuntimeLogic())) {
			resolvedQuery.setFilterRuntimeLogic(ESResolutionHelper.normalizeLogic(queryDefinition.getFiltersLogic()));
		}

		return true;
	}
}
