/*
 * Builds status reports about the node running this code. One report describes a named service
 * instance; the others describe this node's leader or auxiliary role. The elected roles are read
 * from fixed keys in the key-value store. A role report is returned only when the session ID
 * stored under that key equals the current session's ID; otherwise the Optional is empty. Each
 * report carries average pulse-task execution times, filtered by a predicate on the task name. It
 * also carries the node ID, found by matching the session ID against the service registry's
 * definitions.
 */
package com.lanritec.dsm.dnode.impl.dataflow.service.leaderpulse;

import com.google.common.annotations.VisibleForTesting;
import com.lanritec.dsm.dnode.impl.dataflow.model.RunState;
import com.lanritec.dsm.dnode.impl.dataflow.rest.JsonResponseDFService;
import com.lanritec.dsm.dnode.impl.dataflow.rest.JsonResponseElectedNode;
import com.lanritec.dsm.dnode.impl.dataflow.service.DataFlowServicePulseOperation;
import com.lanritec.dsm.dnode.impl.dataflow.service.ServiceInstanceSupplier;
import com.lanritec.dsm.dnode.impl.dataflow.service.ServiceUtils;
import com.lanritec.dsm.dnode.impl.dataflow.service.persistence.RunPersistence;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.serviceregistry.KeyValueStore;
import com.lanritec.platform.serviceregistry.KeyValueStoreException;
import com.lanritec.platform.serviceregistry.RegistryException;
import com.lanritec.platform.serviceregistry.ServiceDefinition;
import com.lanritec.platform.serviceregistry.ServiceRegistry;
import com.lanritec.platform.serviceregistry.model.Value;
import com.lanritec.platform.serviceregistry.session.Session;

