/*
 * An indexing-response exception that carries a tracking id and is built from one failed response
 * or from a list of them. Both constructors put the id in front of the message, so id "t1" gives
 * "[Track 't1'] Indexing Response with failures: " followed by the response text.
 */
package com.lanritec.platform.indexer.internal.engine.error.exception;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.search.TrackingIdHolder;
import com.lanritec.platform.search.indexer.IndexResponse;
import com.lanritec.platform.search.indexer.IndexingResponseException;

import java.util.List;
import java.util.Optional;

public class IndexingFailedException extends IndexingResponseException implements TrackingIdHolder {

	private static final String VERSION = ModuleVersion.register("$Id: $");

	private final String trackingId;

	public IndexingFailedException(IndexResponse response, String trackingId) {
		super("[Track '" + trackingId + "'] Indexing Response with failures: " + response.toString());
		this.trackingId = trackingId;
	}

	public IndexingFailedException(List<IndexResponse> responsesWithFailures, String trackingId) {
		super("[Track '" + trackingId + "'] Indexing Response with failures: " + responsesWithFailures.toString());
		this.trackingId = trackingId;
	}

	@Override
	public Optional<String> getTrackingId() {
		// A null tracking id yields an empty Optional, while the message built in the constructor
		// then shows the text "null".
		return Optional.ofNullable(trackingId);
	}

}
