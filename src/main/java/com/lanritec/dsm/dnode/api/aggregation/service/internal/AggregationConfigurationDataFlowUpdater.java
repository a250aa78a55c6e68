/*
 * Checks and updates aggregation data flows for a rule set, with a retry flag.
 */
package com.lanritec.dsm.dnode.api.aggregation.service.internal;

import com.lanritec.belvarex.pub.runtime.PublicAPI;

public interface AggregationConfigurationDataFlowUpdater {

    void checkAndUpdateAggregationConfigurationDataFlows(PublicAPI tools, String ruleSetName, boolean retry);
}
