/*
 * Runs the VBD engine as a cluster service and publishes the service's operations by name: start,
 * stop, decommission, monitoring, pulse and, when diagnostics are enabled, advanced diagnostics.
 * Start, stop, local decommission and pulse all synchronize on one shared lock. They hand their
 * work to a VBDBootstrap, which shuts the engine down and rebuilds it either as a cluster member
 * or as a client. A server start first waits for the DDS service to have functional server nodes,
 * and it takes a cluster-wide startup lock when the topology reports no running cluster.
 * Monitoring and pulse read NodeStatistics from the bootstrap's engine manager: monitoring turns
 * them into clipboard pages, and pulse checks memory use against a configured threshold so it can
 * raise alerts.
 */
package com.lanritec.decision.vbd.node;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;
import org.apache.commons.lang.time.DateFormatUtils;
import com.lanritec.decision.dsm.util.AlertUtils;
import com.lanritec.decision.vbd.VBDException;
import com.lanritec.decision.vbd.alert.AlertMessage;
import com.lanritec.decision.vbd.configuration.CollectionConfiguration;
import com.lanritec.decision.vbd.node.impl.PRPCVBDSettingsProvider;
import com.lanritec.decision.vbd.node.impl.PRPCVBDTopology;
import com.lanritec.decision.vbd.prpcconfig.impl.PRPCConfigImpl;
import com.lanritec.decision.vbd.service.VBDService;
import com.lanritec.decision.vbd.service.VBDServiceInitializationException;
import com.lanritec.decision.vbd.service.diagnostics.VBDDiagnostics;
import com.lanritec.decision.vbd.service.engine.VBDEngineManager;
import com.lanritec.decision.vbd.service.impl.PRPCModuleHelperImpl;
import com.lanritec.decision.vbd.service.statistics.NodeStatistics;
import com.lanritec.dsm.dnode.api.DdsService;
import com.lanritec.dsm.dnode.api.DdsServiceDeployment;
import com.lanritec.dsm.dnode.api.prpc.service.AbstractDsmService;
import com.lanritec.dsm.dnode.api.prpc.service.DsmService;
import com.lanritec.dsm.dnode.api.prpc.service.MemberInfo;
import com.lanritec.dsm.dnode.api.prpc.service.ServiceDeployment;
import com.lanritec.dsm.dnode.api.prpc.service.monitoring.Monitoring;
import com.lanritec.dsm.dnode.api.prpc.service.operation.DecommissionOperation;
import com.lanritec.dsm.dnode.api.prpc.service.operation.GetAdvancedDiagnosticsOperation;
import com.lanritec.dsm.dnode.api.prpc.service.operation.GetMonitoringOperation;
import com.lanritec.dsm.dnode.api.prpc.service.operation.NodeAwareServiceOperation;
import com.lanritec.dsm.dnode.api.prpc.service.operation.PulseOperation;
import com.lanritec.dsm.dnode.api.prpc.service.operation.ServiceOperation;
import com.lanritec.dsm.dnode.api.prpc.service.operation.StartOperation;
import com.lanritec.dsm.dnode.api.prpc.service.operation.StopOperation;
import com.lanritec.dsm.dnode.api.stream.DataEmitter;
import com.lanritec.dsm.dnode.api.stream.DataObservable;
import com.lanritec.dsm.dnode.api.stream.DataObservables;
import com.lanritec.dsm.dnode.api.stream.DataSubscriber;
import com.lanritec.dsm.dnode.impl.prpc.service.ServiceHelper;
import com.lanritec.dsm.dnode.util.PrpcRunnable;
import com.lanritec.belvarex.management.healthmonitor.HealthCheck;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.cluster.ClusterMember;
import com.lanritec.platform.cluster.ClusterRemoteExecutor;
import com.lanritec.platform.servicediscovery.internal.Member;
import com.lanritec.platform.servicediscovery.internal.ServiceDiscovery;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("unchecked")
public class VBDDSMService extends AbstractDsmService implements AbstractDsmService.ConfigurationChangedListener {
    public static final String NAME = "VBD";
    private static final String NODE_CLASSIFICATION_TYPE = "RTDG";
    private static final Logger log = LoggerFactory.getLogger(VBDDSMService.class);
    //used to prevent concurrent start,stop and decommission operations
    private final Object operationLock = new Object();

