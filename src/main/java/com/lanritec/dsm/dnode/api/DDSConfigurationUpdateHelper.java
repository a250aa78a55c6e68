/*
 * Compares two DDS service configurations field by field to decide whether clients must connect
 * again.
 */
package com.lanritec.dsm.dnode.api;

import java.util.Arrays;
import java.util.Objects;

/**
 * Tells whether a change of the DDS configuration needs the clients to connect again.
 */
final class DDSConfigurationUpdateHelper {

    private DDSConfigurationUpdateHelper() {
    }

    /**
     * True when the cluster kind, its hosts or port, or the credentials differ.
     */
    static boolean updateRequiresNewConnection(DdsServiceConfiguration oldConfiguration, DdsServiceConfiguration newConfiguration) {
        // Hosts are compared as arrays, so the same hosts in another order count as a change, and
        // the user and password are compared null-safely. The Cassandra version is not compared,
        // so changing it alone gives false.
        return oldConfiguration.isClusterExternal() != newConfiguration.isClusterExternal()
                || !Arrays.equals(oldConfiguration.getCassandraHosts(), newConfiguration.getCassandraHosts())
                || oldConfiguration.getCassandraCQLPort() != newConfiguration.getCassandraCQLPort()
                || !Objects.equals(oldConfiguration.getCassandraUserId(), newConfiguration.getCassandraUserId())
                || !Objects.equals(oldConfiguration.getCassandraPassword(), newConfiguration.getCassandraPassword());
    }
}
