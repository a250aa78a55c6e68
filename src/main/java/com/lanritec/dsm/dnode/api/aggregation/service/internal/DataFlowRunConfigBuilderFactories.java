/*
 * Creates a data flow run configuration builder for a given data flow rule name, and a resilience
 * configuration builder, each from a PublicAPI context.
 */
package com.lanritec.dsm.dnode.api.aggregation.service.internal;

import com.lanritec.dsm.dnode.api.dataflow.service.DataFlowRunConfig;
import com.lanritec.dsm.dnode.api.dataflow.service.ResilienceConfig;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

public interface DataFlowRunConfigBuilderFactories {

  DataFlowRunConfig.DataFlowRunConfigBuilder createDataFlowRunConfigBuilder(PublicAPI ixn, String dataFlowRuleName);

  ResilienceConfig.ResilienceConfigBuilder createResilienceConfigBuilder(PublicAPI ixn);

}
