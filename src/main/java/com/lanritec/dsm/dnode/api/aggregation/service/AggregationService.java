/*
 * Operational service named by NAME that returns an aggregation configuration service for a given
 * name.
 */
package com.lanritec.dsm.dnode.api.aggregation.service;

import com.lanritec.dsm.dnode.api.Operational;

public interface AggregationService extends Operational {

	String NAME = "Aggregation"; 

	AggregationConfigurationService getAggregationConfigurationService(String name);
}
