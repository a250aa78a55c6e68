/*
 * Contract for a named service instance: access to and change notification for its stored
 * configuration, its deployment, its member state and error details, plus memory and health
 * reporting. The nested StateSettableDsmService adds state updates, where the shorter overloads
 * fill the omitted details and error fields with null.
 */
package com.lanritec.dsm.dnode.api.prpc.service;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableSet;
import com.lanritec.dsm.dnode.api.Operational;
import com.lanritec.belvarex.management.healthmonitor.HealthCheck;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.util.List;

import org.apache.commons.lang.exception.ExceptionUtils;

public interface DsmService extends Operational {

    /**
     * Page property names; the service and instance names together identify an instance.
     */
    String SERVICE_NAME_PROPERTY = "pxServiceName";

    String INSTANCE_NAME_PROPERTY = "pyInstanceName";

    String NODE_CLASSIFICATION_TYPE_PROPERTY = "pyNodeClassificationType";

    ClipboardPage openConfigurationPage();

    void noteConfigurationChanged();

    void validateConfiguration(ClipboardPage configuration);

    ServiceDeployment getDeployment();

    String getServiceName();

    String getInstanceName();

    Optional<String> getNodeClassificationType();

    Optional<DsmService> getInstance(String instanceName);

    ImmutableSet<String> getDefaultInstances();

    MemberInfo.MemberState getMemberState();

    String getStateDetails();

    /**
     * Defaults to the state details; implementations can report something more specific.
     */
    default String describeCurrentActivity() {
        return getStateDetails();
    }

    String getErrorMessage();

    String getErrorStackTrace();

    MemoryMeterFactory.DsmMemoryMeter getMemoryMeter();

    String resolveReplacementNode();

    List<HealthCheck> getHealthMonitorChecks();

    /**
     * Get cluster-wide configuration of the service
     *
     * @return the cluster configuration, empty by default
     */
    default java.util.Optional<Object> getClusterConfig() {
        return java.util.Optional.empty();
    }

    /**
     * Get node specific configuration of the service
     *
     * @return the node configuration, empty by default
     */
    default java.util.Optional<Object> getNodeConfig() {
        return java.util.Optional.empty();
    }

    public interface StateSettableDsmService extends DsmService {

        default void updateStateTo(final MemberInfo.MemberState newState) {
            updateStateTo(newState, null, null, null);
        }

        default void updateStateTo(final MemberInfo.MemberState newState, final String stateDetails) {
            updateStateTo(newState, stateDetails, null, null);
        }

        /**
         * Takes the error message and full stack trace from the throwable using Commons Lang
         * ExceptionUtils and leaves the state details null.
         */
        default void updateStateTo(final MemberInfo.MemberState newState, final Throwable e) {
            updateStateTo(newState, null, ExceptionUtils.getMessage(e), ExceptionUtils.getFullStackTrace(e));
        }

        /**
         * Each overload ends here with all four values, so every field is overwritten on each
         * call.
         */
        void updateStateTo(MemberInfo.MemberState newState, String stateDetails, String errorMessage, String errorStackTrace);

    }

}
