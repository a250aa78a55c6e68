/*
 * Static helpers that answer liveness and membership questions for data flow service instances.
 * Registry lookups use entries registered under the fixed "pega" name, and the collection queries
 * walk each instance's deployment: either this node's server mode or the functional server nodes,
 * whose session ids serve as the liveness key. Several methods read instances from a
 * ServiceInstanceSupplier, so results reflect whatever it returns at call time.
 */
package com.lanritec.dsm.dnode.impl.dataflow.service;

import com.lanritec.dsm.dnode.api.dataflow.service.DataFlowServiceInstance;
import com.lanritec.dsm.dnode.api.prpc.service.MemberInfo;
import com.lanritec.platform.serviceregistry.RegistryException;
import com.lanritec.platform.serviceregistry.ServiceDefinition;
import com.lanritec.platform.serviceregistry.ServiceRegistry;
import com.lanritec.platform.serviceregistry.session.Session;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

public class ServiceUtils {

    private static final String PEGA_NODE_TYPE = "pega";

    /**
     * True when any registry definition under the "pega" name has a session id equal to sessionId,
     * so an empty registry result gives false; a RegistryException from the lookup propagates to
     * the caller.
     */
    public static boolean isServiceInstanceAlive(ServiceRegistry serviceRegistry, String sessionId) throws RegistryException {
        List<ServiceDefinition> definitions = serviceRegistry.getServicesByName( PEGA_NODE_TYPE );
        return definitions.stream().anyMatch(d -> d.getSessionId().equals(sessionId));
    }

    /**
     * Throws IllegalStateException instead of returning null when no "pega" session is registered,
     * so callers can use the result without a check.
     */
    public static Session getCurrentPegaSession(ServiceRegistry serviceRegistry) {
        Optional<Session> sessionOptional = serviceRegistry.getSessionByName( PEGA_NODE_TYPE );
        if( sessionOptional.isPresent() ) {
            return sessionOptional.get();
        } else {
            throw new IllegalStateException( "Session of '" + PEGA_NODE_TYPE + "' node is not available") ;
        }
    }

    /**
     * True only if this node runs in server mode for at least one instance; an empty collection
     * gives false.
     */
    public static boolean hasDataFlowServiceInstances(Collection<DataFlowServiceInstance> services) {
        return services.stream().anyMatch(service -> service.getDeployment().getThisNode().isServerMode());
    }

    /**
     * Instances are matched on their configured name, so the result is false both when no instance
     * has that name and when every match has an empty functional server node list.
     */
    public static boolean hasAliveServerNodes(Collection<DataFlowServiceInstance> services, String serviceInstanceName) {
        return services.stream()
                .filter(service -> service.getConfiguration().getDataFlowServiceInstanceName().equals(serviceInstanceName))
                .anyMatch(service -> !service.getDeployment().getFunctionalServerNodes().isEmpty());
    }

    /**
     * Returns the names of instances for which this node is in server mode, in supplier order; a
     * list is used, so repeated names are kept.
     */
    public static List<String> getLocalServiceInstances(ServiceInstanceSupplier instanceSupplier) {
        return instanceSupplier.getAll().stream()
                .filter(service -> service.getDeployment().getThisNode().isServerMode())
                .map(service -> service.getConfiguration().getDataFlowServiceInstanceName())
                .collect(Collectors.toList());
    }

    /**
     * Keeps an instance when at least one given session id is among its functional server node
     * sessions; an empty sessions set yields an empty result. The alive set is rebuilt for every
     * session checked.
     */
    public static Set<DataFlowServiceInstance> getDataFlowServiceInstancesWithSessions(ServiceInstanceSupplier instanceSupplier, Set<String> sessions) {
        return instanceSupplier.getAll().stream()
                .filter(instance -> sessions.stream().anyMatch(session -> getAliveSessionsOfService(instance).contains(session)))
                .collect(Collectors.toSet());
    }

    /**
     * Empty when the deployment has no functional server nodes; duplicates collapse in the set.
     */
    public static Set<String> getAliveSessionsOfService(DataFlowServiceInstance instance) {
        return instance.getDeployment().getFunctionalServerNodes().stream()
                .map(MemberInfo::getSessionId)
                .collect(Collectors.toSet());
    }

    /**
     * Union over all instances, so a session that serves two instances appears once.
     */
    public static Set<String> getAllAliveSessions(ServiceInstanceSupplier instanceSupplier) {
        return instanceSupplier.getAll().stream()
                .flatMap(service -> service.getDeployment().getFunctionalServerNodes().stream())
                .map(MemberInfo::getSessionId)
                .collect(Collectors.toSet());
    }
    /**
     * Only static members, so instances are not allowed.
     */
    private ServiceUtils() {
    }

}
