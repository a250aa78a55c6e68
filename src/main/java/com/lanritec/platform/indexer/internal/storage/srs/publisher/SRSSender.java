/*
 * Publishes one indexable group's data model to the search service as a DataModelSender. send asks
 * SRSPublicationGenerator for the request body and posts it to the MODEL endpoint through
 * SRSConnector. It then maps the result to a PublicationOutcome. Parse and connection exceptions
 * become ERR_INVALID_RESPONSE_BODY and ERR_CONNECTION_PROBLEM. A non-200 status or a missing query
 * response becomes ERR_INVALID_SERVER_RESPONSE, and a response without errors is a success.
 * Otherwise the codes drawn from each GraphQL error are merged into one failure. The instance
 * holds only its two injected collaborators, and its response handling matches SRSDelete.
 */
package com.lanritec.platform.indexer.internal.storage.srs.publisher;

import com.google.common.collect.ImmutableSet;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.indexer.engine.model.IndexableGroup;
import com.lanritec.platform.indexer.engine.model.management.DataModelPublisher;
import com.lanritec.platform.indexer.engine.model.management.DataModelSender;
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
 * Publishes the data model to SRS.
 */
public class SRSSender implements DataModelSender {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private static final LogHelper oLog = new LogHelper(SRSSender.class);


    private final SRSConnector connector;
    private final SRSPublicationGenerator generator;

    @Inject
    public SRSSender(final SRSConnector connector, final SRSPublicationGenerator generator) {
        // Both collaborators are checked here, so a missing one fails at construction rather than
        // on the first send.
        this.connector = Objects.requireNonNull(connector);
        this.generator = Objects.requireNonNull(generator);
    }

    @Override
    public DataModelPublisher.PublicationOutcome send(final IndexableGroup dataModel) {
        // The guard avoids calling getKey and formatting when debug logging is off.
        if (oLog.isDebugEnabled()) {
            oLog.debug("[Model publication] Generating the data model publication request for '%s'", dataModel.getKey());
        }
        // Generating the body happens outside the try block, so an exception from the generator is
        // not turned into a failure code and leaves send unhandled.
        final String query = generator.generatePublicationQuery(dataModel);
        final SRSConnector.SRSResponse<JsonNodeQueryResponse> response;
        try {
            // Only SRSResponseException and SRSConnectorException are translated; each gets its
            // own code so callers can tell a bad reply from a failed connection.
            response = connector.sendRequest(SRSEndpointType.MODEL, query, JsonNodeQueryResponse.class);
        } catch (final SRSResponseException ex) {
            oLog.error("[Model publication] Unable to parse the response body from SRS, exception: " + ex.getClass().getSimpleName() + ", message: "
                    + ex.getMessage());
            return DataModelPublisher.PublicationOutcome.failure(ImmutableSet.of("ERR_INVALID_RESPONSE_BODY"));
        } catch (final SRSConnectorException ex) {
            oLog.error("[Model publication] Unable to connect to SRS. The details are provided below in the exception.", ex);
            return DataModelPublisher.PublicationOutcome.failure(ImmutableSet.of("ERR_CONNECTION_PROBLEM"));
        }
        return interpretSRSResponse(response);
    }

    private DataModelPublisher.PublicationOutcome interpretSRSResponse(final SRSConnector.SRSResponse<JsonNodeQueryResponse> searchServiceResponse) {
        // Only status 200 passes; anything else, for example 500, returns a failure without
        // looking at the body.
        if (HttpURLConnection.HTTP_OK != searchServiceResponse.getStatusCode()) {
            oLog.error("[Model publication] Response status code from SRS is invalid, status code: " + searchServiceResponse.getStatusCode() + ".");
            return DataModelPublisher.PublicationOutcome.failure(ImmutableSet.of("ERR_INVALID_SERVER_RESPONSE"));
        }
        // A 200 reply with no parsed query response still fails with ERR_INVALID_SERVER_RESPONSE;
        // success needs a parsed body.
        return searchServiceResponse.getQueryResponse()
                .map(this::interpretQueryResponse)
                .orElse(DataModelPublisher.PublicationOutcome.failure(ImmutableSet.of("ERR_INVALID_SERVER_RESPONSE")));
    }

    private DataModelPublisher.PublicationOutcome interpretQueryResponse(final JsonNodeQueryResponse response) {
        final List<QueryResponseError> errors = response.getErrors();
        // An empty errors list is the only path to success.
        if (errors.isEmpty()) {
            return DataModelPublisher.PublicationOutcome.success();
        }

        // Collecting into a LinkedHashSet keeps the order in which codes first appear and removes
        // duplicates across errors. For example, sub-codes A, B from one error and B, C from the
        // next give A, B, C.
        final Set<String> allIssues = new LinkedHashSet<>(errors.size());

        for (final QueryResponseError error : errors) {
            final Set<String> issues = interpretError(error);
            allIssues.addAll(issues);
        }
        return DataModelPublisher.PublicationOutcome.failure(allIssues);
    }

    private Set<String> interpretError(final QueryResponseError errorOuter) {
        final QueryResponseError.Extension extensions = errorOuter.getExtensions();
        // An error without extensions is reported as an invalid server response, since no
        // sub-codes can be read from it.
        if (null == extensions) {
            oLog.error("[Model publication] Invalid search service response, inside 'errors' array found error without 'extensions' key.");
            return ImmutableSet.of("ERR_INVALID_SERVER_RESPONSE");
        }
        final List<QueryResponseError.ExtensionError> errorsInner = extensions.getErrors();
        // With no inner errors there is no sub-code to return, so a generic
        // ERR_QUERY_EXECUTION_FAILED stands in; the classification and message appear only in the
        // log.
        if (errorsInner.isEmpty()) {
            oLog.error("[Model publication] " + extensions.getClassification() + ": " + errorOuter.getMessage());
            return ImmutableSet.of("ERR_QUERY_EXECUTION_FAILED");
        }

        final Set<String> issues = new LinkedHashSet<>(errorsInner.size());

        // Each inner error adds its sub-code to the outcome, and its user message is written to
        // the error log.
        for (final QueryResponseError.ExtensionError error : errorsInner) {
            issues.add(error.getSubCode());
            oLog.error("[Model publication] Validation error: " + error.getUserMessage());
        }
        return issues;
    }

}
