/*
 * DataFlowServiceInstanceImpl only holds the configuration, deployment, run tracker and run
 * executor passed to its injected constructor and returns them through getters. The nested
 * DataFlowInstanceHolder is the service object itself. It is built from a configuration page,
 * creates the shared DataFlowServiceConfig and the instance module, and receives the instance,
 * pulse operation, run manager and supported operations through one call to setInstance. Run
 * management calls delegate to the run manager, so they need setInstance to have run first.
 * Incoming task messages are ignored until then. Configuration changes update the single config
 * object in place.
 */
package com.lanritec.dsm.dnode.impl.dataflow.service;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.inject.Inject;
import com.google.inject.Module;
import com.lanritec.dsm.dnode.api.dataflow.service.DataFlowRun;
import com.lanritec.dsm.dnode.api.dataflow.service.DataFlowRunConfig;
import com.lanritec.dsm.dnode.api.dataflow.service.DataFlowRunConfigUpdateException;
import com.lanritec.dsm.dnode.api.dataflow.service.DataFlowRunManager;
import com.lanritec.dsm.dnode.api.dataflow.service.DataFlowRunProgressSnapshot;
import com.lanritec.dsm.dnode.api.dataflow.service.DataFlowService;
import com.lanritec.dsm.dnode.api.dataflow.service.DataFlowServiceConfig;
import com.lanritec.dsm.dnode.api.dataflow.service.DataFlowServiceInstance;
import com.lanritec.dsm.dnode.api.dataflow.service.NodeProgressSnapshot;
import com.lanritec.dsm.dnode.api.dataflow.service.Response;
import com.lanritec.dsm.dnode.api.prpc.service.AbstractDsmService;
import com.lanritec.dsm.dnode.api.prpc.service.ServiceDeployment;
import com.lanritec.dsm.dnode.api.prpc.service.operation.ServiceOperation;
import com.lanritec.dsm.dnode.api.stream.DataObservable;
import com.lanritec.dsm.dnode.impl.dataflow.DataFlowThreadContext;
import com.lanritec.dsm.dnode.impl.dataflow.RunConfiguration;
import com.lanritec.dsm.dnode.impl.dataflow.listener.Listener;
import com.lanritec.dsm.dnode.impl.dataflow.message.NotifyLeaderTaskMessage;
import com.lanritec.dsm.dnode.impl.dataflow.message.NotifyServiceTaskMessage;
import com.lanritec.dsm.dnode.impl.dataflow.model.RunState;
import com.lanritec.dsm.dnode.impl.dataflow.service.module.DataFlowServiceInstanceModule;
import com.lanritec.dsm.dnode.impl.dataflow.task.factory.DataFlowRunExecutorServiceFactory;
import com.lanritec.dsm.dnode.util.PrpcRunnable;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.io.Serializable;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class DataFlowServiceInstanceImpl implements DataFlowServiceInstance {

    private final ServiceDeployment deployment;
    private final DataFlowServiceConfig serviceConfig;

    private final DataFlowRunExecutor runExecutor;
    private final DataFlowRunTracker runTracker;

    @Inject
    public DataFlowServiceInstanceImpl(
            DataFlowServiceConfig serviceConfig,
            ServiceDeployment deployment,
            DataFlowRunTracker dataFlowRunTracker,
            DataFlowRunExecutor dataFlowRunExecutor) {
        this.serviceConfig = serviceConfig;
        this.deployment = deployment;
        this.runTracker = dataFlowRunTracker;
        this.runExecutor = dataFlowRunExecutor;
    }

    @Override
    public DataFlowServiceConfig getConfiguration() {
        return serviceConfig;
    }

    @Override
    public ServiceDeployment getDeployment() {
        return deployment;
    }

    @Override
    public DataFlowRunExecutor getRunExecutor() {
        return runExecutor;
    }

    @Override
    public DataFlowMonitoring getMonitoring() {
        // The tracker serves as the monitoring view because DataFlowRunTracker extends
        // DataFlowMonitoring. Callers of getMonitoring see the same object that tracks the runs.
        return runTracker;
    }

    static public class DataFlowInstanceHolder extends AbstractDsmService implements AbstractDsmService.ConfigurationChangedListener, DataFlowService {

        private final DataFlowServiceConfig serviceConfig;
        private final DataFlowServiceInstanceModule module;

        private DataFlowServiceInstanceImpl instance;
        private DataFlowRunManager runManager;

        private DataFlowServicePulseOperation pulseOperation;

        public DataFlowInstanceHolder(ClipboardPage configurationPage) {
            super(configurationPage);
            // The config is built from the same page passed to the super constructor. Because the
            // field is final, configurationChanged can only update this one object, which is also
            // the one handed to the module.
            this.serviceConfig = new DataFlowServiceConfig(configurationPage);
            this.module = new DataFlowServiceInstanceModule(serviceConfig, this,
                    new DataFlowRunExecutorServiceFactory.DefaultExecutorFactory());
        }

        @Override
        public void configurationChanged(ClipboardPage oldConfiguration, ClipboardPage newConfiguration) {
            // Only the new page is applied. The old configuration is not consulted.
            serviceConfig.update(newConfiguration);
        }

        @Override
        public Optional<String> getNodeClassificationType() {
            // If the inherited classification type is absent, the instance name is used instead.
            // For example, an instance named "Batch" with no classification yields
            // Optional.of("Batch").
            Optional<String> nodeClassificationType = super.getNodeClassificationType();
            if (nodeClassificationType.isPresent()) {
                return nodeClassificationType;
            } else {
                return Optional.of(getInstanceName());
            }
        }

        Module getModule() {
            return module;
        }

        void setInstance(DataFlowServiceInstanceImpl instance,
                         DataFlowServicePulseOperation pulseOperation,
                         DataFlowRunManager runManager,
                         ServiceOperation<?>... operations) {
            // A second call fails with IllegalStateException before any field is touched, so the
            // first instance, pulse operation and run manager stay in place.
            Preconditions.checkState(this.instance == null, "Instance already set");
            this.instance = instance;
            this.pulseOperation = pulseOperation;
            this.runManager = runManager;

            // initialize the map of supported operations
            ImmutableMap.Builder<String, ServiceOperation<?>> supportedOperationsBuilder = ImmutableMap.builder();

            // Operations are keyed by getName(). ImmutableMap.Builder.build rejects duplicate keys
            // with IllegalArgumentException, so two operations with the same name make this call
            // fail after the fields above were already assigned.
            for (ServiceOperation<?> operation : operations) {
                supportedOperationsBuilder.put(operation.getName(), operation);
            }

            // This replaces the inherited supportedOperations map as a whole with the operations
            // given here.
            supportedOperations = supportedOperationsBuilder.build();
        }

        @Override
        protected void handleMessage(Serializable message) {
            // null until the instance has been set
            if (null != pulseOperation) {
                // A service task message is scheduled only when it names this instance and this
                // node runs in server mode. A leader task message is scheduled whatever instance
                // it came from. Any other message is dropped.
                if (message instanceof NotifyServiceTaskMessage
                        && getInstanceName().equals(((NotifyServiceTaskMessage) message).getInstance())
                        && getDeployment().getThisNode().isServerMode()) {
                    pulseOperation.schedule(((NotifyServiceTaskMessage) message).getTasks());
                } else if (message instanceof NotifyLeaderTaskMessage) {
                    pulseOperation.schedule(((NotifyLeaderTaskMessage) message).getTasks());
                }
            }
        }

        @Override
        public DataFlowServiceConfig getConfiguration() {
            return serviceConfig;
        }

        @Override
        public DataFlowRun start(PublicAPI tools, DataFlowRunConfig runConfiguration) {
            // This and the other run methods dereference runManager, which stays null until
            // setInstance is called.
            return runManager.start(tools, runConfiguration);
        }

        @Override
        public DataFlowRun startById(PublicAPI tools, String runId) {
            return runManager.startById(tools, runId);
        }

        @Override
        public Response restart(PublicAPI tools, String runId) {
            return runManager.restart(tools, runId);
        }

        @Override
        public Response stop(PublicAPI tools, String runId) {
            return runManager.stop(tools, runId);
        }

        @Override
        public Response reprocessFailedPartitions(PublicAPI tools, String runId) {
            return runManager.reprocessFailedPartitions(tools, runId);
        }

        @Override
        public ListenableFuture<RunState> getCompletionFuture(PublicAPI tools, String runId) {
            return runManager.getCompletionFuture(tools, runId);
        }

        @Override
        public boolean delete(PublicAPI tools, String runId) {
            return runManager.delete(tools, runId);
        }

        @Override
        public Response updateRunConfiguration(PublicAPI tools, DataFlowRunConfig runConfig) throws DataFlowRunConfigUpdateException {
            return runManager.updateRunConfiguration(tools, runConfig);
        }

        @Override
        public java.util.Optional<DataFlowRun> getRunById(PublicAPI tools, String runId) {
            return runManager.getRunById(tools, runId);
        }

        @Override
        public List<DataFlowRun> getByType(PublicAPI tools, DataFlowRun.DataFlowRunType runType) {
            // Run ids from getRunsByType are each mapped through getById, and await gathers the
            // mapped runs into the returned list.
            return getRunsByType(tools, runType).transform((t, runId) -> getById(runId)).await(tools);
        }

        @Override
        public DataObservable<String> getRunsByType(PublicAPI tools, DataFlowRun.DataFlowRunType runType) {
            return runManager.getRunsByType(tools, runType);
        }

        @Override
        public java.util.Optional<DataFlowRunProgressSnapshot> getProgressSnapshotFor(PublicAPI tools, String runId) {
            return runManager.getProgressSnapshotFor(tools, runId);
        }

        @Override
        public java.util.Optional<NodeProgressSnapshot> getNodeProgressSnapshotFor(PublicAPI tools, String runId, String node) {
            return runManager.getNodeProgressSnapshotFor(tools, runId, node);
        }

        @Override
        public void addListener(Listener listener) {
            // Listener registration is not supported by this service. Both listener methods always
            // throw.
            throw new UnsupportedOperationException("Not implemented");
        }

        @Override
        public void removeListeners(Listener... listeners) {
            throw new UnsupportedOperationException("Not implemented");
        }

        @Override
        public Optional<DataFlowService> getService(String instanceName) {
            // Returns this service only for an exact, case-sensitive match of its own instance
            // name; any other name gives absent.
            return getInstanceName().equals(instanceName) ? Optional.of(this) : Optional.<DataFlowService>absent();
        }

        @Override
        public String describeCurrentActivity() {
            // StringUtils.isEmpty treats both null and "" as empty. In that case only the
            // active-runs line is returned; otherwise the state details come first, followed by a
            // newline.
            String stateDetails = getStateDetails();
            // The active runs are read inside executeInPrpcContext, which supplies the PublicAPI
            // tools that describeActiveRuns receives.
            String activeRunsDetails = executeInPrpcContext(new PrpcRunnable<String>() {
                @Override
                public String run(PublicAPI tools) {
                    return DataFlowInstanceHolder.this.describeActiveRuns(tools);
                }
            });

            if (StringUtils.isEmpty(stateDetails)) {
                return activeRunsDetails;
            } else {
                return stateDetails + "\n" + activeRunsDetails;
            }
        }

        private String describeActiveRuns(PublicAPI tools) {
            // Only local runs whose thread context passes belongingToThisService are listed, so
            // runs of other service instances on the node are left out.
            return "Active runs: " + DataFlowThreadContext.getAllLocalRuns(this::belongingToThisService);
        }

        private boolean belongingToThisService(DataFlowThreadContext threadContext) {
            // A context without a run configuration cannot be attributed to a service, so it is
            // excluded like a null context.
            if (threadContext == null) {
                return false;
            }
            RunConfiguration runConfiguration = threadContext.getRunConfiguration();
            if (runConfiguration == null) {
                return false;
            }
            // A run belongs here when its configuration page's pyServiceInstanceName equals this
            // service's instance name exactly.
            return runConfiguration.getPage().getString("pyServiceInstanceName").equals(getInstanceName());
        }
    }
}
