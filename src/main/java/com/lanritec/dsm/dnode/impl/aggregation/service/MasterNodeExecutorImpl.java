/*
 * Runs a task on only one node: the node recorded as master in a shared cluster cache. The task
 * also needs the service to be started, the cluster resources to be available, and both the
 * DataFlow RealTime and DDS Default services to report functional server nodes. The master check
 * runs once cheaply before the lock and again inside it. While holding the lock, a node claims
 * mastership by writing its own UUID under the single "Master" key, so the first node to get there
 * becomes master and the others then skip.
 */
package com.lanritec.dsm.dnode.impl.aggregation.service;

import com.google.common.base.Supplier;
import com.google.inject.Inject;
import com.lanritec.dsm.dnode.api.DdsService;
import com.lanritec.dsm.dnode.api.DdsServiceDeployment;
import com.lanritec.dsm.dnode.api.aggregation.service.internal.AggregationServiceLockManager;
import com.lanritec.dsm.dnode.api.aggregation.service.internal.ClusterNotAvailableException;
import com.lanritec.dsm.dnode.api.aggregation.service.internal.ClusterResourceProvider;
import com.lanritec.dsm.dnode.api.aggregation.service.internal.MasterNodeExecutor;
import com.lanritec.dsm.dnode.api.prpc.service.DsmService;
import com.lanritec.dsm.dnode.api.prpc.service.ServiceManager;
import com.lanritec.dsm.dnode.impl.aggregation.service.module.annotations.IsStarted;
import com.lanritec.dsm.dnode.impl.aggregation.service.module.annotations.MasterCache;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.datagrid.cache.Cache;

import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Uses instance of {@link ServiceManager} to check that all required nodes for aggregation service are in
 * functional state.
 * If some of nodes are not functional or this node is not the master - skips execution, otherwise - executes
 * the given runnable.
 * Execution of the runnable is performed within Pega lock.
 */
public class MasterNodeExecutorImpl implements MasterNodeExecutor {

    private static final Logger LOGGER = LoggerFactory.getLogger(MasterNodeExecutorImpl.class);

    /**
     * Sole key in the master cache; its value is the UUID of the node that runs the task.
     */
    static final String MASTER_NODE = "Master";

    /**
     * Supplies the service deployments that serviceActive queries; the injected constructor passes
     * the process-wide instance, while the second constructor accepts any instance.
     */
    private final ServiceManager serviceManager;
    /**
     * Checked first on every call; false makes executeOnMaster return silently, without logging or
     * touching the cluster.
     */
    private final Supplier<Boolean> isStarted;
    private final AggregationServiceLockManager aggregationConfigurationLockFactory;
    // by design there supposed to be only one element in the cache (Master -> nodeId)
    private final ClusterResourceProvider<Cache<String, UUID>> masterCacheProvider;
    private final ClusterResourceProvider<UUID> nodeUuidProvider;

    // region Construction

    @Inject
    MasterNodeExecutorImpl(@IsStarted Supplier<Boolean> isStarted,
                           AggregationServiceLockManager aggregationConfigurationLockFactory,
                           @MasterCache ClusterResourceProvider<Cache<String, UUID>> masterCacheProvider,
                           ClusterResourceProvider<UUID> nodeUuidProvider) {
        this(ServiceManager.getInstance(),
             isStarted,
             aggregationConfigurationLockFactory,
             masterCacheProvider,
             nodeUuidProvider);
    }

    MasterNodeExecutorImpl(ServiceManager serviceManager,
                           @IsStarted Supplier<Boolean> isStarted,
                           AggregationServiceLockManager aggregationConfigurationLockFactory,
                           @MasterCache ClusterResourceProvider<Cache<String, UUID>> masterCacheProvider,
                           ClusterResourceProvider<UUID> nodeUuidProvider) {
        this.serviceManager = serviceManager;
        this.isStarted = isStarted;
        this.aggregationConfigurationLockFactory = aggregationConfigurationLockFactory;
        this.masterCacheProvider = masterCacheProvider;
        this.nodeUuidProvider = nodeUuidProvider;
    }

    // endregion

    // region Public API

    /**
     * @see MasterNodeExecutor#executeOnMaster(PublicAPI, Runnable)
     */
    @Override
    public void executeOnMaster(PublicAPI tools, Runnable runnable) {
        if (!isStarted.get()) {
            return;
        }
        UUID nodeUuid;
        Cache<String, UUID> masterCache;
        // Either provider may throw ClusterNotAvailableException; the call then only logs a
        // warning and skips, so the task simply does not run this time.
        try {
            nodeUuid = nodeUuidProvider.get();
            masterCache = masterCacheProvider.get();
        } catch (ClusterNotAvailableException e) {
            LOGGER.warn("Skipping aggregation service operation - cluster is not available yet", e);
            return;
        }
        // if we check for the value outside of the lock we won't have to lock in most cases
        UUID master = masterCache.get(MASTER_NODE);
        // A null master means no node has claimed the role yet, so this node continues and may
        // claim it inside the lock.
        if (master != null && !master.equals(nodeUuid)) {
            LOGGER.debug("Skipping aggregation service operation - node is not master");
            return;
        }
        // Checked before locking so that a node does not take the lock, or claim mastership, while
        // the services it depends on lack functional nodes.
        if (!dependentServicesAvailable()) {
            LOGGER.debug("Skipping aggregation service operation - dependent services are not available");
            return;
        }

        // Re-reads under the lock because another node may claim mastership between the first read
        // and lock acquisition. Only after that check does this node write its UUID, which also
        // rewrites the entry when this node is already master.
        aggregationConfigurationLockFactory.executeServiceWithLock(tools, lockedTools -> {
            UUID currentMaster = masterCache.get(MASTER_NODE);
            if (currentMaster != null && !currentMaster.equals(nodeUuid)) {
                LOGGER.debug("Skipping aggregation service operation - node is not master");
                return;
            }
            // The put happens before runnable.run, so the node stays recorded as master even if
            // the runnable throws.
            masterCache.put(MASTER_NODE, nodeUuid);
            runnable.run();
        });
    }

    // endregion

    // region Private methods

    private boolean dependentServicesAvailable() {
        // Both services must be active: DataFlow is checked on its "RealTime" instance and DDS on
        // "Default". The && short-circuits, so DDS is not queried when DataFlow is inactive.
        return serviceActive("DataFlow", "RealTime")
               && serviceActive("DDS");
    }

    private boolean serviceActive(String serviceName) {
        return serviceActive(serviceName, "Default");
    }

    /**
     * A DDS service answers through hasFunctionalServerNodes on its deployment. Any other service
     * counts as active when its list of functional server nodes is non-empty.
     */
    private boolean serviceActive(String serviceName, String instanceName) {
        DsmService service = serviceManager.getService(serviceName, instanceName);
        if (service instanceof DdsService) {
            return ((DdsServiceDeployment) service.getDeployment()).hasFunctionalServerNodes();
        }
        return !service.getDeployment().getFunctionalServerNodes().isEmpty();
    }

    // endregion

}
