/*
 * Builds an IndexStatus for one named index from three per-index maps holding the index state, its
 * Elasticsearch statistics and its creation date. The package-level method looks the name up in
 * each map, and the private method turns the results into document counts and store sizes. Those
 * are filled only for a non-RED index with statistics; otherwise they stay at -1.
 */
package com.lanritec.platform.search.indexmanager.internal;

import static com.lanritec.belvarex.priv.search.nextgen.IndexStatus.State.RED;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.search.nextgen.IndexStatus;
import com.lanritec.belvarex.priv.search.nextgen.IndexStatus.State;

import java.util.Map;

import org.elasticsearch.action.admin.indices.stats.IndexStats;

/**
 * Class converts an ElasticSearch index statistics info to a human friendly {@link IndexStatus}
 */
final class IndexStatusConverter {
	private static final String VERSION = ModuleVersion.register("$Id:$");

	private IndexStatusConverter() {
		// hide default constructor
	}

	static IndexStatus from(final String indexName, final Map<String, State> indexesState,
			final Map<String, IndexStats> indexesStatistics, final Map<String, Long> indexCreationDates) {
		// An index missing from the maps counts as RED with creation date 0, and missing
		// statistics come through as null.
		return from(indexesState.getOrDefault(indexName, RED), indexesStatistics.get(indexName),
				indexCreationDates.getOrDefault(indexName, 0L));
	}

	private static IndexStatus from(final State state, final IndexStats indexStats, final long indexCreationDate) {
		long docs = -1;
		double primarySize = -1;
		double totalSize = -1;
		// A RED state always yields -1 values even when statistics exist. For example, a GREEN
		// index with no statistics entry also reports docs -1 and both sizes -1.
		if (RED != state && null != indexStats) {
			docs = indexStats.getTotal().getDocs().getCount();
			// The primary size counts primary shards only, while the total size below also
			// includes replicas; both are in kilobytes as a fraction.
			primarySize = indexStats.getPrimaries().getStore().getSize().getKbFrac();
			totalSize = indexStats.getTotal().getStore().getSize().getKbFrac();
		}
		return new IndexStatus(true, state, docs, primarySize, totalSize, indexCreationDate);
	}
}
