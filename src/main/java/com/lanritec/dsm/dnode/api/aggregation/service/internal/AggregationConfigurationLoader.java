/*
 * Loads all aggregation configurations, or a single one by name.
 */
package com.lanritec.dsm.dnode.api.aggregation.service.internal;

import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.List;

public interface AggregationConfigurationLoader {

	List<AggregationConfiguration> getAggregationConfigurations(PublicAPI tools);

	AggregationConfiguration getAggregationConfiguration(PublicAPI tools, String name);
}
