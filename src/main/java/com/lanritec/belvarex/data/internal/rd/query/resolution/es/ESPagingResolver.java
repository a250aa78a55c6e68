/*
 * Rejects Elasticsearch resolution for deep pages. When the legacy report content has paging info
 * whose size times index exceeds 10000, it publishes a not-supported-feature alert with the
 * fallback message and returns false. Without paging info it returns true.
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
		ReportQueryDefinition queryDefinition = context.getDefinition();
		ESLegacyResolvedQuery resolvedQuery = context.getResolvedQuery();
		PagingInfo pagingInfo = queryDefinition.getLegacyStructure(ReportContent.class).getPagingInfo();
		// For example, size 50 at index 200 gives exactly 10000 and passes, while index 201 gives
		// 10050 and triggers the fallback.
		boolean isPagingExceeded = pagingInfo != null && pagingInfo.getSize() * pagingInfo.getIndex() > 10000;
		if (isPagingExceeded) {
			context.getQueryAlertObserver().onNext(
					new ESNotSupportedFeatureAlert(MESSAGE_PAGING_FALLBACK, resolvedQuery.getApplyingClass(), queryDefinition));
		}
		return !isPagingExceeded;
	}
}
