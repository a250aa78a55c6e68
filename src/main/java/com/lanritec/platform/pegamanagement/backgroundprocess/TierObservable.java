/*
 * Tracks whether this node runs the oldest platform version among registered nodes that share a
 * node type with it, as an observable boolean that other code can read or subscribe to.
 * initializeValue computes the value once from the service registry.
 * initializeTopologyChangeListener recomputes it on each registry change, on the given executor,
 * but only while the node is running. Both paths map registry entries to NodeInfo and leave the
 * comparison to TopologyUtils.
 */
package com.lanritec.platform.pegamanagement.backgroundprocess;

import com.google.common.collect.ImmutableSet;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.context.PegaNode;
import com.lanritec.belvarex.session.external.PRSessionProviderForModules;
import com.lanritec.belvarex.session.external.mgmt.IPRNode;
import com.lanritec.platform.environment.nodeclassification.NodeClassification;
import com.lanritec.platform.serviceregistry.RegistryException;
import com.lanritec.platform.serviceregistry.ServiceDefinition;
import com.lanritec.platform.serviceregistry.ServiceRegistry;
import com.lanritec.platform.serviceregistry.TopologyChangedListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import javax.inject.Inject;

public class TierObservable {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    public static final LogHelper oLog = new LogHelper(TierObservable.class);

    private static final String PEGA_SERVICE = "pega";

    private final ServiceRegistry serviceRegistry;
    private final NodeClassification nodeClassification;
    final PRSessionProviderForModules sessionProvider;
    /**
     * Wrapped in SynchronizedObservableValue because it is written from the registry listener's
     * executor and read from other threads.
     */
    final ObservableValue<Boolean> isTierConsistent;

    @Inject
    public TierObservable(ServiceRegistry serviceRegistry, NodeClassification nodeClassification, PRSessionProviderForModules sessionProvider) {
        this.serviceRegistry = Objects.requireNonNull(serviceRegistry);
        this.nodeClassification = Objects.requireNonNull(nodeClassification);
        this.sessionProvider = Objects.requireNonNull(sessionProvider);
        this.isTierConsistent = new SynchronizedObservableValue<>();
    }

    void initializeValue() {
        isTierConsistent.setValue(getInitialValue());
    }

    void initializeTopologyChangeListener(ExecutorService executorService) {
        serviceRegistry.addTopologyChangedListener(PEGA_SERVICE, new TopologyChangedListener() {
            @Override
            public void onChange(ImmutableSet<ServiceDefinition> old, ImmutableSet<ServiceDefinition> current) {
                // Changes that arrive before the node reaches the running state are skipped, and
                // the value keeps whatever it held.
                if (!this.isNodeRunning())
                    return;

                // The local variable shadows the field, hence the TierObservable.this qualifiers;
                // inside the anonymous class, a plain this refers to the listener.
                boolean isTierConsistent = TierObservable.this.isTierConsistent(new ArrayList<>(current));
                TierObservable.this.isTierConsistent.setValue(isTierConsistent);
            }

            private boolean isNodeRunning() {
                IPRNode node = TierObservable.this.sessionProvider.getNodeSingleton();

                // A missing node singleton counts as not running.
                return node != null && PegaNode.RunState.running.equals(node.getRunState());
            }
        }, executorService);
    }

    public boolean isConsistent() {
        return isTierConsistent.getValue();
    }

    public void listenToConsistencyChanges(
        BiConsumer<Boolean, Boolean> listener) {
        isTierConsistent.addListener(listener);
    }

    private boolean getInitialValue() {
        try {
            List<ServiceDefinition> serviceDefinitions = serviceRegistry.getServicesByName(PEGA_SERVICE);
            return isTierConsistent(serviceDefinitions);
        } catch (RegistryException | InvalidServiceDescriptionException e) {
            oLog.warnForced(
                e,
                "Cannot evaluate tier consistency. Background processing set to disabled for current node. Waiting for topology change..."
            );
        }
        return false;
    }

    final boolean isTierConsistent(List<ServiceDefinition> serviceDefinitions) throws InvalidServiceDescriptionException {
        List<NodeInfo> topology = TierObservable.mapToNodeInfoList(serviceDefinitions);
        // The current node is described from its own classification, not from the registry
        // entries, so it is compared even if its own entry is missing.
        NodeInfo currentNode = NodeInfo.currentNodeInfo(this.nodeClassification);
        return TopologyUtils.hasCurrentNodeTheOldestVersionInTier(
            topology,
            currentNode);
    }

    private static List<NodeInfo> mapToNodeInfoList(List<ServiceDefinition> services) throws InvalidServiceDescriptionException {
        // One malformed entry aborts the whole mapping with InvalidServiceDescriptionException
        // instead of being skipped.
        return services.stream()
                .map(ServiceDefinitionUtils::mapToNodeInfo)
                .collect(Collectors.toList());
    }

    private static class SynchronizedObservableValue<T> extends ObservableValue<T> {
        /**
         * Both accessors lock the same instance, so a read never overlaps a write.
         */
        @Override
        synchronized public T getValue() {
            return super.getValue();
        }

        @Override
        synchronized public void setValue(T newValue) {
            super.setValue(newValue);
        }
    }

}
