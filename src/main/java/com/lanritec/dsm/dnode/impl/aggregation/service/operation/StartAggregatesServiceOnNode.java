/*
 * Starts the aggregation service on a node by setting the shared started flag inside an emitter
 * and then completing the subscriber. Server mode sets the flag true, while client mode sets it
 * false.
 */
package com.lanritec.dsm.dnode.impl.aggregation.service.operation;

import com.google.inject.Inject;
import com.lanritec.dsm.dnode.api.aggregation.service.internal.SharedProperty;
import com.lanritec.dsm.dnode.api.prpc.service.AbstractDsmService;
import com.lanritec.dsm.dnode.api.prpc.service.operation.StartOperation;
import com.lanritec.dsm.dnode.api.stream.DataEmitter;
import com.lanritec.dsm.dnode.api.stream.DataObservable;
import com.lanritec.dsm.dnode.api.stream.DataObservables;
import com.lanritec.dsm.dnode.impl.aggregation.service.module.annotations.IsStarted;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of {@link StartOperation} to start this service on the client and server.
 */
public class StartAggregatesServiceOnNode extends StartOperation
{

    private static final Logger LOGGER = LoggerFactory.getLogger(StartAggregatesServiceOnNode.class);

    private final SharedProperty<Boolean> isStarted;

    @Inject
    StartAggregatesServiceOnNode(final AbstractDsmService dsmService, @IsStarted final SharedProperty<Boolean> isStarted)
    {
        super(dsmService);
        this.isStarted = isStarted;
    }

    @Override
    public DataObservable<Void> startServer(final String nodeToReplace)
    {
        // nodeToReplace is not used; every server start sets the flag the same way.
        return DataObservables.create((DataEmitter<Void>) (publicAPI, emitter) -> {
            LOGGER.debug("Starting Aggregation Service server instance");
            isStarted.set(true);
            emitter.onCompleted(publicAPI);
        });
    }

    @Override
    public DataObservable<Void> startClient()
    {
        return DataObservables.create((DataEmitter<Void>) (publicAPI, emitter) -> {
            LOGGER.debug("Starting Aggregation Service client instance");
            // A client start sets false, so a node started only as a client never counts as
            // started.
            isStarted.set(false);
            emitter.onCompleted(publicAPI);
        });
    }
}