    /**
     * Lock name passed to executeWithLock during a server start when the topology reports no
     * running cluster; if that call returns false, the start fails with
     * VBDServiceInitializationException.
     */
    private static final String VBD_STARTUP_LOCK = "vbd:startup";

    private final ClusterRemoteExecutor remoteExecution = PRPCModuleHelperImpl.get().getClusterRemoteExecutor();
    private final VBDTopology vbdTopology;
    /**
     * Field initializers run after super(configurationPage) but before the constructor body, so
     * this provider already exists when the constructor reads the diagnostics setting.
     */
    private final VBDSettingsProvider vbdSettingsProvider = new PRPCVBDSettingsProvider(openConfigurationPage());
    private final ServiceDiscovery serviceDiscovery = PRPCModuleHelperImpl.get().getServiceDiscovery();

    private final VBDBootstrap vbdBootstrap;
    /**
     * Read once in the constructor; changing the setting later does not add or remove the
     * AdvancedDiagnostics operation, because the operation map is built only once.
     */
    private final boolean diagnosticsEnabled;
    /**
     * Fallback value for the vbd/pulseInterval setting, passed to the settings lookup as the
     * default string.
     */
    private static final long DEFAULT_PULSE_INTERVAL = 30000;
    /**
     * Interpreted as seconds: the server start passes it with TimeUnit.SECONDS when it waits for
     * DDS.
     */
    private static final long DEPENDENCY_TIMEOUT = 60;

    /**
     * The topology and the bootstrap receive this partly built instance. diagnosticsEnabled must
     * be assigned before initializeOperations, because that method decides whether
     * AdvancedDiagnostics is registered.
     */
    public VBDDSMService(ClipboardPage configurationPage) {
        super(configurationPage);
        vbdTopology = new PRPCVBDTopology(this, remoteExecution, serviceDiscovery);
        vbdBootstrap = new VBDBootstrap(this);
        diagnosticsEnabled = Boolean.parseBoolean(
                vbdSettingsProvider.getPRConfigOrDynamicSystemSetting("vbd/diagnosticsEnabled", "true"));
        initializeOperations();
        initializeListeners();
    }

    private void initializeOperations() {
        // The keys are the operation names the service exposes; ImmutableMap.Builder rejects
        // duplicate keys when build is called.
        ImmutableMap.Builder<String, ServiceOperation<?>> builder = ImmutableMap.builder();
        builder.put("Start", new VBDStartOperation(this));
        builder.put("Stop", new VBDStopOperation(this));
        // A null member stands for the local node; the newUnreachableInstance overrides create
        // copies bound to a specific member.
        builder.put("Decommission", new VBDDecommissionOperation(this, null));
        builder.put("Monitoring", new VBDGetMonitoringOperation(this, null));
        builder.put("Pulse", new VBDPulseOperation());
        if (diagnosticsEnabled) {
            builder.put("AdvancedDiagnostics", new VBDGetAdvancedDiagnosticsOperation(null));
        }
        // Stores the map in the inherited supportedOperations field, where the base service looks
        // operations up by name.
        this.supportedOperations = builder.build();
    }

    @Override
    public String getServiceName() {
        return NAME;
    }

    @Override
    public Optional<String> getNodeClassificationType() {
        return Optional.of(NODE_CLASSIFICATION_TYPE);
    }

    private void initializeListeners() {
        // Registers this instance, so each configuration change reaches configurationChanged and
        // is forwarded to the settings provider.
        addConfigurationChangedListener(this);
    }

    @Override
    public void configurationChanged(ClipboardPage oldConfiguration, ClipboardPage newConfiguration) {
        ((PRPCVBDSettingsProvider) this.getVBDSettingsProvider()).updateConfiguration(newConfiguration);
    }

    @Override
    public List<HealthCheck> getHealthMonitorChecks() {
        // Returns no checks while the bootstrap has no engine manager.
        if (vbdBootstrap.getEngineManager() != null) {
            return vbdBootstrap.getEngineManager().getEngineManagerHealthChecks();
        } else {
            return Collections.emptyList();
        }
    }

