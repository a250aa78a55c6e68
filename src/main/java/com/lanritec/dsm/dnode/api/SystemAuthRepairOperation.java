/*
 * Recurring operation that repairs the system_auth keyspace through Cassandra management. A normal
 * run repairs only when the keyspace's replication factor differs from the one recorded at the
 * last successful repair, and a forced run always repairs. The repair runs inside
 * ServiceHelper.executeWithLock under a named lock, and a flag set by the callback reports
 * success. The recorded factor is the only state, and it changes only after a repair finishes
 * without an exception.
 */
package com.lanritec.dsm.dnode.api;

import com.lanritec.dsm.dnode.impl.cassandra.CassandraManagement;
import com.lanritec.dsm.dnode.impl.prpc.service.ServiceHelper;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class SystemAuthRepairOperation implements RecurringOperationInvoker.RecurringOperation {

    private static final Logger log = LoggerFactory.getLogger(SystemAuthRepairOperation.class);

    /**
     * Lock name for the repair; SystemAuthReplicationFactorUpdater broadcasts this same string
     * after it alters the factor.
     */
    private static final String DDS_REPAIR_SYSTEM_AUTH_LOCK = "dds:repair_system_auth";

    private final KeyspaceConfiguration systemAuthKeyspace;
    private final Supplier<CassandraManagement> cassandraManagement;
    /**
     * Starts at 0, so the first run repairs unless the keyspace reports a factor of 0. For
     * example, 0 against a reported 3 triggers a repair, success stores 3, and the next run that
     * sees 3 skips.
     */
    private int lastSystemAuthReplicationFactor;

    SystemAuthRepairOperation(final KeyspaceConfiguration systemAuthKeyspace, final Supplier<CassandraManagement> cassandraManagement) {
        this.systemAuthKeyspace = systemAuthKeyspace;
        this.cassandraManagement = cassandraManagement;
    }

    @Override
    public boolean run(PublicAPI tools) {
        try {
            int systemAuthReplicationFactor = this.systemAuthKeyspace.getReplicationFactor();
            // A failed repair leaves the stored factor unchanged, so the next run tries again.
            if (this.lastSystemAuthReplicationFactor != systemAuthReplicationFactor) {
                log.info("Repairing system_auth keyspace, because replication factor change has been detected. Replication factor is {}",
                        systemAuthReplicationFactor);
                return tryRepairSystemAuthKeyspace(tools, systemAuthReplicationFactor);
            } else {
                log.debug("Skipping repair of system_auth keyspace, because replication factor did not change");
                return true;
            }
        } catch (Exception e) {
            log.error("Exception thrown while repairing system_auth keyspace", e);
            return false;
        }
    }

    @Override
    public boolean forcedRun(PublicAPI tools) {
        // Unlike run, an exception from reading the factor is not caught here and reaches the
        // caller.
        int systemAuthReplicationFactor = this.systemAuthKeyspace.getReplicationFactor();
        log.info("Repairing system_auth keyspace, because it has been requested. Replication factor is {}", systemAuthReplicationFactor);
        return tryRepairSystemAuthKeyspace(tools, systemAuthReplicationFactor);
    }

    private boolean tryRepairSystemAuthKeyspace(PublicAPI tools, int newSystemAuthReplicationFactor) {
        AtomicBoolean repaired = new AtomicBoolean(false);
        ServiceHelper.executeWithLock(tools, tools1 -> {
            try {
                log.info("About to repair system_auth keyspace");
                this.cassandraManagement.get().repair("system_auth");
                this.lastSystemAuthReplicationFactor = newSystemAuthReplicationFactor;
                repaired.set(true);
            } catch (Exception e) {
                log.error("Unable to repair system_auth keyspace", e);
            }
        }, DDS_REPAIR_SYSTEM_AUTH_LOCK);
        // Read after executeWithLock returns, so this is true only if the callback finished the
        // repair by then.
        return repaired.get();
    }

}
