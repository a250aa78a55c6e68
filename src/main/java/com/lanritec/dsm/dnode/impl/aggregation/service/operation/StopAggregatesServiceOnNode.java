/*
 * Stops the aggregation service by clearing the shared started flag inside an emitter, then
 * completing the subscriber.
 */
package com.lanritec.dsm.dnode.impl.aggregation.service.operation;

import com.google.inject.Inject;
import com.lanritec.dsm.dnode.api.aggregation.service.internal.SharedProperty;
import com.lanritec.dsm.dnode.api.prpc.service.AbstractDsmService;
import com.lanritec.dsm.dnode.api.prpc.service.operation.StopOperation;
import com.lanritec.dsm.dnode.api.stream.DataEmitter;
import com.lanritec.dsm.dnode.api.stream.DataObservable;
import com.lanritec.dsm.dnode.api.stream.DataObservables;
import com.lanritec.dsm.dnode.impl.aggregation.service.module.annotations.IsStarted;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of {@link StopOperation} to shutdown the service.
 */
public class StopAggregatesServiceOnNode extends StopOperation
{

    private static final Logger LOGGER = LoggerFactory.getLogger(StopAggregatesServiceOnNode.class);

    private final SharedProperty<Boolean> isStarted;

    @Inject
    StopAggregatesServiceOnNode(final AbstractDsmService dsmService, @IsStarted final SharedProperty<Boolean> isStarted)
    {
        super(dsmService);
        this.isStarted = isStarted;
    }

    @Override
    public DataObservable<Void> stop(final boolean clientMode)
    {
        // clientMode is not consulted: client and server stops both set the flag false and
        // complete.
        return DataObservables.create((DataEmitter<Void>) (publicAPI, emitter) -> {
            LOGGER.debug("Stopping Aggregation Service client instance");
            isStarted.set(false);
            emitter.onCompleted(publicAPI);
        });
    }
}
