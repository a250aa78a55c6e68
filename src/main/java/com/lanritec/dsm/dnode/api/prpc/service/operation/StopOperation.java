/*
 * Implements the Stop operation: execute delegates to stop(), which wraps this operation in a
 * StopOperationClosure, while forceStop() wraps an emitter that calls the private stop(tools,
 * subscriber) directly. That private method moves an available service through LEAVING to STOPPED
 * around the subclass's stop(false), records LEAVING_FAILED and rethrows on failure, and completes
 * the subscriber afterwards.
 */
package com.lanritec.dsm.dnode.api.prpc.service.operation;

import com.google.common.base.Throwables;
import com.lanritec.dsm.dnode.api.prpc.service.DsmService;
import com.lanritec.dsm.dnode.api.prpc.service.MemberInfo;
import com.lanritec.dsm.dnode.api.stream.DataEmitter;
import com.lanritec.dsm.dnode.api.stream.DataObservable;
import com.lanritec.dsm.dnode.api.stream.DataObservables;
import com.lanritec.dsm.dnode.api.stream.DataSubscriber;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Stop operation for DSMServices */
public abstract class StopOperation extends ServiceOperation<Void> {
    private static final Logger log = LoggerFactory.getLogger(StopOperation.class);

    public static final String NAME = "Stop";

    private final DsmService.StateSettableDsmService service;

    public StopOperation(DsmService.StateSettableDsmService service) {
        super(NAME);
        this.service = service;
    }

    @Override
    public DataObservable<Void> execute(PublicAPI tools, ClipboardPage stepPage, ClipboardPage param) {
        return stop();
    }

    @ManagedOperation
    public final DataObservable<Void> stop() {
        return DataObservables.create(new StopOperationClosure(this));
    }

    private void stop(PublicAPI tools, DataSubscriber<Void> subscriber) {
        if (isAvailable(service.getMemberState())) {
            service.updateStateTo(MemberInfo.MemberState.LEAVING);
            try {
                stop(false).await(tools);
            } catch (Exception e) {
                log.error("Could not stop service [{}]", service);
                service.updateStateTo(MemberInfo.MemberState.LEAVING_FAILED, e);
                // Throwables.propagate always throws, so STOPPED is set and onCompleted is reached
                // only after stop(false) succeeds.
                Throwables.propagate(e);
            }
            service.updateStateTo(MemberInfo.MemberState.STOPPED);
        } else if (!service.getDeployment().getThisNode().isServerMode()) {
        	// An unavailable service on a node outside server mode is stopped with force=true, but
        	// its member state is left unchanged and a failure is not recorded as LEAVING_FAILED;
        	// in server mode nothing is stopped and the subscriber still completes.
        	stop(true).await(tools);
        }

        // without an error
        subscriber.onCompleted(tools);
    }

    public final DataObservable<Void> forceStop() {
        return DataObservables.create(new DataEmitter<Void>() {
            @Override
            public void emit(PublicAPI tools, DataSubscriber<Void> subscriber) throws Throwable {
                stop(tools, subscriber);
            }
        });
    }

    /**
     * Subclasses do the actual shutdown here; force is true only on the unavailable,
     * non-server-mode path.
     */
    public abstract DataObservable<Void> stop(boolean force);

    /**
     * Gives the stop emitter access to the private stop.
     */
    static void access$000(StopOperation operation, PublicAPI tools, DataSubscriber<Void> subscriber) {
        operation.stop(tools, subscriber);
    }

    @Override
    public boolean isAvailable(MemberInfo.MemberState state) {
        // For example, an already STOPPED service is unavailable, so a second stop skips the
        // LEAVING path.
        return    state != MemberInfo.MemberState.STOPPED
               && state != MemberInfo.MemberState.UNREACHABLE
               && state != MemberInfo.MemberState.JOINING_FAILED
               && state.allowsTransitionTo(MemberInfo.MemberState.LEAVING);
    }
}
