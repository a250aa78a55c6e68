package com.lanritec.platform.search.indexer.internal;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Create {@link com.lanritec.platform.search.indexer.internal.IndexingPayload}
 * from the {@link com.lanritec.platform.search.indexer.internal.BulkAggregation}.
 * For the same data each implementation should produce a different payload.
 * There may be payloads for merge, delete, overwrite actions.
 */
interface IndexingPayloadCreator {

	String VERSION = ModuleVersion.register("$Id:$");

	/**
	 * Builds the payload for one aggregation; each implementation maps to a single SRS action.
	 */
	IndexingPayload createPayload(BulkAggregation aggregation);

}