    private class VBDStartOperation extends StartOperation {

        VBDStartOperation(AbstractDsmService service) {
            super(service);
        }

        @Override
        public DataObservable<Void> startServer(String replacesNode) {
            // The subscriber completes only after the whole member start returns while holding
            // operationLock, so a stop or pulse cannot interleave with it.
            return DataObservables.create((tools, subscriber) -> {
                synchronized (operationLock) {
                    startVBDClusterMember(tools);
                    subscriber.onCompleted(tools);
                }
            });
        }

        @Override
        public DataObservable<Void> startClient() {
            return DataObservables.create((tools, subscriber) -> {
                synchronized (operationLock) {
                    startVBDClusterClient();
                    subscriber.onCompleted(tools);
                }
            });
        }

        /**
         * Runs in three steps: wait up to DEPENDENCY_TIMEOUT seconds for DDS, shut down any
         * running engine, then bootstrap in server mode.
         */
        private void startVBDClusterMember(PublicAPI tools) {
            //wait for dependent dds service
            if (!serviceActive("DDS", DEPENDENCY_TIMEOUT, TimeUnit.SECONDS)) {
                throw new IllegalStateException(
                        String.format("Dependent service '%s' is not available", "DDS"));
            }

            // shutdown any vbd-cluster
            vbdBootstrap.shutdown();

            // startup vbd-cluster
            if (getVBDTopology().isClusterUp()) {
                vbdBootstrap.bootstrap(false);
            } else {
                if (!executeWithLock(tools, lockTools -> {
                    vbdBootstrap.bootstrap(false);
                }, VBD_STARTUP_LOCK)) {
                    throw new VBDServiceInitializationException("Unable to acquire start up lock");
                }
            }
        }

        /**
         * Polls once per second until the deadline. With waitTime 60 and SECONDS, the deadline is
         * now plus 60000 ms, which allows about 60 checks. An interrupt restores the thread's
         * interrupt flag and returns false at once.
         */
        private boolean serviceActive(String serviceName, long waitTime, TimeUnit unit) {
            boolean retrying = false;
            DsmService service = serviceManager.getService(serviceName);
            try {
                long timeout = System.currentTimeMillis() + unit.toMillis(waitTime);
                do {
                    // For a DDS service, the deployment's hasFunctionalServerNodes decides; for
                    // any other service, a non-empty list of functional server nodes does.
                    if (service instanceof DdsService) {
                        if (((DdsServiceDeployment) service.getDeployment()).hasFunctionalServerNodes()) {
                            return true;
                        }
                    } else {
                        if (!service.getDeployment().getFunctionalServerNodes().isEmpty()) {
                            return true;
                        }
                    }
                    // Logs the waiting message only on the first failed check, not on every retry.
                    if (!retrying) {
                        log.info("Waiting for '{}' service..", serviceName);
                        retrying = true;
                    }
                    Thread.sleep(1000);
                } while (System.currentTimeMillis() < timeout);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return false;
        }
    }

    /**
     * Client-mode start. A VBDServiceInitializationException is dropped without logging, and any
     * other runtime exception is logged; neither one reaches the caller, so start and stop still
     * complete their subscriber.
     */
    private void startVBDClusterClient() {
        try {
            vbdBootstrap.shutdown();
            vbdBootstrap.bootstrap(true);
        } catch (VBDServiceInitializationException e) {
        } catch (RuntimeException e) {
            log.error("Unable to start service in client mode", e);
        }
    }

    private class VBDStopOperation extends StopOperation {

        VBDStopOperation(AbstractDsmService service) {
            super(service);
        }

        @Override
        public DataObservable<Void> stop(boolean clientMode) {
            return DataObservables.create((tools, subscriber) -> {
                synchronized (operationLock) {
                    // After shutting down, the node falls back to client mode unless this
                    // deployment or the whole node is shutting down.
                    vbdBootstrap.shutdown();
                    // The cast relies on getDeployment in this class always returning a new
                    // VBDDSMServiceDeployment wrapper.
                    if (!((VBDDSMServiceDeployment) VBDDSMService.this.getDeployment()).isShuttingDown()
                            && !ServiceHelper.isShuttingDown()) {
                        startVBDClusterClient();
                    }
                    subscriber.onCompleted(tools);
                }
            });
        }
    }

