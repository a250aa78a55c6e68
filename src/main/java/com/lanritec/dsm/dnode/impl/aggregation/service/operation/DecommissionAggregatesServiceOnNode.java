/*
 * Decommissions the aggregation service on a node. On the local node it clears the shared started
 * flag inside an emitter and completes the subscriber; for an unreachable node it only logs that
 * node's identifier and returns an observable built with no emitter. newUnreachableInstance
 * creates a copy aimed at a given member that shares the same flag.
 */
package com.lanritec.dsm.dnode.impl.aggregation.service.operation;

import com.google.inject.Inject;
import com.lanritec.dsm.dnode.api.aggregation.service.internal.SharedProperty;
import com.lanritec.dsm.dnode.api.prpc.service.AbstractDsmService;
import com.lanritec.dsm.dnode.api.prpc.service.MemberInfo;
import com.lanritec.dsm.dnode.api.prpc.service.operation.DecommissionOperation;
import com.lanritec.dsm.dnode.api.prpc.service.operation.NodeAwareServiceOperation;
import com.lanritec.dsm.dnode.api.stream.DataEmitter;
import com.lanritec.dsm.dnode.api.stream.DataObservable;
import com.lanritec.dsm.dnode.api.stream.DataObservables;
import com.lanritec.dsm.dnode.impl.aggregation.service.module.annotations.IsStarted;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of {@link DecommissionOperation} to shutdown the service.
 */
public class DecommissionAggregatesServiceOnNode extends DecommissionOperation
{

    private static final Logger LOGGER = LoggerFactory.getLogger(DecommissionAggregatesServiceOnNode.class);

    /**
     * The same shared flag that the start and stop operations set.
     */
    private final SharedProperty<Boolean> isStarted;

    @Inject
    DecommissionAggregatesServiceOnNode(final AbstractDsmService dsmService,
                                        @IsStarted final SharedProperty<Boolean> isStarted)
    {
        // Guice uses this constructor and passes no target member; only newUnreachableInstance
        // passes one.
        this(dsmService, null, isStarted);
    }

    private DecommissionAggregatesServiceOnNode(final AbstractDsmService dsmService,
                                                final MemberInfo target,
                                                final SharedProperty<Boolean> isStarted)
    {
        super(dsmService, target);

        this.isStarted = isStarted;
    }

    @Override
    protected DataObservable<Void> decommissionLocal()
    {
        return DataObservables.create((DataEmitter<Void>) (publicAPI, emitter) -> {
            LOGGER.debug("Decommissioning Aggregation Service instance");
            // Clearing the flag marks the service as not started on this node before the
            // subscriber is completed.
            isStarted.set(false);
            emitter.onCompleted(publicAPI);
        });
    }

    @Override
    protected DataObservable<Void> decommissionUnreachable(final MemberInfo unreachableNode)
    {
        // getUuid is called on the argument, so the node passed in must be non-null.
        LOGGER.debug("Decommissioning Aggregation Service unreachable [{}] instance", unreachableNode.getUuid());
        // Nothing to do for an unreachable node
        return DataObservables.create();
    }

    @Override
    protected NodeAwareServiceOperation<Void> newUnreachableInstance(final MemberInfo node)
    {
        // Reuses the service inherited from the superclass and keeps the same shared flag.
        return new DecommissionAggregatesServiceOnNode(service, node, isStarted);
    }
}
