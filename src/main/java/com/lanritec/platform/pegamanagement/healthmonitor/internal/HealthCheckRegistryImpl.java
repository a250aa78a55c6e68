package com.lanritec.platform.pegamanagement.healthmonitor.internal;

import com.google.common.base.Preconditions;
import com.google.inject.Inject;
import com.lanritec.belvarex.management.healthmonitor.HealthCheck;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.context.NodeClassification;
import com.lanritec.platform.pegamanagement.healthmonitor.HealthCheckRegistry;
import com.lanritec.platform.pegamanagement.healthmonitor.HealthMonitorConfig;
import com.lanritec.platform.pegamanagement.healthmonitor.HealthStatusAggregator;
import com.lanritec.platform.pegamanagement.healthmonitor.internal.exception.HealthCheckRegistrationException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.inject.Named;

import org.apache.commons.lang3.StringUtils;

/**
 *
 * Registry service which would internally maintain a mapping of monitors with node types, used by other modules to
 * register certain health checks.
 *
 */
public class HealthCheckRegistryImpl implements HealthCheckRegistry {

    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final LogHelper oLog = new LogHelper(HealthCheckRegistryImpl.class);
    public static final String INVALID_HEALTH_MONITOR = "Health check is null or name is empty, cannot register Health check";
    public static final String INVALID_NODE_TYPE = "Node types is null or empty or contains 'Universal', cannot register Health check";
    public static final String INVALID_HEALTH_MONITOR_ALIAS = "Invalid Health check registration, there exists a health check with given name %s whose class is %s";
    /**
     * Node type to (check name to check). Both levels are concurrent maps, and a check name is
     * unique within each node type.
     */
    private Map<String, Map<String, HealthCheck>> mOperationsMap = new ConcurrentHashMap<>();
    private HealthStatusAggregator mStatusService;
    private HealthMonitorConfig mMonitorConfig;

    /**
     * constructor of the registry service , which initializes the concurrent hashmap with the default health check
     *
     * @param aStatusService
     * @param aMonitorConfig
     * @param aDefaultCheck
     */
    @Inject
    public HealthCheckRegistryImpl(HealthStatusAggregator aStatusService, HealthMonitorConfig aMonitorConfig,
            @Named("DefaultHealthCheck") HealthCheck aDefaultCheck) {
        mStatusService = aStatusService;
        mMonitorConfig = aMonitorConfig;
        // Seeds the default check under ALL_NODE_TYPES so that every node-type lookup includes it.
        mOperationsMap.computeIfAbsent(ALL_NODE_TYPES, e -> new ConcurrentHashMap<>()).putIfAbsent(aDefaultCheck.getName(),
                aDefaultCheck);
    }

    /**
     * This method will register a given Monitorcheck for all the node types mentioned. Throws if a check with the same
     * name is already registered for one of the node types
     *
     * @param aNodeTypes
     *            the node types to be associated with the Monitorcheck registered
     * @param aMonitor
     *            Monitorcheck to be registered
     */
    @Override
    public void register(List<String> aNodeTypes, HealthCheck aMonitor) {
        validateInputs(aNodeTypes, aMonitor);
        oLog.debug("Registering healthMonitor '%s' of class '%s' for NodeTypes '%s'", aMonitor.getName(), aMonitor
                .getClass().getName(),
                aNodeTypes.toString());
        // Not atomic across node types. If a later node type already has the name, the exception
        // leaves the earlier node types registered.
        aNodeTypes.forEach(nodeType -> {
            // putIfAbsent returns the existing check when the name is already taken. The existing
            // one is kept and registration is rejected.
            HealthCheck monitor = mOperationsMap.computeIfAbsent(nodeType, e -> new ConcurrentHashMap<>())
                    .putIfAbsent(aMonitor.getName(), aMonitor);
            if (monitor != null) {
                throwRegistrationException(aMonitor);
            }
        });
    }

    /**
     * Utility method which throws a health check registration exception after logging the message
     *
     * @param aMonitor
     */
    private void throwRegistrationException(HealthCheck aMonitor) {
        String message = String.format(INVALID_HEALTH_MONITOR_ALIAS, aMonitor.getName(), aMonitor.getClass().getName());
        oLog.error(message);
        throw new HealthCheckRegistrationException(message, new Throwable());
    }

