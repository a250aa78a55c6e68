package com.lanritec.dsm.dnode.impl.dataflow.service.leaderpulse;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Suppliers;
import com.google.inject.Inject;
import com.lanritec.dsm.dnode.impl.dataflow.service.Pulse;
import com.lanritec.dsm.dnode.impl.dataflow.service.PulseTask;
import com.lanritec.dsm.dnode.impl.dataflow.service.ServiceUtils;
import com.lanritec.dsm.dnode.impl.dataflow.service.module.LeaderTasks;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.platform.serviceregistry.KeyValueStore;
import com.lanritec.platform.serviceregistry.KeyValueStoreException;
import com.lanritec.platform.serviceregistry.ServiceRegistry;
import com.lanritec.platform.serviceregistry.model.Value;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Orchestrator of DF Run management for whole DNODE cluster. Implements {@link Pulse} pattern, see
 * documentation of {@link Pulse} and {@link PulseTask}.
 *
 * Leader Pulse discovers new resources for non-leader pulses (querying DB periodically)
 * and sends the work using signals to perform the task in appropriate pulses.
 * Examples of use-cases:
 *
 * 1. Find a new DF Run in store and mark it ready to process on this node
 * 2. Assigning streamable partitions to an existing or a new node
 * 3. Check if a node is available if we need to recover a run
 * 4. Updating the status of run
 * 5. Post Activity Finalization
 */
public class LeaderPulse extends Pulse {
    private static final Logger log = LoggerFactory.getLogger(LeaderPulse.class);
    public static final String TYPE = "LeaderPulse";

    private final ServiceRegistry serviceRegistry;
    private final KeyValueStore keyValueStore;
    private volatile Supplier<Boolean> amILeaderSupplier;

    @Inject
    public LeaderPulse(ServiceRegistry serviceRegistry, KeyValueStore keyValueStore, @LeaderTasks Map<String, PulseTask> tasks) {
        super(TYPE);
        this.serviceRegistry = serviceRegistry;
        this.keyValueStore = keyValueStore;
        this.amILeaderSupplier = createAmILeaderSupplier();
        for (Map.Entry<String, PulseTask> entry : tasks.entrySet()) {
            registerTask(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Leader pulse should be executed only on the node which is in a leader state
     * @return true if current node is a leader
     */
    @Override
    public boolean shouldExecute() {
        try {
            boolean isLeader = amILeaderSupplier.get();
            // A node still named leader but with an unhealthy service registry gives up leadership
            // by deleting the key, so another node can take it over.
            if (isLeader && !isLeaderHealthy()) {
                amILeaderSupplier = createAmILeaderSupplier();
                unregisterFromBeingLeader();
                return false;
            }
            return isLeader;
        } catch (KeyValueStoreException e) {
            // we may reach here if there is a connectivity issue on SR; the root exception is logged.
            log.warn("Unable to determine leader node", e);
            // When the leader cannot be determined, the pulse is skipped rather than risking two
            // nodes running leader tasks.
            return false;
        }
    }

    private Supplier<Boolean> createAmILeaderSupplier() {
        // inside a Thread Container the leader check is memoized for 2 minutes to avoid
        // querying the key-value store on every call.
        return ThreadContainer.get() != null ? Suppliers.memoizeWithExpiration(this::amILeader, 2, TimeUnit.MINUTES)::get : this::amILeader;
    }

    @VisibleForTesting
    boolean amILeader() {
        try {
            Optional<Value> leader = keyValueStore.get("/dataflow/operations/leader");
            // Leadership means the stored leader value equals this node's current session id; a
            // missing key means no node is leader.
            return leader.isPresent() && leader.get().getValue().equals(ServiceUtils.getCurrentPegaSession(serviceRegistry).getId());
        } catch (KeyValueStoreException e) {
            return false;
        }
    }

    /**
     * Checks the underlying SR health status, so that a node which is still registered as leader
     * but has lost its SR connection does not run leader tasks.
     *
     * @return true if SR health status is OK
     */
    private boolean isLeaderHealthy() {
        return serviceRegistry.getHealthCheck().isHealthy();
    }

    /**
     * The exception is left to shouldExecute, which logs it and skips the pulse.
     */
    private void unregisterFromBeingLeader() throws KeyValueStoreException {
        keyValueStore.remove("/dataflow/operations/leader");
    }
}
