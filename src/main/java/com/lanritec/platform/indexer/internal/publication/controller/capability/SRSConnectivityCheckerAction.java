/*
 * Checks that the configured SRS endpoint is reachable by sending a statistics query to its model
 * endpoint and mapping the HTTP status to an execution result. A connector exception becomes a
 * failure carrying its message. Status 200 and 404 both count as success, and a 404 is logged at
 * debug level as a tenant that does not exist yet. Any other status becomes a failure that names
 * the code and its standard reason phrase.
 */
package com.lanritec.platform.indexer.internal.publication.controller.capability;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.search.nextgen.CapabilityAction;
import com.lanritec.belvarex.priv.search.nextgen.ExecutionResult;
import com.lanritec.belvarex.priv.search.nextgen.SearchCapability;
import com.lanritec.platform.search.infrastructure.srs.JsonNodeQueryResponse;
import com.lanritec.platform.search.infrastructure.srs.SRSConnector;
import com.lanritec.platform.search.infrastructure.srs.SRSConnectorException;
import com.lanritec.platform.search.infrastructure.srs.SRSEndpointType;

import javax.inject.Inject;

import org.apache.commons.httpclient.HttpStatus;

/**
 * This action is used during application startup to verify the connectivity to the configured SRS endpoint.
 */
public class SRSConnectivityCheckerAction implements CapabilityAction {

    @SuppressWarnings("squid:S1144")
    private static final String VERSION = ModuleVersion.register("$Id:$");
    private final SRSConnector connector;

    /**
     * A GraphQL query wrapped in a JSON body, and only the response status code is read, so the
     * statistics it returns go unused.
     */
    private static final String STATISTIC_QUERY =
            "{\"query\":\"query ($classList: [PegaClassName!], $unit: MemoryUnit)" +
                    "{statistics(classList: $classList) {classes {originalName docCount size(unit: $unit)}}}\"}";

    private static final LogHelper log = new LogHelper(SRSConnectivityCheckerAction.class);

    @Inject
    public SRSConnectivityCheckerAction(SRSConnector connector) {
        this.connector = connector;
    }

    /**
     * @return Capability used for connectivity verification.
     */
    @Override
    public SearchCapability getCapability() {
        return SearchCapability.SRS_STARTUP_CHECK;
    }

    @Override
    public ExecutionResult execute() {
        // Assigned only inside the try, and the catch returns, so the status is used only after a
        // request that did not throw.
        final int responseStatusCode;
        try {
            responseStatusCode = connector.sendRequest(
                    SRSEndpointType.MODEL, STATISTIC_QUERY, JsonNodeQueryResponse.class).getStatusCode();
        } catch (SRSConnectorException e) {
            return ExecutionResult.failure(String.format(
                    "The request to SRS failed due to an connection exception with message: %s.", e.getMessage()));
        }
        return provideExecutionResultFromResponseStatus(responseStatusCode);
    }

    private ExecutionResult provideExecutionResultFromResponseStatus(final int statusCode) {
        if (statusCode == HttpStatus.SC_OK) {
            return ExecutionResult.success();
        } else if (statusCode == HttpStatus.SC_NOT_FOUND) {
            if (log.isDebugEnabled()) {
                log.debug("[Search][SRS_STARTUP_CHECK] Tenant does not exist yet (not critical, unless persists).");
            }
            return ExecutionResult.success();
        } else {
            // For example, status 503 gives "Connectivity check to SRS failed: HTTP 503 Service
            // Unavailable."
            return ExecutionResult.failure(String.format("Connectivity check to SRS failed: HTTP %d %s.",
                    statusCode, HttpStatus.getStatusText(statusCode)));
        }
    }
}
