/*
 * Decides on each pulse whether this node is the auxiliary dataflow node, by comparing the value
 * under a fixed key-value store key with the current session id, and lets the registered auxiliary
 * tasks run only then. Each change in that answer is forwarded to AuxiliaryListener, with
 * wasIAuxiliary holding the last answer so start and stop are sent only on a change. An auxiliary
 * node whose health check fails removes the key itself and reports stopped. When a thread
 * container exists at construction, the answer is cached for two minutes, so shouldExecute notices
 * role changes and health failures at most that often.
 */
package com.lanritec.dsm.dnode.impl.dataflow.service.auxpulse;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Suppliers;
import com.google.inject.Inject;
import com.lanritec.dsm.dnode.impl.dataflow.service.Pulse;
import com.lanritec.dsm.dnode.impl.dataflow.service.PulseTask;
import com.lanritec.dsm.dnode.impl.dataflow.service.ServiceUtils;
import com.lanritec.dsm.dnode.impl.dataflow.service.module.AuxiliaryTasks;
import com.lanritec.dsm.dnode.impl.prpc.service.ServiceHelper;
import com.lanritec.belvarex.priv.logging.SLF4JLog;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.platform.serviceregistry.KeyValueStore;
import com.lanritec.platform.serviceregistry.KeyValueStoreException;
import com.lanritec.platform.serviceregistry.ServiceRegistry;
import com.lanritec.platform.serviceregistry.model.Value;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pulse for tasks assigned to the auxiliary dataflow node
 */
public class AuxiliaryPulse extends Pulse {

    private static final Logger log = LoggerFactory.getLogger(AuxiliaryPulse.class);
    public static final String TYPE = "AuxiliaryPulse";
    private final ServiceRegistry serviceRegistry;
    private final KeyValueStore keyValueStore;
    private final AuxiliaryListener auxiliaryListener;
    private final Supplier<Boolean> amIAuxiliarySupplier;
    /**
     * Last known role; it is also the fallback answer when the store cannot be read.
     */
    private final AtomicBoolean wasIAuxiliary;


    @Inject
    public AuxiliaryPulse(ServiceRegistry serviceRegistry, KeyValueStore keyValueStore,
                          AuxiliaryListener auxiliaryListener, @AuxiliaryTasks Map<String, PulseTask> tasks) {
        super(TYPE);
        this.serviceRegistry = serviceRegistry;
        this.keyValueStore = keyValueStore;
        this.auxiliaryListener = auxiliaryListener;
        wasIAuxiliary = new AtomicBoolean(false);
        this.amIAuxiliarySupplier = createAmIAuxiliarySupplierSupplier();

        // Each injected task is registered with the base pulse under its map key.
        for (Map.Entry<String, PulseTask> entry : tasks.entrySet()) {
            registerTask(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Returns a supplier memoized for two minutes when a thread container is present, otherwise a non-memoized one.
     */
    private Supplier<Boolean> createAmIAuxiliarySupplierSupplier() {
        // ThreadContainer is checked once here, not per call; with the memoized form, amIAuxiliary
        // and its listener side effects run at most once per two minutes.
        return ThreadContainer.get() != null ? Suppliers.memoizeWithExpiration(this::amIAuxiliary, 2, TimeUnit.MINUTES)::get : this::amIAuxiliary;
    }


    @VisibleForTesting
    boolean amIAuxiliary() {
        boolean amAuxiliary = amAuxiliary();
        if (amAuxiliary && !isAuxiliaryHealthy()) {
            log.warn(SLF4JLog.FORCE_LOGGING_MARKER, "Auxiliary node is unhealthy, unregistering self [{}] from being Auxiliary leader", ServiceHelper.getPrpcNodeId());
            //attempt to remove self from being auxiliary given that this node is no longer healthy
            try {
                unregisterAuxiliary();
            } catch (KeyValueStoreException e) {
                log.error("Cannot update kvs to remove this node as the auxiliary node", e);
                // If the key could not be removed the store still names this node, so it keeps
                // reporting itself auxiliary and the listener is not stopped.
                return true;
            }
            auxiliaryListener.onAuxiliaryStopped();
            // Marked as no longer auxiliary so the next call, if the key is back, runs the start
            // notification again.
            wasIAuxiliary.set(false);
            return false;
        }
        // Example: last answer false and the store now names this node gives a start; last answer
        // true and the key is absent or names another session gives a stop; an unchanged answer
        // sends nothing.
        if (!wasIAuxiliary.get() && amAuxiliary) {
            auxiliaryListener.onAuxiliaryStarted();
        } else if (wasIAuxiliary.get() && !amAuxiliary) {
            auxiliaryListener.onAuxiliaryStopped();
        }
        wasIAuxiliary.set(amAuxiliary);
        return amAuxiliary;
    }


    private boolean amAuxiliary() {
        try {
            Optional<Value> auxiliary = keyValueStore.get("/dataflow/operations/auxiliary");
            // False when the key is missing; true only when its value equals this node's current
            // session id.
            return auxiliary.isPresent() && auxiliary.get().getValue().equals(ServiceUtils.getCurrentPegaSession(serviceRegistry).getId());
        } catch (Exception e) {
            log.warn("Cannot determine if current node is the auxiliary node. Assuming it's same as last time", e);
            return wasIAuxiliary.get();
        }
    }

    private boolean isAuxiliaryHealthy() {
        return serviceRegistry.getHealthCheck().isHealthy();
    }

    private void unregisterAuxiliary() throws KeyValueStoreException {
        keyValueStore.remove("/dataflow/operations/auxiliary");
    }

    @Override
    public boolean shouldExecute() {
        // Delegates to the supplier chosen at construction, so a cached answer may be up to two
        // minutes old.
        return amIAuxiliarySupplier.get();
    }
}
