/*
 * Compares two aggregation configurations to decide stops, starts and truncations, and derives a
 * start date for one configuration.
 */
package com.lanritec.dsm.dnode.api.aggregation.service.internal;

import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.Date;

public interface AggregationConfigurationComparator {
	
	AggregatesDataRunInfo getAggregatesDataRunInfo(PublicAPI tools, AggregationConfiguration originalConfig,
			AggregationConfiguration newConfig);

	Date calculateStartDate(PublicAPI tools, AggregationConfiguration configuration);
}
