/*
 * Health check that reports failure with a stale-thread message when DataFlowThreadContext says a
 * data flow thread is unhealthy, and success otherwise.
 */
package com.lanritec.dsm.dnode.impl.dataflow.service;

import com.lanritec.dsm.dnode.impl.dataflow.DataFlowThreadContext;
import com.lanritec.belvarex.management.healthmonitor.HealthCheck;
import com.lanritec.belvarex.management.healthmonitor.HealthCheckResponse;

public class StaleThreadHealthCheck implements HealthCheck {

    /**
     * Returned by getName and passed into both possible responses.
     */
    private static final String NAME = "StaleThreadHealthCheck";

    @Override
    public String getName()
    {
        return NAME;
    }

    @Override
    public HealthCheckResponse execute()
    {
        return DataFlowThreadContext.isHealthy() ?
                new HealthCheckResponse( HealthCheckResponse.Status.SUCCESS, getName(), null, null ) :
                new HealthCheckResponse( HealthCheckResponse.Status.FAILURE, getName(), null, "A dataflow thread has been stale for too long" );
    }
}
