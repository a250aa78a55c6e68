/*
 * Lists the timeouts of the Elasticsearch connector, each pairing a setting name with a time unit
 * and a default duration, all exposed through TimeoutDefinition.
 */
package com.lanritec.platform.search.infrastructure.es;

import static java.time.Duration.ofSeconds;
import static java.time.temporal.ChronoUnit.MILLIS;
import static java.time.temporal.ChronoUnit.SECONDS;

import com.lanritec.platform.search.TimeoutDefinition;

import java.time.Duration;
import java.time.temporal.TemporalUnit;

/**
 * Defines the timeout settings of the ES connector
 */
public enum ESTimeouts implements TimeoutDefinition {

	/**
	 * Defaults are Durations whatever the unit, so this 60-second default equals 60000 in the
	 * millisecond unit declared here.
	 */
	ES_SEARCH_TIMEOUT(
			"indexing/distributed/search_timeout_millis",
			MILLIS, ofSeconds(60)
	),
	/**
	 * Only this entry declares SECONDS; its 300-second default is still a Duration, so the unit
	 * does not scale the default.
	 */
	ES_INDEX_THREAD_TIMEOUT(
			"indexing/index_thread_timeout_seconds",
			SECONDS, ofSeconds(300)
	),
	ES_NODE_DISCOVERY_TIMEOUT(
			"indexing/distributed/masternode_discovery_timeout_millis",
			MILLIS, ofSeconds(120)
	),
	ES_INDEX_ADMIN_INDICES_STATUSES_TIMEOUT(
			"indexing/distributed/index_admin_indices_info_timeout_millis",
			MILLIS, ofSeconds(30)
	),
	ES_CLUSTER_MANAGEMENT_TIMEOUT(
			"indexing/distributed/cluster_management_timeout_millis",
			MILLIS, ofSeconds(30)
	);

	private final String settingName;
	/**
	 * Returned as the setting's unit; the constructor neither checks it against the suffix of the
	 * setting name nor converts anything.
	 */
	private final TemporalUnit timeUnit;
	private final Duration defaultTimeout;

	ESTimeouts(final String settingName, final TemporalUnit timeUnit,
			final Duration defaultTimeout) {
		this.settingName = settingName;
		this.timeUnit = timeUnit;
		this.defaultTimeout = defaultTimeout;
	}

	@Override
	public String getSettingName() {
		return settingName;
	}

	@Override
	public TemporalUnit getSettingTimeUnit() {
		return timeUnit;
	}

	@Override
	public Duration getDefaultTimeout() {
		return defaultTimeout;
	}
}
