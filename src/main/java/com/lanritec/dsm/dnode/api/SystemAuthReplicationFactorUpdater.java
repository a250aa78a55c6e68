/*
 * Recurring operation that keeps the system_auth replication factor equal to the number of nodes
 * reported by Cassandra management. When they differ, it alters the keyspace factor to the node
 * count and broadcasts the repair lock name to server nodes through the service deployment.
 * Failures are logged, and both run paths report success regardless.
 */
package com.lanritec.dsm.dnode.api;

import com.lanritec.dsm.dnode.api.prpc.service.ServiceDeployment;
import com.lanritec.dsm.dnode.impl.cassandra.CassandraManagement;
import com.lanritec.dsm.dnode.impl.cassandra.CassandraManagementException;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class SystemAuthReplicationFactorUpdater implements RecurringOperationInvoker.RecurringOperation {

    private static final Logger log = LoggerFactory.getLogger(SystemAuthReplicationFactorUpdater.class);

    private final KeyspaceConfiguration systemAuthKeyspace;
    private final Supplier<CassandraManagement> cassandraManagement;
    private final Supplier<ServiceDeployment> ddsDeployment;

    SystemAuthReplicationFactorUpdater(final KeyspaceConfiguration systemAuthKeyspace, final Supplier<CassandraManagement> cassandraManagement,
                                       final Supplier<ServiceDeployment> ddsDeployment) {
        this.systemAuthKeyspace = systemAuthKeyspace;
        this.cassandraManagement = cassandraManagement;
        this.ddsDeployment = ddsDeployment;
    }

    @Override
    public boolean run(PublicAPI tools) {
        log.debug("checking system_auth replication factor");
        try {
            int systemAuthReplicationFactor = this.systemAuthKeyspace.getReplicationFactor();
            int numberOfNodes = getNumberOfNodes();
            // The target is exactly the node count. A factor of 2 with 3 nodes becomes 3, and a
            // factor of 3 with 3 nodes is left alone.
            if (numberOfNodes != systemAuthReplicationFactor) {
                log.info("system_auth replication factor is " + systemAuthReplicationFactor + " and number of nodes is " + numberOfNodes + ". " +
                        "Replication factor will be changed to " + numberOfNodes);
                alterSystemAuthReplicationCount(numberOfNodes);
                log.debug("system_auth replication factor is " + this.systemAuthKeyspace.getReplicationFactor());
            } else {
                log.debug("system_auth replication factor and number of nodes is " + numberOfNodes + ". Replication factor won't be changed");
            }
        } catch (Exception e) {
            log.error("Exception thrown while updating system_auth replication factor", e);
        }
        // Returned even after an exception, so failures show up only in the log.
        return true;
    }

    @Override
    public boolean forcedRun(PublicAPI tools) {
        // Forced and normal runs behave identically.
        return run(tools);
    }

    private int getNumberOfNodes() throws CassandraManagementException {
        return this.cassandraManagement.get().getAllNodes().size();
    }

    private void alterSystemAuthReplicationCount(int clusterSize) {
        log.info("Need to change the system_auth replication count to [{}]", clusterSize);
        this.systemAuthKeyspace.alterReplicationFactor(clusterSize);
        // Same string as the lock name in SystemAuthRepairOperation; it is sent only after the
        // alter call returns without an exception.
        this.ddsDeployment.get().broadcastToServerNodes("dds:repair_system_auth");
    }
}