import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class DFNodeInfoResolver {

    private static final Logger log = LoggerFactory.getLogger(DFNodeInfoResolver.class);
    /**
     * The set of states that getNumberOfActiveRuns counts as active, across all run types.
     */
    private static final RunState[] ACTIVE_STATES = new RunState[]{
            RunState.PENDING_ASSIGNMENT,
            RunState.PENDING_INITIALIZATION,
            RunState.PENDING_FINALIZATION,
            RunState.PENDING_PICKUP,
            RunState.READY};

    private final KeyValueStore keyValueStore;
    private final ServiceRegistry serviceRegistry;
    private final RunPersistence runPersistence;
    private final DataFlowServicePulseOperation pulseOperation;
    private final ServiceInstanceSupplier instanceSupplier;

    @Inject
    public DFNodeInfoResolver(KeyValueStore keyValueStore,
                              ServiceRegistry serviceRegistry,
                              RunPersistence runPersistence,
                              ServiceInstanceSupplier instanceSupplier,
                              DataFlowServicePulseOperation pulseOperation) {
        this.keyValueStore = keyValueStore;
        this.serviceRegistry = serviceRegistry;
        this.runPersistence = runPersistence;
        this.instanceSupplier = instanceSupplier;
        this.pulseOperation = pulseOperation;
    }

    /**
     * Keeps only tasks whose names the pulse operation classifies under the given pulse type.
     */
    public Map<String, Map<String, Long>> getPulseTaskStatsOfType(final String pulseType) {
        return getTaskExecutionTimes(taskName -> pulseOperation.isTaskOfType(taskName, pulseType));
    }

    public Optional<JsonResponseDFService> getServiceNodeInfo(PublicAPI tools, String serviceInstance) {
        // The session is looked up by the name "DataFlow." plus the instance name. If it is
        // missing, the whole report is empty.
        String sessionId = getSessionId(serviceInstance);

        if (sessionId == null)
            return Optional.empty();

        // Blocks on await to count the instance's local runs. An unknown instance counts as zero
        // rather than making the report empty.
        int numberOfLocalActiveRuns = instanceSupplier.apply(serviceInstance)
            .map(instance -> instance.getMonitoring().getAllLocalRuns()
                .await(tools)
                .size())
            .orElse(0);

        JsonResponseDFService result = JsonResponseDFService
            .newBuilder()
            .withNumberOfLocalActiveRuns(numberOfLocalActiveRuns)
            .withTasks(getTaskExecutionTimes(this::isServiceTask))
            .withSessionId(sessionId)
            .withNodeId(getNodeId(sessionId))
            .build();
        return Optional.of(result);
    }

    public Optional<JsonResponseElectedNode> getAuxNodeInfo(PublicAPI tools) {
        Optional<Value> auxNode = getAuxNode();

        // Empty when there is no auxiliary entry, when the store lookup failed, or when another
        // session holds the role.
        if (!amIElectedNode(auxNode))
            return Optional.empty();

        return Optional.of(buildElectedNodeInfo(tools, auxNode.get(), this::isAuxTask));
    }

    public Optional<JsonResponseElectedNode> getLeaderNodeInfo(PublicAPI tools) {
        Optional<Value> leader = getLeader();

        if (!amIElectedNode(leader))
            return Optional.empty();

        return Optional.of(buildElectedNodeInfo(tools, leader.get(), this::isLeaderTask));
    }

    /**
     * The active-run count covers all runs in ACTIVE_STATES, not just local ones, while tasks are
     * filtered by the role's predicate.
     */
    private JsonResponseElectedNode buildElectedNodeInfo(PublicAPI tools, Value electedNode, Predicate<String> nodeQualifier) {
        return JsonResponseElectedNode.newBuilder()
            .withNumberOfActiveRuns(getNumberOfActiveRuns(tools))
            .withSessionId(getSessionId(electedNode))
            .withNodeId(getNodeId(electedNode))
            .withTasks(getTaskExecutionTimes(nodeQualifier))
            .withElectedNodeSince(electedNodeSince(electedNode))
            .build();
    }

    private String getSessionId(String serviceInstance) {
        Optional<Session> session = serviceRegistry.getSessionByName("DataFlow." + serviceInstance);
        return session.map(Session::getId).orElse(null);
    }

    /**
     * Copies the matching entries into a new map. Duplicate keys cannot occur because the source
     * is itself a map.
     */
    private Map<String, Map<String, Long>> getTaskExecutionTimes(Predicate<String> filter) {
        return pulseOperation.getAverageExecutionTimes()
            .entrySet()
            .stream()
            .filter(entry -> filter.test(entry.getKey()))
            .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    @VisibleForTesting
    protected boolean isLeaderTask(String taskName) {
        return pulseOperation.isLeaderTask(taskName);
    }

    @VisibleForTesting
    protected boolean isAuxTask(String taskName) {
        return pulseOperation.isAuxTask(taskName);
    }

    private boolean isServiceTask(String taskName) {
        return pulseOperation.isTaskOfType(taskName, "ServicePulse");
    }

    /**
     * Store errors are logged and treated as no auxiliary node, so the caller reports nothing
     * instead of failing.
     */
    private Optional<Value> getAuxNode() {
        try {
            return keyValueStore.get("/dataflow/operations/auxiliary");
        } catch (KeyValueStoreException e) {
            log.error("Unable to query key value store", e);
            return Optional.empty();
        }
    }

    /**
     * Store errors are handled as for the auxiliary key: they are logged and become an empty
     * result.
     */
    private Optional<Value> getLeader() {
        try {
            return keyValueStore.get("/dataflow/operations/leader");
        } catch (KeyValueStoreException e) {
            log.error("Unable to query key value store", e);
            return Optional.empty();
        }
    }

    /**
     * Reported as the elected-since time, in milliseconds since the epoch.
     */
    private long electedNodeSince(Value node) {
        return node.getLastUpdateTime().toEpochMilli();
    }

    /**
     * Compares the session ID stored in the value with the current session's ID. An absent value
     * means this node is not elected.
     */
    private boolean amIElectedNode(Optional<Value> node) {
        if (!node.isPresent())
            return false;

        String electedNodeSessionId = node.get().getValue();
        String mySessionId = ServiceUtils.getCurrentPegaSession(serviceRegistry).getId();
        return mySessionId.equals(electedNodeSessionId);
    }

    private String getSessionId(Value leader) {
        return leader.getValue();
    }

    private String getNodeId(Value leader) {
        String sessionId = getSessionId(leader);
        return getNodeId(sessionId);
    }

    /**
     * Returns the node ID of the first registry definition with this session ID. It returns null
     * when no definition matches or when the registry call fails.
     */
    private String getNodeId(String sessionId) {
        try {
            return serviceRegistry.getServices()
                    .stream()
                    .filter(serviceDefinition -> serviceDefinition.getSessionId().equals(sessionId))
                    .map(ServiceDefinition::getNodeId)
                    .findFirst()
                    .orElse(null);
        } catch (RegistryException e) {
            log.error("Cannot get service definitions from service registry", e);
            return null;
        }
    }

    /**
     * Fetches the IDs of matching runs into a list and reports its size.
     */
    private long getNumberOfActiveRuns(PublicAPI tools) {
        return runPersistence.queryRuns()
                .withRunStates(ACTIVE_STATES)
                .getIds()
                .toList(tools)
                .size();
    }
}
