/*
 * Creates an aggregation configuration service for a given rule set name.
 */
package com.lanritec.dsm.dnode.api.aggregation.service.internal;

import com.lanritec.dsm.dnode.api.aggregation.service.AggregationConfigurationService;

public interface AggregationConfigurationServiceFactory {
	
	AggregationConfigurationService create(String ruleSetName);

}
