/*
 * Job run without authentication that skips all work while the node is shutting down. Otherwise it
 * runs the bootstrap inside a PRPC context with the service manager's access group. Only the
 * service name from the job data reaches the bootstrap; the key and instance name appear only in
 * the log lines.
 */
package com.lanritec.dsm.dnode.api.prpc.service;

import com.lanritec.dsm.dnode.impl.prpc.service.ServiceHelper;
import com.lanritec.dsm.dnode.util.PrpcRunnable;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.session.UnauthenticatedJob;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Run on every node of the cluster when a service configuration is created: the node's service manager bootstraps
 * the services of that type from their configurations, which starts the new instance; instances the node already
 * runs are left as they are.
 */
public class BootstrapServiceJob implements UnauthenticatedJob<BootstrapServiceJobData, Serializable> {

    private static final Logger log = LoggerFactory.getLogger(BootstrapServiceJob.class);

    @Override
    public Serializable execute(final BootstrapServiceJobData data) {
        // Checked first so that a stopping node starts no services; the caller gets null here, as
        // it does from a normal run.
        if (ServiceHelper.isShuttingDown()) {
            log.warn("Node is shutting down... not bootstrapping {}", data);
            return null;
        }
        log.info("Bootstrapping {}", data);
        // bootstrap needs the PublicAPI that is handed to run, so it is called inside the context
        // executeInPrpcContext sets up; the job returns whatever that call returns.
        return ServiceHelper.executeInPrpcContext(new PrpcRunnable<Serializable>(null, ServiceManager.ACCESS_GROUP) {
            @Override
            public Serializable run(PublicAPI tools) {
                ServiceManager.getInstance().bootstrap(tools, data.getServiceName());
                return null;
            }
        });
    }
}
