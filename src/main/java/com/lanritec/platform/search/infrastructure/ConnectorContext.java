package com.lanritec.platform.search.infrastructure;

/**
 * This interface provides all communication related features across the search connectors
 */
public interface ConnectorContext {

	/**
	 * Provide the tracking id (unique identifier of the request)
	 *
	 * @return the tracking id identifying the request
	 */
	String getTrackingId();
}
