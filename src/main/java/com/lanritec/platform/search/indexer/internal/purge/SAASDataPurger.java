/*
 * Deletes stored data for a list of names by sending a JSON request to a storage service, then
 * turns the HTTP outcome into a PurgeResponse. purge turns the names into a DeleteAllDataRequest,
 * sends it to the ALL_DATA endpoint through the connector, and maps the status code: 200 gives a
 * response without errors, and any other code gives an error text holding the status and the raw
 * body. A failure to write the JSON is returned as an error rather than thrown, so callers check
 * hasErrors.
 */
package com.lanritec.platform.search.indexer.internal.purge;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.google.inject.Inject;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.search.indexer.purge.DataPurger;
import com.lanritec.platform.search.indexer.purge.PurgeResponse;
import com.lanritec.platform.search.infrastructure.srs.SRSConnector;
import com.lanritec.platform.search.infrastructure.srs.SRSEndpointType;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.Objects;

import javax.ws.rs.core.Response;

public final class SAASDataPurger implements DataPurger {

    @SuppressWarnings("squid:S1144")
    private static final String VERSION =
            ModuleVersion.register("$Id:$");

    private final SRSConnector connector;
    private final ObjectMapper objectMapper;

    @Inject
    public SAASDataPurger(SRSConnector connector) {
        // The injected constructor uses a default ObjectMapper, while the package-private one lets
        // tests supply their own.
        this(connector, new ObjectMapper());
    }

    @VisibleForTesting
    SAASDataPurger(SRSConnector connector, ObjectMapper objectMapper) {
        this.connector = connector;
        this.objectMapper = objectMapper;
    }

    @Override
    public PurgeResponse purge(List<String> names) {
        try {
            var payload = createRequestPayload(names);
            var response = sendData(payload);
            return convert(response);
        } catch (JsonProcessingException e) {
            return new PurgeResponse.PurgeResponseBuilder()
                    .withErrors("Failed to create request payload. " + e.getMessage())
                    .build();
        }
    }

    private String createRequestPayload(List<String> names) throws JsonProcessingException {
        return objectMapper.writeValueAsString(new DeleteAllDataRequest(names));
    }

    private SRSConnector.SRSResponse<Object> sendData(String payload) {
        return connector.sendRequest(SRSEndpointType.ALL_DATA, payload, Object.class);
    }

    private PurgeResponse convert(SRSConnector.SRSResponse<Object> response) {
        var responseStatusCode = response.getStatusCode();

        // Only exactly 200 counts as success, so a 204 or 201 is still reported as a failed purge.
        if (HttpURLConnection.HTTP_OK != responseStatusCode) {
            return new PurgeResponse.PurgeResponseBuilder()
                    .withErrors(buildErrorMessage(response.getRawResponse(), responseStatusCode))
                    .build();
        }

        return new PurgeResponse.PurgeResponseBuilder().build();
    }

    private static String buildErrorMessage(String rawResponse, int responseStatusCode) {
        // For status 404 this yields "...HTTP status code: 404 Not Found, response body: ..."; for
        // a code JAX-RS does not know, fromStatusCode returns null and Objects.toString turns that
        // into an empty reason.
        return "Unable to purge data in the storage, HTTP status code: " + responseStatusCode + " "
                + Objects.toString(Response.Status.fromStatusCode(responseStatusCode), "") + ", " + "response body: " + rawResponse;
    }
}
