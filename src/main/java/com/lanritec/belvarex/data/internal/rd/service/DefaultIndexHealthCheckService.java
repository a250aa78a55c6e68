/*
 * Reports the health of named search indexes and broadcasts it as events. getIndicesStatus runs
 * one dummy search over all the names, then for each result looks up the index details through the
 * index's base class and builds a SearchIndexHealth from the dummy-search outcome, the indexer's
 * in-progress status and whether indexing is enabled. notify then sends one IndexHealthEvent per
 * index when an event service is present, and an immutable copy of the list is returned.
 */
package com.lanritec.belvarex.data.internal.rd.service;

import com.google.common.collect.ImmutableList;
import com.lanritec.belvarex.data.external.service.HealthCheckService;
import com.lanritec.belvarex.data.external.service.SearchEventService;
import com.lanritec.belvarex.data.external.service.SearchIndexHealth;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.search.nextgen.IndexDetails;
import com.lanritec.belvarex.priv.search.nextgen.IndexHelperAPI;
import com.lanritec.belvarex.priv.search.nextgen.SearchIndexStatus;
import com.lanritec.platform.modules.ModulesBridge;
import com.lanritec.platform.pegasearch.PegaSearch;
import com.lanritec.platform.pegasearch.searcher.PegaSearcher;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

class DefaultIndexHealthCheckService implements HealthCheckService
{

	private static final String		VERSION	= ModuleVersion.register( "$Id:$" );

	/**
	 * Called on every getIndicesStatus, so the search module is looked up fresh each time rather
	 * than held.
	 */
	private final Supplier<ModulesBridge>	bridgeSupplier;
	private final SearchEventService	searchEventService;

	DefaultIndexHealthCheckService(final Supplier<ModulesBridge> bridgeSupplier, final SearchEventService srv)
	{
		this.bridgeSupplier = bridgeSupplier;
		this.searchEventService = srv;
	}

	@Override
	public Iterable<SearchIndexHealth> getIndicesStatus(final Set<String> indicesNames)
	{
		PegaSearch pegaSearch = this.bridgeSupplier.get().getPegaSearch();
		PegaSearcher pegaSearcher = pegaSearch.getPegaSearchExecutor();

		IndexHelperAPI indexHelper = pegaSearch.getPegaSearchManager().getIndexHelper();
		Map<String, Boolean> dummyResults = pegaSearcher.dummySearch(indicesNames.toArray(new String[indicesNames.size()]));

		// Result order follows the iteration order of the map returned by dummySearch.
		List<SearchIndexHealth> searchIndexHealths = dummyResults.entrySet().stream()
				.map(n -> getSearchIndexHealth(pegaSearch, n.getValue(),
						indexHelper.getIndexDetails(indexHelper.getBaseClassNameForIndex(n.getKey()))))
				.collect(Collectors.toList());
		notify(searchIndexHealths);
		return ImmutableList.copyOf(searchIndexHealths);
	}

	private void notify(final Iterable<SearchIndexHealth> searchIndexHealthList) {

		// A null event service turns notification off; the health list is still built and
		// returned.
		if (this.searchEventService != null) {

			for (SearchIndexHealth searchIndexHealth : searchIndexHealthList) {
				SearchIndexStatus.IndexHealth health;

				// An index that is disabled or still being indexed is reported as unavailable,
				// whatever the dummy search found.
				if (!searchIndexHealth.isIndexEnabled() || searchIndexHealth.isIndexingInProgress()) {
					health = SearchIndexStatus.IndexHealth.UNAVAIALABLE;
				} else {
					health = searchIndexHealth.getHealth();
				}

				this.searchEventService.notify(new IndexHealthEvent(searchIndexHealth.getIndexName(),
						health));
			}
		}
	}

	private SearchIndexHealth getSearchIndexHealth(final PegaSearch pegaSearch, final boolean hasDummyDocuments,
			final IndexDetails indexDetails) {

		boolean inProgress = pegaSearch.getPegaIndexManager().getIndexer().getRequestStatus(indexDetails).isInProgress();
		// Dedicated indexes count as enabled without checking the setting for their index type.
		boolean enabled = indexDetails.isDedicated()
				|| pegaSearch.getPegaSearchManager().getSettings().isIndexingEnabled(indexDetails.getIndexType());

		// Dummy documents found means AVAILABLE; none found means INCOMPLETE.
		return new SearchIndexHealth(indexDetails.getIndexName(), hasDummyDocuments ? SearchIndexStatus.IndexHealth.AVAILABLE
				: SearchIndexStatus.IndexHealth.INCOMPLETE, inProgress,
				enabled);
	}
}