    /**
     * Given a monitor and node types , this API will remove the node type from the list of node types mapped to
     * monitor.After removing the associate , also removes the responses if recorded for the de_registered monitor
     *
     * @param aNodeTypes
     *            node types to be removed from the node type associated by this monitor
     * @param aMonitor
     *            monitorcheck to be de registered
     */
    @Override
    public void deRegister(List<String> aNodeTypes, HealthCheck aMonitor) {
        validateInputs(aNodeTypes, aMonitor);

        oLog.debug("DeRegistering healthMonitor '%s' of class '%s' for NodeTypes '%s'", aMonitor.getName(),
                aMonitor.getClass().getName(), aNodeTypes.toString());

        // Removal is by name only, so any check registered under the same name is removed,
        // whatever its instance.
        mOperationsMap.entrySet().stream().filter(entry -> aNodeTypes.contains(entry.getKey())).forEach(entry -> {
            HealthCheck check = entry.getValue().remove(aMonitor.getName());
        });

        // Empty inner maps are dropped. ALL_NODE_TYPES is dropped too if it is named and becomes
        // empty.
        mOperationsMap.entrySet().removeIf(entry -> aNodeTypes.contains(entry.getKey()) && entry.getValue().isEmpty());
        // The recorded status is cleared even if the check stays registered under other node
        // types.
        removeResponsesIfPresent(aMonitor);
    }

    /**
     * Removes the status recorded for the given monitor if present from the status map
     *
     * @param aMonitor
     */
    private void removeResponsesIfPresent(HealthCheck aMonitor) {
        mStatusService.removeMonitorResponse(aMonitor.getName());
    }

    /**
     * Removes the given monitor check associated with all the node types. Also it removes the status of the given
     * monitor from the health status map
     *
     * @param aMonitor
     *            the specific monitorcheck to be removed
     */
    @Override
    public void deRegister(HealthCheck aMonitor) {
        validateMonitor(aMonitor);
        oLog.debug("DeRegistering healthMonitor '%s' of class '%s' for all NodeTypes ", aMonitor.getName(),
                aMonitor.getClass().getName());

        mOperationsMap.entrySet().stream().map(entry -> entry.getValue().entrySet()).forEach(
                innerEntry -> innerEntry.removeIf(entry -> entry.getKey().equals(aMonitor.getName())));

        // Removes every node type left empty, including ALL_NODE_TYPES.
        mOperationsMap.entrySet().removeIf(entry -> entry.getValue().isEmpty());

        removeResponsesIfPresent(aMonitor);
    }

    /**
     * Gets the list of validated and filtered monitor checks for the given node type
     *
     * @param aNodeType
     *            the node type
     * @return Checks all the monitor checks with the given node type and filter out the monitor checks configured to be
     *         ignored from program parameter
     */
    @Override
    public List<HealthCheck> getHealthMointors(String aNodeType) {
        // Only null is rejected here. An empty or unknown node type yields just the default
        // checks.
        Preconditions.checkArgument((aNodeType != null), INVALID_NODE_TYPE);

        List<HealthCheck> monitorList = getMonitorListByNodeType(aNodeType);
        monitorList = addDefaultHealthChecks(monitorList);

        // filter the monitor checks which are configured for skipping as mentioned in the program parameter
        if (null != monitorList) {
            // The check name is lower-cased before comparison, so the disabled list is expected to
            // hold lower-case names. The config is read again for each check.
            monitorList.removeIf(monitorCheck -> mMonitorConfig.getHealthMonitorChecksToBeDisabled().contains(
                    monitorCheck.getName().toLowerCase()));
        }
        if (oLog.isDebugEnabled()) {
            if (null == monitorList) {
                oLog.debug("Fetched health checks for nodeType %s is null", aNodeType);
            } else {
                /*
                 * following code looks expensive but it is wrapped in a debug condition
                 */
                oLog.debug("Fetched health checks for nodeType %s are %s", aNodeType, monitorList.stream().map(
                        monitor -> monitor.getName()).collect(Collectors.toList()));
            }
        }
        return monitorList;
    }