    private class VBDDecommissionOperation extends DecommissionOperation {

        VBDDecommissionOperation(AbstractDsmService service, MemberInfo member) {
            super(service, member);
        }

        @Override
        protected DataObservable<Void> decommissionLocal() {
            return DataObservables.create((tools, subscriber) -> {
                synchronized (operationLock) {
                    vbdBootstrap.shutdown();
                    subscriber.onCompleted(tools);
                }
            });
        }

        @Override
        protected DataObservable<Void> decommissionUnreachable(MemberInfo member) {
            // For a member that cannot be reached, this returns the observable made by the
            // no-argument create, and nothing is shut down.
            return DataObservables.<Void> create();
        }

        @Override
        protected NodeAwareServiceOperation<Void> newUnreachableInstance(MemberInfo node) {
            // Creates a copy bound to the given node, using the same service.
            return new VBDDecommissionOperation(service, node);
        }
    }

    private class VBDGetMonitoringOperation extends GetMonitoringOperation {

        private static final String MONITORING_CLASS = "Embed-Decision-Service-Monitoring-VBD";

        VBDGetMonitoringOperation(DsmService service, MemberInfo member) {
            super(service, member);
        }

        @Override
        protected ClipboardPage getMonitoringPage(PublicAPI tools) {
            // A null member means the query is about this node.
            MemberInfo targetMember = member != null ? member : getDeployment().getThisNode();
            Member clusterMember = getClusterMember(targetMember);
            // The member must appear among the service discovery members of "pega" with a NAME
            // attribute equal to its PRPC id; otherwise the request fails.
            if (clusterMember == null) {
                throw new PRRuntimeException(
                        String.format("Cluster member not found for [%s]", targetMember.toString()));
            }
            ClipboardPage page = tools.createPage(MONITORING_CLASS, "");
            // Non-functional members, and nodes whose statistics list no collection
            // configurations, get the bare monitoring page with no node statistics.
            if (!targetMember.getState().isFunctional()) {
                return page;
            }
            NodeStatistics nodeStatistics = vbdBootstrap.getEngineManager().getEngine().getNodeStatistics();
            if (nodeStatistics.getConfigurations().isEmpty()) {
                return page;
            }
            ClipboardPage nodePage = buildNodeStatisticsPage(tools, nodeStatistics);
            page.putPage("pyNodeStatistics", nodePage);
            return page;
        }

        private Member getClusterMember(final MemberInfo memberInfo) {
            // Linear scan that returns the first member whose NAME attribute matches, or null if
            // none does.
            for (Member member : serviceDiscovery.getMembersByServiceName("pega")) {
                String prpcId = member.getAttribute(ClusterMember.Attribute.NAME);
                if (memberInfo.getPrpcId().equals(prpcId)) {
                    return member;
                }
            }
            return null;
        }


