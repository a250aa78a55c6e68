/*
 * Creates builders for resilience and data flow run configurations, each by calling the static
 * builder of its config type with the given PublicAPI.
 */
package com.lanritec.dsm.dnode.impl.aggregation.service;

import com.lanritec.dsm.dnode.api.RuleKeys;
import com.lanritec.dsm.dnode.api.aggregation.service.internal.DataFlowRunConfigBuilderFactories;
import com.lanritec.dsm.dnode.api.dataflow.service.DataFlowRunConfig;
import com.lanritec.dsm.dnode.api.dataflow.service.ResilienceConfig;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

public class DataFlowRunConfigBuilderFactoriesImpl implements DataFlowRunConfigBuilderFactories {

    @Override
    public ResilienceConfig.ResilienceConfigBuilder createResilienceConfigBuilder(final PublicAPI tools) {
        return ResilienceConfig.builder(tools);
    }

    @Override
    public DataFlowRunConfig.DataFlowRunConfigBuilder createDataFlowRunConfigBuilder(PublicAPI tools, final String baseDataSetClass) {

        // Only the base data set class goes into RuleKeys; the second key part is passed as an
        // empty string.
        return DataFlowRunConfig.builder(tools, new RuleKeys(baseDataSetClass, ""));
    }
}
