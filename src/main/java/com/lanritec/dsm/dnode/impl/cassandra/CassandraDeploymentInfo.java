/*
 * Holds the Cassandra version a node deploys. Cassandra.bootstrap uses it when the configuration
 * names no version, and toString prefixes it with "Cassandra ".
 */
package com.lanritec.dsm.dnode.impl.cassandra;

/**
 * What the node deploys as its Cassandra: the version of the Cassandra library (cassandra-all) it runs.
 */
public class CassandraDeploymentInfo {

    /** The distribution the nodes run when no version is configured. */
    public static final String DEFAULT_VERSION = "5.0.2";

    private final String desiredVersion;

    public CassandraDeploymentInfo(String desiredVersion) {
        this.desiredVersion = desiredVersion;
    }

    public String getDesiredVersion() {
        return desiredVersion;
    }

    @Override
    public String toString() {
        return "Cassandra " + desiredVersion;
    }
}
