/*
 * Adapts a decisioning service to the background process controller. Start and stop look up the
 * service's own Start or Stop operation, run it in a platform context and wait for it to finish.
 * They then report the status derived from the service's member state. A missing operation or a
 * runtime failure is reported as FAILED with a message instead of being thrown. status can be
 * called at any time and only reads the member state.
 */
package com.lanritec.dsm.dnode.impl.prpc.service;

import com.lanritec.dsm.dnode.api.prpc.service.DsmService;
import com.lanritec.dsm.dnode.api.prpc.service.MemberInfo;
import com.lanritec.dsm.dnode.api.prpc.service.operation.StartOperation;
import com.lanritec.dsm.dnode.api.prpc.service.operation.StopOperation;
import com.lanritec.dsm.dnode.util.PrpcRunnable;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.pegamanagement.backgroundprocess.BackgroundProcessEventListener;
import com.lanritec.platform.pegamanagement.backgroundprocess.BackgroundProcessStatus;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lets the background process controller start and stop a decisioning service on this node through the service's
 * own Start and Stop operations; its status is read from the service's member state.
 */
public class DsmServiceBackgroundProcessEventListener implements BackgroundProcessEventListener {

    private static final Logger log = LoggerFactory.getLogger(DsmServiceBackgroundProcessEventListener.class);

    private final DsmService service;

    public DsmServiceBackgroundProcessEventListener(DsmService service) {
        this.service = service;
    }

    @Override
    public String getBackGroundProcessName() {
        // For a service named A with instance B, the process name is "A.B".
        return service.getServiceName() + "." + service.getInstanceName();
    }

    @Override
    public BackgroundProcessStatus start() {
        // With no Start operation registered, the listener reports FAILED and runs nothing.
        final StartOperation operation = service.getOperationByName(StartOperation.NAME);
        if (operation == null) {
            return new BackgroundProcessStatus(BackgroundProcessStatus.STATUS.FAILED, service + " has no Start operation");
        }
        try {
            // executeInPrpcContext supplies the tools the operation needs, and await blocks until
            // bootstrapping ends, so start returns only after the attempt is over.
            ServiceHelper.executeInPrpcContext(new PrpcRunnable<Object>() {
                @Override
                public Object run(PublicAPI tools) {
                    // FORCE mode and a null second argument are passed on unchanged; this listener
                    // has no options of its own.
                    return operation.bootstrap(StartOperation.BootstrapMode.FORCE, null).await(tools);
                }
            });
        } catch (RuntimeException e) {
            log.error("Unable to start {}", service, e);
            return new BackgroundProcessStatus(BackgroundProcessStatus.STATUS.FAILED, e.getMessage());
        }
        // The status is read after the wait, so a service that is still joining reports STARTING
        // rather than STARTED.
        return status();
    }

    @Override
    public BackgroundProcessStatus stop() {
        // With no Stop operation registered, the listener reports FAILED and runs nothing.
        final StopOperation operation = service.getOperationByName(StopOperation.NAME);
        if (operation == null) {
            return new BackgroundProcessStatus(BackgroundProcessStatus.STATUS.FAILED, service + " has no Stop operation");
        }
        try {
            ServiceHelper.executeInPrpcContext(new PrpcRunnable<Object>() {
                @Override
                public Object run(PublicAPI tools) {
                    // await blocks until the stop finishes, so the status that follows reflects
                    // the member state after stopping.
                    return operation.stop().await(tools);
                }
            });
        } catch (RuntimeException e) {
            log.error("Unable to stop {}", service, e);
            return new BackgroundProcessStatus(BackgroundProcessStatus.STATUS.FAILED, e.getMessage());
        }
        // A service that is still leaving at this point reports STOPPING.
        return status();
    }

    @Override
    public BackgroundProcessStatus status() {
        MemberInfo.MemberState state = service.getMemberState();
        // A service without a member state counts as STOPPED and carries no message.
        if (state == null) {
            return new BackgroundProcessStatus(BackgroundProcessStatus.STATUS.STOPPED);
        }
        // The state's name becomes the message; for example LEAVING gives STOPPING with the
        // message "LEAVING".
        switch (state) {
            case NORMAL:
            case CLIENT:
                return new BackgroundProcessStatus(BackgroundProcessStatus.STATUS.STARTED, state.name());
            case PENDING_JOINING:
            case JOINING:
            case CLIENT_UNINITIALIZED:
                return new BackgroundProcessStatus(BackgroundProcessStatus.STATUS.STARTING, state.name());
            case LEAVING:
                return new BackgroundProcessStatus(BackgroundProcessStatus.STATUS.STOPPING, state.name());
            case JOINING_FAILED:
            case LEAVING_FAILED:
                return new BackgroundProcessStatus(BackgroundProcessStatus.STATUS.FAILED, state.name());
            // Any state not listed above, including any added later, is reported as STOPPED.
            default:
                return new BackgroundProcessStatus(BackgroundProcessStatus.STATUS.STOPPED, state.name());
        }
    }
}