        private ClipboardPage buildNodeStatisticsPage(final PublicAPI tools, NodeStatistics nodeStatistics) {
            ClipboardPage nodePage = tools.createPage("Data-Decision-VBD-NodeStatistics", "");
            nodePage.putString("pyNodeName", nodeStatistics.getName());
            // Sizes are stored as readable strings; used memory is left out when it is zero.
            nodePage.putString("pyMaximumMemory", readableSize(nodeStatistics.getTotalJVMMemory()));
            if (nodeStatistics.getMemoryUsedByCollections() > 0) {
                nodePage.putString("pyUsedMemory", readableSize(nodeStatistics.getMemoryUsedByCollections()));
            }
            nodePage.putString("pyAllocatedMemory", readableSize(nodeStatistics.getAllocatedMemory()));

            nodePage.putString("pyPhysicalAddress", nodeStatistics.getPhysicalAddress());
            // A consumer lag of -1 is written as an empty string instead of a number.
            nodePage.putString("pyConsumerLag",
                    nodeStatistics.getConsumerLag() == -1 ? "" : Long.toString(nodeStatistics.getConsumerLag()));

            final Collection<CollectionConfiguration> configurations = nodeStatistics.getConfigurations();

            // Labels are applied to the shared configuration objects before the loop below, which
            // reads them back through getCollectionLabel. The runnable gets the current thread's
            // PublicAPI, not the tools argument.
            executeInPrpcRequestorContext(new PrpcRunnable<Void>() {
                @Override
                public Void run(final PublicAPI tools) throws Exception {
                    new PRPCConfigImpl().getDataSetProperties((name, label) -> {
                        for (CollectionConfiguration matchingCollection : configurations) {
                            if (matchingCollection.getCollectionName().equals(name)) {
                                matchingCollection.setConfigurationValue("collection.label", label);
                                // Each data set name updates at most the first collection with
                                // that name.
                                break;    // Update one configuration at a time
                            }
                        }
                    });
                    return null;
                }
            });

            for (final CollectionConfiguration configuration : configurations) {
                String collectionName = configuration.getCollectionName();
                ClipboardPage collection = tools.createPage("Data-Decision-VBD-Collection", "");
                collection.putString("pyCollectionName", collectionName);
                collection.putString("pyName", collectionName);
                collection.putString("pyCollectionLabel", configuration.getCollectionLabel());
                long numberOfRecords = nodeStatistics.getNumberOfRecordsFor(collectionName);
                long numberOfLoadedRecords = nodeStatistics.getNumberOfLoadedRecordsFor(collectionName);
                long originalNumberOfRecords = nodeStatistics.getOriginalNumberOfRecordsFor(collectionName);
                long originalNumberOfLoadedRecords = nodeStatistics.getOriginalNumberOfLoadedRecordsFor(collectionName);
                long numberOfAggregatedRecords = nodeStatistics.getNumberOfAggregatedRecordsFor(collectionName);
                long numberOfPreaggregatedRecords = nodeStatistics.getNumberOfPreaggregatedRecordsFor(collectionName);
                int numberOfPartitionsLoading = nodeStatistics.getNumberOfPartitionsLoadingFor(collectionName);
                int numberOfPartitionsAggregating = nodeStatistics.getNumberOfPartitionsAggregatingFor(collectionName);
                long usedMemory = nodeStatistics.getUsedMemoryFor(collectionName);
                // A negative record count marks the collection as not loaded and leaves out its
                // record counts; counts of zero are left out in both cases.
                if (numberOfRecords >= 0) {
                    if (numberOfRecords > 0) {
                        collection.putString("pyNumberOfRecords", Long.toString(numberOfRecords));
                    }
                    if (originalNumberOfRecords > 0) {
                        collection.putString("pyOriginalNumberOfRecords", Long.toString(originalNumberOfRecords));
                    }
                    if (numberOfAggregatedRecords > 0) {
                        collection.putString("pyNumberOfAggregatedRecords", Long.toString(numberOfAggregatedRecords));
                    }
                    if (numberOfPreaggregatedRecords > 0) {
                        collection.putString("pyNumberOfPreaggregatedRecords",
                                Long.toString(numberOfPreaggregatedRecords));
                    }
                    collection.putString("pyLoaded", "true");
                } else {
                    collection.putString("pyLoaded", "false");
                }
                // Loaded-record counts are written whether or not pyLoaded is true, but only when
                // they are positive.
                if (numberOfLoadedRecords > 0) {
                    collection.putString("pyNumberOfLoadedRecords", Long.toString(numberOfLoadedRecords));
                }
                if (originalNumberOfLoadedRecords > 0) {
                    collection.putString("pyOriginalNumberOfLoadedRecords",
                            Long.toString(originalNumberOfLoadedRecords));
                }
                // Partition counts are always written, even when they are zero.
                collection.putString("pyNumberOfPartitionsLoading", Integer.toString(numberOfPartitionsLoading));
                collection.putString("pyNumberOfPartitionsAggregating",
                        Integer.toString(numberOfPartitionsAggregating));
                if (usedMemory > 0) {
                    collection.putString("pyUsedMemory", readableSize(usedMemory));
                }
                nodePage.getProperty("pyCollections").add(collection);
            }
            return nodePage;
        }

