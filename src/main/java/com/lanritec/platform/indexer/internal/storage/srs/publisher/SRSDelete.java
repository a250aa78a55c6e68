/*
 * Asks the search service to delete its data model and turns the reply into a PublicationOutcome.
 * tryDelete sends a fixed GraphQL deleteDataModel mutation to the MODEL endpoint through the
 * injected SRSConnector. A parse failure maps to ERR_INVALID_RESPONSE_BODY and a connection
 * failure to ERR_CONNECTION_PROBLEM. A non-200 status or an absent query response gives
 * ERR_INVALID_SERVER_RESPONSE, and a response with no errors counts as success. Otherwise the
 * codes from every reported error are merged into one failure. The only state is the connector,
 * and the response handling matches SRSSender step for step.
 */
package com.lanritec.platform.indexer.internal.storage.srs.publisher;

import com.google.common.collect.ImmutableSet;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.indexer.engine.model.management.DataModelPublisher;
import com.lanritec.platform.search.infrastructure.srs.JsonNodeQueryResponse;
import com.lanritec.platform.search.infrastructure.srs.QueryResponseError;
import com.lanritec.platform.search.infrastructure.srs.SRSConnector;
import com.lanritec.platform.search.infrastructure.srs.SRSConnectorException;
import com.lanritec.platform.search.infrastructure.srs.SRSEndpointType;
import com.lanritec.platform.search.infrastructure.srs.SRSResponseException;

import java.net.HttpURLConnection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.inject.Inject;

/**
 * Deletes the data model in SRS.
 */
public class SRSDelete {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private static final LogHelper oLog = new LogHelper(SRSDelete.class);

    /**
     * A complete JSON request body with a query and no variables; the mutation takes no arguments.
     */
    private static final String DELETE_QUERY = "{ \"query\" : \"mutation deleteDataModel { deleteDataModel {status} }\" }";


    private final SRSConnector connector;

    @Inject
    public SRSDelete(final SRSConnector connector) {
        // Failing at construction means a missing connector surfaces when the object is built, not
        // at the first delete.
        this.connector = Objects.requireNonNull(connector);
    }

    public DataModelPublisher.PublicationOutcome tryDelete() {
        return deleteSRSModel();
    }

    private DataModelPublisher.PublicationOutcome deleteSRSModel() {
        oLog.debug("[Model reset] Sending SRS DataModel Delete Request");
        final SRSConnector.SRSResponse<JsonNodeQueryResponse> response;
        try {
            // Only these two exception types are translated into failure codes; any other
            // exception thrown by sendRequest leaves tryDelete unhandled.
            response = connector.sendRequest(SRSEndpointType.MODEL, DELETE_QUERY, JsonNodeQueryResponse.class);
        } catch (final SRSResponseException ex) {
            oLog.error("[Model delete] Unable to parse the response body from SRS, exception: " + ex.getClass().getSimpleName() + ", message: "
                    + ex.getMessage());
            return DataModelPublisher.PublicationOutcome.failure(ImmutableSet.of("ERR_INVALID_RESPONSE_BODY"));
        } catch (final SRSConnectorException ex) {
            oLog.error("[Model delete] Unable to connect to SRS. The details are provided below in the exception.", ex);
            return DataModelPublisher.PublicationOutcome.failure(ImmutableSet.of("ERR_CONNECTION_PROBLEM"));
        }
        return interpretSRSResponse(response);
    }

    private DataModelPublisher.PublicationOutcome interpretSRSResponse(final SRSConnector.SRSResponse<JsonNodeQueryResponse> response) {
        // Exactly 200 is accepted; any other status, such as 201 or 204, fails before the body is
        // examined.
        if (HttpURLConnection.HTTP_OK != response.getStatusCode()) {
            oLog.error("[Model delete] Response status code from SRS is invalid, status code: " + response.getStatusCode() + ".");
            return DataModelPublisher.PublicationOutcome.failure(ImmutableSet.of("ERR_INVALID_SERVER_RESPONSE"));
        }
        // An empty Optional, meaning no query response came back with the 200 reply, is reported
        // as an invalid server response rather than success.
        return response.getQueryResponse()
                .map(this::interpretQueryResponse)
                .orElse(DataModelPublisher.PublicationOutcome.failure(ImmutableSet.of("ERR_INVALID_SERVER_RESPONSE")));
    }

    private DataModelPublisher.PublicationOutcome interpretQueryResponse(final JsonNodeQueryResponse response) {
        final List<QueryResponseError> errors = response.getErrors();
        // Success is decided only by the absence of GraphQL errors.
        if (errors.isEmpty()) {
            return DataModelPublisher.PublicationOutcome.success();
        }

        // LinkedHashSet keeps first-seen order and drops repeats. For example, two errors that
        // both map to ERR_QUERY_EXECUTION_FAILED yield one entry.
        final Set<String> allIssues = new LinkedHashSet<>(errors.size());

        for (final QueryResponseError error : errors) {
            final Set<String> issues = interpretError(error);
            allIssues.addAll(issues);
        }
        return DataModelPublisher.PublicationOutcome.failure(allIssues);
    }

    private Set<String> interpretError(final QueryResponseError errorOuter) {
        final QueryResponseError.Extension extensions = errorOuter.getExtensions();
        // An error entry without an extensions object cannot be classified and is reported as an
        // invalid server response.
        if (null == extensions) {
            oLog.error("[Model delete] Invalid search service response, inside 'errors' array found error without 'extensions' key.");
            return ImmutableSet.of("ERR_INVALID_SERVER_RESPONSE");
        }
        final List<QueryResponseError.ExtensionError> errorsInner = extensions.getErrors();
        // Extensions without inner errors give a general execution failure; the classification and
        // outer message go only to the log.
        if (errorsInner.isEmpty()) {
            oLog.error("[Model delete] " + extensions.getClassification() + ": " + errorOuter.getMessage());
            return ImmutableSet.of("ERR_QUERY_EXECUTION_FAILED");
        }

        final Set<String> issues = new LinkedHashSet<>(errorsInner.size());

        // Each inner error contributes its sub-code to the outcome, and its user message is
        // logged.
        for (final QueryResponseError.ExtensionError error : errorsInner) {
            issues.add(error.getSubCode());
            oLog.error("[Model delete] Validation error: " + error.getUserMessage());
        }
        return issues;
    }

}
