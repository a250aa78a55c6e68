/*
 * Represents a configured DSM service whose initialization failed, so its configuration and error
 * stay visible. It keeps the configuration page and the failure's message and full stack trace. It
 * builds one server-mode MemberInfo for the local node carrying that error, wrapped in an
 * UninitializedDeployment. Service and instance names are read live from the page, the state is
 * always UNKNOWN, and it exposes no operations, default instances or health checks.
 */
package com.lanritec.dsm.dnode.api.prpc.service;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableSet;
import com.lanritec.dsm.dnode.api.dataset.operation.Operation;
import com.lanritec.dsm.dnode.impl.prpc.service.ServiceHelper;
import com.lanritec.belvarex.management.healthmonitor.HealthCheck;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.platform.servicediscovery.internal.Member;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.exception.ExceptionUtils;

/***
 * Instantiated in place of a DSM Service when the configuration exists but service initialization failed,
 * this ensures that a service definition exists to show user.
 *
 */
public class UninitializedService implements DsmService {

    private final ClipboardPage configurationPage;
    private final String errorMessage;
    private final String errorStackTrace;
    private final ServiceDeployment deployment;

    public UninitializedService(ClipboardPage configurationPage, Throwable throwable) {
        this.configurationPage = configurationPage;
        // The error fields are set before the member is built because the builder reads them back
        // through getErrorMessage and getErrorStackTrace.
        errorMessage = ExceptionUtils.getMessage(throwable);
        errorStackTrace = ExceptionUtils.getFullStackTrace(throwable);

        MemberInfo thisNode =
                MemberInfo.newBuilder()
                        .withDetails(getStateDetails())
                        .withErrorMessage(getErrorMessage())
                        .withErrorStackTrace(getErrorStackTrace())
                        .withPrpcId(ServiceHelper.getPrpcNodeId())
                        .withAddress(((Member) ServiceHelper.getServiceDiscovery().getLocalMemberByServiceName("pega")).getIpAddress())
                        .withServerMode(true)
                        .build();

        deployment = new UninitializedDeployment(thisNode);
    }

    @Override
    public Optional<DsmService> getInstance(String instanceName) {
        // Answers only for the instance named on its own page, returning itself; any other name
        // gives absent.
        return getInstanceName().equals(instanceName) ? Optional.of((DsmService) this) : Optional.<DsmService>absent();
    }

    @Override
    public ImmutableSet<String> getDefaultInstances() {
        return ImmutableSet.of();
    }

    @Override
    public String getServiceName() {
        return configurationPage.getString("pxServiceName");
    }


    @Override
    public Optional<String> getNodeClassificationType() {
        return Optional.fromNullable(configurationPage.getString("pyNodeClassificationType"));
    }

    @Override
    public MemberInfo.MemberState getMemberState() {
        // Being UNKNOWN and not CLIENT_UNINITIALIZED, it is returned as is by ServiceManager's
        // client-mode start and never started.
        return MemberInfo.MemberState.UNKNOWN;
    }

    @Override
    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public String getErrorStackTrace() {
        return errorStackTrace;
    }

    @Override
    public Operation<?>[] getSupportedOperations() {
        return new Operation[0];
    }

    @Override
    public <T extends Operation<?>> T getOperationByName(String operationName) {
        return null;
    }

    @Override
    public boolean isSupported(String operationName) {
        return false;
    }

    @Override
    public ClipboardPage openConfigurationPage() {
        // Returns the stored page itself, so a caller's edits to it also change what
        // getServiceName, getInstanceName and getNodeClassificationType return.
        return configurationPage;
    }

    @Override
    public void noteConfigurationChanged() {
        // N/A
    }

    @Override
    public void validateConfiguration(ClipboardPage configuration) {
        // N/A
    }

    @Override
    public ServiceDeployment getDeployment() {
        return deployment;
    }

    @Override
    public String getStateDetails() {
        return "Service initialization failed";
    }

    @Override
    public String getInstanceName() {
        return configurationPage.getString("pyInstanceName");
    }

    @Override
    public MemoryMeterFactory.DsmMemoryMeter getMemoryMeter() {
        // A new default meter is made on each call.
        return MemoryMeterFactory.getNewDefault();
    }

    @Override
    public String resolveReplacementNode() {
        return null;
    }

    @Override
    public List<HealthCheck> getHealthMonitorChecks() {
        return Collections.emptyList();
    }

}
