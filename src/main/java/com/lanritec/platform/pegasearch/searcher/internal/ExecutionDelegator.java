/*
 * Picks one search execution strategy for a piece of search content. Strategies are sorted by
 * ascending order once at construction, and the first that accepts the content produces the
 * results. If none accepts, a warning is logged and an empty list is returned.
 */
package com.lanritec.platform.pegasearch.searcher.internal;

import com.google.common.collect.ImmutableList;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.pegasearch.searcher.internal.execution.ExecutionStrategy;
import com.lanritec.platform.pegasearch.searcher.internal.model.PegaSearchContent;
import com.lanritec.platform.search.searcher.SearchResult;

import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;

public class ExecutionDelegator
{
	private static final String VERSION = ModuleVersion.register("$Id:$");
	private static final LogHelper oLog = new LogHelper(ExecutionDelegator.class);

	private final List<ExecutionStrategy> executionStrategies;

	@Inject
	public ExecutionDelegator(Set<ExecutionStrategy> strategies) {
		// Sorted once here so each fetch walks a fixed list; for example, strategies with orders 5
		// and 1 are checked with the order-1 strategy first.
		executionStrategies = strategies.stream()
				// sort as lowest order first
				.sorted(Comparator.comparingInt(ExecutionStrategy::getOrder)).collect(Collectors.toList());
	}

	public List<SearchResult> fetchSearchResults(PegaSearchContent searchContent) {
		for (ExecutionStrategy strategy : executionStrategies) {
			if (strategy.accepts(searchContent)) {
				return strategy.execute(searchContent);
			}
		}
		if (oLog.isWarnEnabled()) {
			// An absent tracking id is logged as an empty string.
			oLog.warn("[Search][Track: '%s'] None of the search execution strategies accepted the search content, returning empty results.", searchContent.getTrackingId().orElse(""));
		}
		// Callers get an immutable empty list, so adding to the result throws
		// UnsupportedOperationException.
		return ImmutableList.of();
	}
}