        @Override
        protected NodeAwareServiceOperation<Monitoring> newUnreachableInstance(MemberInfo node) {
            return new VBDGetMonitoringOperation(VBDDSMService.this, node);
        }

        /**
         * Zero or negative sizes give "0KB" without a space. For example, 1536 gives
         * log10(1536)/log10(1024) ≈ 1.06, truncated to 1, so the result is 1536/1024 = "1.5 KB".
         */
        private String readableSize(long size) {
            if (size <= 0) {
                return "0KB";
            }
            final String[] units = new String[] { "B", "KB", "MB", "GB", "TB" };
            // The cast truncates the base-1024 logarithm, which selects the largest unit that
            // keeps the scaled value at or above 1.
            int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
            return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
        }


        /**
         * Requires a PRThread bound to the current thread. Any exception from the runnable,
         * checked or not, is rethrown wrapped in PRRuntimeException.
         */
        private <T> T executeInPrpcRequestorContext(PrpcRunnable<T> runnable) {
            PRThread thread = ThreadContainer.get();
            if (thread == null) {
                throw new PRRuntimeException("Unable to get PRThread to set up runnable context");
            }
            try {
                return runnable.run(thread.getPublicAPI());
            } catch (Exception e) {
                throw new PRRuntimeException(e);
            }
        }
    }

    private class VBDPulseOperation extends PulseOperation {
        @Override
        public DataObservable<Void> pulse() {
            return DataObservables.create((tools, subscriber) -> pulse(tools, subscriber));
        }

        private void pulse(PublicAPI tools, DataSubscriber<Void> subscriber) {
            // Holding operationLock keeps the pulse from running while a start, stop or
            // decommission is in progress.
            synchronized (operationLock) {
                if (log.isDebugEnabled()) {
                    log.debug("VBD Topology:\n {}", getVBDTopology().logTopology());
                }
                // The engine pulse and the memory checks run only while this member is functional.
                if (getMemberState().isFunctional()) {
                    VBDEngineManager serverEngineManager = VBDDSMService.this.vbdBootstrap.getEngineManager();
                    serverEngineManager.pulse();

                    // The supplier fetches the statistics again on every get, so each value logged
                    // below comes from a separate call.
                    Supplier<NodeStatistics> nodeStatisticsSupplier = () -> serverEngineManager.getEngine()
                            .getNodeStatistics();
                    logConsumerStats(nodeStatisticsSupplier);
                    checkAllocatedMemory(nodeStatisticsSupplier);
                }
            }
            subscriber.onCompleted(tools);
        }

        private void logConsumerStats(Supplier<NodeStatistics> nodeStatistics) {
            if (log.isDebugEnabled()) {
                try {
                    String logTimeDisplayFormat = "MM/dd/yyyy hh:mm:ss a";
                    log.debug("VBD Consumer [numberOfMessages={}, lag={}, lastReceivedTime={}, lastFlushTime={}]",
                            nodeStatistics.get().getConsumerNumberOfMessages(), nodeStatistics.get().getConsumerLag(),
                            nodeStatistics.get().getConsumerLastReceivedTime() == 0L ? ""
                                    : DateFormatUtils.format(nodeStatistics.get().getConsumerLastReceivedTime(),
                                            logTimeDisplayFormat),
                            nodeStatistics.get().getConsumerLastFlushTime() == 0L ? ""
                                    : DateFormatUtils.format(nodeStatistics.get().getConsumerLastFlushTime(),
                                            logTimeDisplayFormat));
                } catch (Exception e) {
                    // Any failure while gathering the statistics is logged, so the pulse still
                    // completes.
                    log.error("Unable to log consumer stats", e);
                }
            }
        }

