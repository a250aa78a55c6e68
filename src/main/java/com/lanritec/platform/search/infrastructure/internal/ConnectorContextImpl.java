/*
 * Immutable ConnectorContext holding one tracking id, built through its Builder. When the builder
 * has no id, build() generates a random UUID string, so a built context never has a null id.
 */
package com.lanritec.platform.search.infrastructure.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.search.infrastructure.ConnectorContext;

import java.util.UUID;

/**
 * Context of one request sent through a search service connector. A context built without a
 * tracking id gets a new random one, so every request can be told apart in the logs of both
 * sides.
 */
public final class ConnectorContextImpl implements ConnectorContext {
	private static final String VERSION = ModuleVersion.register("$Id:$");

	private final String trackingId;

	private ConnectorContextImpl(String trackingId) {
		this.trackingId = trackingId;
	}

	public static Builder builder() {
		return new Builder();
	}

	@Override
	public String getTrackingId() {
		return trackingId;
	}

	/**
	 * The only way to create a context, since the context's constructor is private.
	 */
	public static final class Builder {
		private String trackingId;

		private Builder() {
		}

		public ConnectorContextImpl build() {
			// With no id set, a new random UUID string is used.
			return new ConnectorContextImpl(trackingId != null ? trackingId : UUID.randomUUID().toString());
		}
	}
}
