package com.lanritec.dsm.dnode.impl.aggregation.service;

import com.lanritec.dsm.dnode.api.aggregation.service.internal.PrpcContextHelper;
import com.lanritec.dsm.dnode.impl.prpc.service.ServiceHelper;
import com.lanritec.dsm.dnode.util.PrpcRunnable;

/**
 * Executes runnables in prpc context by delegating to {@link ServiceHelper}.
 */
public class PrpcContextHelperImpl implements PrpcContextHelper {

    /**
     * All the work goes to ServiceHelper, so the result and any exception from the runnable reach
     * the caller unchanged.
     */
    @Override
    public <T> T executeInPrpcContext(PrpcRunnable<T> runnable) {
        return ServiceHelper.executeInPrpcContext(runnable);
    }
}
