/*
 * Immutable serializable payload sent with BootstrapServiceJob to each node; the three strings are
 * stored as given, null included, and toString lists them for the job's log lines.
 */
package com.lanritec.dsm.dnode.api.prpc.service;

import com.google.common.base.MoreObjects;

import java.io.Serializable;

/**
 * Names the service configuration that {@link BootstrapServiceJob} bootstraps on a node: the configuration's
 * pzInsKey, its service name and its instance name.
 */
public class BootstrapServiceJobData implements Serializable {
    /**
     * Kept fixed so that nodes with the same class can deserialize payloads sent by one another.
     */
    private static final long serialVersionUID = 1L;

    private final String configurationKey;
    private final String serviceName;
    private final String instanceName;

    public BootstrapServiceJobData(String configurationKey, String serviceName, String instanceName) {
        this.configurationKey = configurationKey;
        this.serviceName = serviceName;
        this.instanceName = instanceName;
    }

    public String getConfigurationKey() {
        return configurationKey;
    }

    /**
     * The only field the job passes on to the service manager's bootstrap.
     */
    public String getServiceName() {
        return serviceName;
    }

    public String getInstanceName() {
        return instanceName;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("configurationKey", configurationKey)
                .add("serviceName", serviceName).add("instanceName", instanceName).toString();
    }
}
