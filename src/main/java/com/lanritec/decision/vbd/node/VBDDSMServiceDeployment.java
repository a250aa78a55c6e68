/*
 * Wraps another service deployment and passes calls through to it, keeping a flag that becomes
 * true once shutdown begins so callers can ask whether the member is going down.
 */
package com.lanritec.decision.vbd.node;

import com.lanritec.dsm.dnode.api.prpc.service.DelegatingServiceDeployment;
import com.lanritec.dsm.dnode.api.prpc.service.ServiceDeployment;

import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Distributed StateManagement VBD service deployment that records when the Cluster Member is shutting down.
 *
 */
public class VBDDSMServiceDeployment extends DelegatingServiceDeployment {

    private static final Logger log = LoggerFactory.getLogger(VBDDSMServiceDeployment.class);
    /**
     * Static, so every instance reads and writes one flag: the first constructor creates it, and a
     * shutdown on any instance makes isShuttingDown true for all of them.
     */
    private static AtomicBoolean shuttingDown;


    public VBDDSMServiceDeployment(ServiceDeployment delegate) {
        super(delegate);
        if (shuttingDown == null) {
            shuttingDown = new AtomicBoolean(false);
        }
    }


    public boolean isShuttingDown() {
        return shuttingDown.get();
    }


    @Override
    public void shutdown(){
        // Set before delegating, so the flag already reads true while the delegate is shutting
        // down.
        shuttingDown.set(true);
        super.shutdown();
    }
}