    /**
     * Fetches the registered list of checks for the given node type
     *
     * @param aNodeType
     * @return
     */
    private List<HealthCheck> getMonitorListByNodeType(String aNodeType) {
        Map<String, HealthCheck> mapByNodetype = mOperationsMap.get(aNodeType);
        // Returns a new mutable list, which the removeIf in getHealthMointors relies on.
        return mapByNodetype == null ? new ArrayList<>() : mapByNodetype.entrySet().stream().map(entry -> entry.getValue())
                .collect(Collectors.toList());
    }

    /**
     * Add the default health checks to the list of fetched monitor checks
     *
     * @param aMonitorList
     * @return
     */
    private List<HealthCheck> addDefaultHealthChecks(List<HealthCheck> aMonitorList) {
        // distinct() compares the two lists themselves, not their checks. Checks present in both
        // lists, or asking for ALL_NODE_TYPES itself, produce duplicates in the result.
        return Stream.of(getMonitorListByNodeType(ALL_NODE_TYPES), aMonitorList).distinct().flatMap(list -> list.stream())
                .collect(Collectors.toList());
    }

    /**
     * Method to validate the node types and monitor check given by the caller.
     *
     * @param aNodeTypes
     * @param aMonitor
     */
    private void validateInputs(List<String> aNodeTypes, HealthCheck aMonitor) {
        // A null or empty list is rejected with IllegalArgumentException.
        Preconditions.checkArgument((null != aNodeTypes) && (!aNodeTypes.isEmpty()), INVALID_NODE_TYPE);
        validateForDefaultType(aNodeTypes);
        validateMonitor(aMonitor);
    }

    /**
     * Given a list of inputs, checks for the NODE_TYPE.UNIVERSAL.getName() value in the list and throws a registration
     * exception if one is found
     *
     * @param aNodeTypes
     */
    private void validateForDefaultType(List<String> aNodeTypes) {
        // The comparison ignores case, so "universal" is rejected as well.
        Optional<String> universalNode = aNodeTypes.stream().filter(
                nodeType -> NodeClassification.NODE_TYPE.UNIVERSAL.getName().equalsIgnoreCase(nodeType)).findAny();

        if (universalNode.isPresent()) {
            throw new HealthCheckRegistrationException("Node type '" + universalNode.get() + "' is not allowed",
                    new Throwable());
        }
    }

    /**
     * Validates the given monitor check is not NULL and has proper name.
     *
     * @param aMonitor
     */
    private void validateMonitor(HealthCheck aMonitor) {
        Preconditions.checkArgument((aMonitor != null) && (!StringUtils.isBlank(aMonitor.getName())), INVALID_HEALTH_MONITOR);
    }

    /**
     * Gets the unique monitor checks for the given node types.When 2 or more node types has the same health checks ,
     * one is displayed as an output
     *
     * @param aNodeTypes
     *            list of node types
     * @return the unique monitor checks associated with the given node types
     */
    @Override
    public Collection<HealthCheck> getUniqueMonintorsForGivenNodeTypes(List<String> aNodeTypes) {

        // Deduplicates by check name, and the first occurrence wins. A null node type in the list
        // throws through getHealthMointors.
        Collection<HealthCheck> mUniqueMonitorCheckList = aNodeTypes.stream().map(nodeType -> getHealthMointors(nodeType))
                .flatMap(list -> list.stream()).collect(Collectors.toMap(mointorCheck -> mointorCheck.getName(), Function
                        .identity(), (value, newValue) -> value, HashMap::new)).values();

        // get all the disabled monitor checks (via program parameter) and clear health status for them
        removeResponseForDisabledMonitorChecks();
        return mUniqueMonitorCheckList;
    }

    /**
     * <ul>
     * <li>fetch all the list of disabled checks from configuration service
     * <li>removes the status of the disabled checks from the aggregator service.
     * </ul>
     */
    private void removeResponseForDisabledMonitorChecks() {
        // Runs on every lookup. Each disabled name's response is removed as given, without the
        // lower-casing applied in the filter.
        mMonitorConfig.getHealthMonitorChecksToBeDisabled().stream().forEach(
                disabledMonitorTestName -> mStatusService.removeMonitorResponse(disabledMonitorTestName));
    }

}