        private void checkAllocatedMemory(Supplier<NodeStatistics> nodeStatistics) {
            try {
                int allocatedMemoryThreshold = getVBDSettingsProvider().getAllocatedMemory();
                if (allocatedMemoryThreshold > 0) {
                    // The threshold is counted in units of 1024 × 1000 bytes. For example, a
                    // threshold of 100 gives 102,400,000 bytes, and 51,200,000 bytes used gives
                    // percent = 50 and 50 "MB".
                    long allocatedMemoryThresholdBytes = allocatedMemoryThreshold * 1024000L;
                    long totalUsedMemoryInBytes = nodeStatistics.get().getMemoryUsedByCollections();
                    int percent = (int) ((float) totalUsedMemoryInBytes * 100 / allocatedMemoryThresholdBytes);
                    NumberFormat numFormat = NumberFormat.getInstance(Locale.getDefault());
                    numFormat.setGroupingUsed(false);
                    numFormat.setMaximumFractionDigits(2);
                    // Formatting with at most two fraction digits and then parsing in the same
                    // default locale rounds the megabyte value to two decimals, and the parse
                    // understands the locale's decimal separator.
                    String number_ge = numFormat.format(totalUsedMemoryInBytes / (1024d * 1000));
                    double totalUsedMemoryInMb;
                    try {
                        totalUsedMemoryInMb = DecimalFormat.getNumberInstance(Locale.getDefault()).parse(number_ge)
                                .doubleValue();
                    } catch (ParseException e) {
                        throw new VBDException(e);
                    }
                    // Gets the percentage and the message; alertIfNecessary decides whether an
                    // alert is raised.
                    AlertUtils.alertIfNecessary(AlertUtils.KeyPerformanceIndicator.VBD_ALLOCATED_MEMORY,
                            AlertMessage.allocatedMemoryAlertMessage(totalUsedMemoryInMb, allocatedMemoryThreshold),
                            percent);
                }
            } catch (Exception e) {
                // Every failure, including a bad parse, is logged at info level and never stops
                // the pulse.
                log.info("Unable to check allocated memory", e);
            }
        }

        @Override
        public long getPulseInterval() {
            // The setting is read again on every call; a non-numeric value makes parseLong throw
            // NumberFormatException.
            return Long.parseLong(getVBDSettingsProvider()
                    .getPRConfigOrDynamicSystemSetting("vbd/pulseInterval",
                            Long.toString(DEFAULT_PULSE_INTERVAL)));
        }
    }

    private class VBDGetAdvancedDiagnosticsOperation extends GetAdvancedDiagnosticsOperation {

        public VBDGetAdvancedDiagnosticsOperation(MemberInfo member) {
            super(VBDDSMService.this, member);
        }

        @Override
        public DataObservable<String> getAdvancedDiagnostics() {
            return DataObservables.<String> create((tools, subscriber) -> {
                StringBuilder advancedDiagnostics = new StringBuilder();
                // Only a local request (null member) on a NORMAL member exports the archive. In
                // every other case, one empty string is emitted before completion.
                if (member == null && getMemberState() == MemberInfo.MemberState.NORMAL) {
                    VBDDiagnostics diagnostics = vbdBootstrap.getDiagnostics();
                    if (diagnostics != null) {
                        advancedDiagnostics.append(diagnostics.exportAdvancedDiagnosticsArchive());
                    }
                }
                subscriber.onNext(tools, advancedDiagnostics.toString());
                subscriber.onCompleted(tools);
            });
        }

        @Override
        protected NodeAwareServiceOperation<String> newUnreachableInstance(MemberInfo node) {
            return new VBDGetAdvancedDiagnosticsOperation(node);
        }
    }

    @Override
    public ServiceDeployment getDeployment() {
        // Each call wraps the base deployment in a new VBDDSMServiceDeployment; the stop operation
        // casts to this type.
        return new VBDDSMServiceDeployment(super.getDeployment());
    }

    public VBDTopology getVBDTopology() {
        return vbdTopology;
    }

    public VBDSettingsProvider getVBDSettingsProvider() {
        return vbdSettingsProvider;
    }

    @Deprecated
    public VBDNodeEventManager getVBDNodeEventManager() {
        // Kept only for source compatibility; this and the other deprecated accessors always
        // throw.
        throw new UnsupportedOperationException();
    }

    @Deprecated
    public VBDManagement getVBDManagement() {
        throw new UnsupportedOperationException();
    }

    @Deprecated
    public VBDManagement getVBDManagement(final UUID prpcMemberUuid) {
        throw new UnsupportedOperationException();
    }

    public VBDService getVBDService() {
        // Returns whatever distributed service the bootstrap currently holds.
        return vbdBootstrap.getDistributedService();
    }
}
