/*
 * Sends one JSON request to the search and reporting service and turns the answer into an
 * SRSResponse. A caller first gets endpoint details for an endpoint type from fetchEndpointDetails
 * and then passes them to sendRequest. sendRequest builds the HTTP request and a client with the
 * endpoint's time limit, and runs the call through the RetryPolicySelector. It then maps failures
 * to SRSConnectorException or SRSConnectorTimeoutException and hands the answer to toResponse. The
 * connector keeps only its injected collaborators, so no state carries over from one request to
 * the next.
 */
package com.lanritec.platform.search.infrastructure.internal.srs;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.integrationcore.client.http.HttpClient;
import com.lanritec.platform.integrationcore.client.http.HttpClientFactory;
import com.lanritec.platform.integrationcore.client.http.HttpRequest;
import com.lanritec.platform.integrationcore.client.http.HttpResponse;
import com.lanritec.platform.search.infrastructure.ConnectorContext;
import com.lanritec.platform.search.infrastructure.internal.ConnectorDefaultContextProvider;
import com.lanritec.platform.search.infrastructure.srs.SRSConnectionSettings;
import com.lanritec.platform.search.infrastructure.srs.SRSConnector;
import com.lanritec.platform.search.infrastructure.srs.SRSConnectorException;
import com.lanritec.platform.search.infrastructure.srs.SRSConnectorTimeoutException;
import com.lanritec.platform.search.infrastructure.srs.SRSEndpointDetails;
import com.lanritec.platform.search.infrastructure.srs.SRSEndpointType;
import com.lanritec.platform.search.infrastructure.srs.SRSResponseException;
import com.lanritec.platform.search.internal.saas.graphql.QueryResponseBuilderImpl;

import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.time.Duration;
import java.util.Map;

import javax.inject.Inject;

/**
 * Sends requests to the search and reporting service: the URL of each endpoint and its time limit
 * come from the connection settings, failed attempts are retried by the retry policy of the
 * endpoint, and a successful answer is read as JSON into the type the caller asks for.
 */
public class SRSConnectorImpl implements SRSConnector {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private static final LogHelper oLog = new LogHelper(SRSConnectorImpl.class);

    /**
     * Every request carries this header, holding the tracking id of the request's context; the
     * debug log and the retry selector get the same id.
     */
    static final String TRACKING_ID_HEADER = "X-Tracking-Id";

    private final SRSConnectionSettings settings;
    private final HttpClientFactory httpClientFactory;
    private final RetryPolicySelector retryPolicySelector;
    private final ConnectorDefaultContextProvider contextProvider;

    @Inject
    public SRSConnectorImpl(SRSConnectionSettings settings, HttpClientFactory httpClientFactory,
        RetryPolicySelector retryPolicySelector, ConnectorDefaultContextProvider contextProvider) {
        this.settings = settings;
        this.httpClientFactory = httpClientFactory;
        this.retryPolicySelector = retryPolicySelector;
        this.contextProvider = contextProvider;
    }

    /**
     * Data is written and queried with POST; the all-data endpoint removes data, so it takes
     * DELETE. No API token is configured for the service, so the token is empty and no
     * Authorization header is sent.
     */
    @Override
    public SRSEndpointDetails fetchEndpointDetails(SRSEndpointType endpointType) {
        // Checked before any endpoint is chosen, so every endpoint type fails the same way when
        // the service URL is missing; the endpoint URLs are then read through their own getters.
        if (!settings.getServiceUrl().isPresent()) {
            throw new SRSConnectorException("The search and reporting service URL is not configured.");
        }
        switch (endpointType) {
            case MODEL:
                return new SRSEndpointDetails(endpointType, settings.getModelEndpointUrl(), "POST", "", settings.getModelEndpointTimeout());
            case INDEX:
                return new SRSEndpointDetails(endpointType, settings.getIndexEndpointUrl(), "POST", "", settings.getIndexEndpointTimeout());
            case ALL_DATA:
                // Removing all data has no time limit of its own here; it uses the index
                // endpoint's timeout.
                return new SRSEndpointDetails(endpointType, settings.getAllDataEndpointUrl(), "DELETE", "", settings.getIndexEndpointTimeout());
            case QUERY:
                return new SRSEndpointDetails(endpointType, settings.getQueryEndpointUrl(), "POST", "", settings.getQueryEndpointTimeout());
            // Reached only by an enum constant that has no case above; a null endpointType throws
            // NullPointerException at the switch instead.
            default:
                throw new IllegalArgumentException("Unknown SRS endpoint type: " + endpointType);
        }
    }

    @Override
    public <T> SRSResponse<T> sendRequest(SRSEndpointDetails endpointDetails, String jsonPayload, Class<T> responseType,
        ConnectorContext context) {
        // With a null context, the tracking id for the header and the logs comes from the
        // provider's default context.
        ConnectorContext requestContext = context != null ? context : contextProvider.getDefaultContext();
        // The request and the client are built once, outside the retry, so every attempt sends the
        // same request object through the same client. A bad URL or a client failure throws before
        // any attempt is made.
        HttpRequest request = createRequest(endpointDetails, jsonPayload, requestContext.getTrackingId());
        HttpClient client = createClient(endpointDetails.getTimeout());
        if (oLog.isDebugEnabled()) {
            oLog.debug("[Search][Track: '%s'] Sending request to %s", requestContext.getTrackingId(), endpointDetails);
        }
        HttpResponse response;
        try {
            // The lambda ignores the attempt number the selector passes, so each attempt sends
            // exactly the same request.
            response = retryPolicySelector.attemptRetry(endpointDetails, requestContext.getTrackingId(),
                retryCount -> client.invokeHttpClient(request));
        } catch (SRSConnectorException e) {
            // Connector exceptions raised by the selector pass through unchanged, so the general
            // handler below never wraps them a second time.
            throw e;
        } catch (RuntimeException e) {
            // Only the direct cause is examined; a SocketTimeoutException nested deeper ends up as
            // the general failure below.
            if (e.getCause() instanceof SocketTimeoutException) {
                throw new SRSConnectorTimeoutException(endpointDetails, "The request to the search and reporting service timed out.", e);
            }
            throw new SRSConnectorException(endpointDetails, "The request to the search and reporting service failed.", e);
        }
        // Any response that came back gets here, whatever its status; an error status is not an
        // exception at this point and is left to toResponse.
        return toResponse(endpointDetails, response, responseType);
    }

    private HttpRequest createRequest(SRSEndpointDetails endpointDetails, String jsonPayload, String trackingId) {
        HttpRequest request;
        try {
            // The HttpRequest constructor checks the URL, so a malformed URL setting surfaces as
            // SRSConnectorException carrying the endpoint details.
            request = new HttpRequest(endpointDetails.getHttpMethod(), endpointDetails.getEndpointUrl());
        } catch (MalformedURLException e) {
            throw new SRSConnectorException(endpointDetails, "The search and reporting service URL is not valid.", e);
        }
        for (Map.Entry<String, String> header : endpointDetails.getHttpHeaders().entrySet()) {
            request.setHeader(header.getKey(), header.getValue());
        }
        // An empty token means no Authorization header at all, rather than a "Bearer " header with
        // nothing after it.
        if (!endpointDetails.getApiToken().isEmpty()) {
            request.setHeader("Authorization", "Bearer " + endpointDetails.getApiToken());
        }
        // The tracking id is added to every request, using the default context's id when the
        // caller gave no context.
        request.setHeader(TRACKING_ID_HEADER, trackingId);
        // A null payload leaves the request with no body and no content type.
        if (jsonPayload != null) {
            request.setBody(jsonPayload, "application/json");
        }
        return request;
    }

    private HttpClient createClient(Duration timeout) {
        HttpClient client;
        try {
            // Any failure to get a client, checked or unchecked, becomes SRSConnectorException;
            // unlike the other failures, it carries no endpoint details.
            client = httpClientFactory.getClient(null);
        } catch (Exception e) {
            throw new SRSConnectorException("Cannot create an HTTP client for the search and reporting service.", e);
        }
        // One limit serves both for connecting and for socket reads. Duration millis are a long,
        // so they are capped before the int cast: a 30-day limit of 2,592,000,000 ms becomes
        // 2,147,483,647, while the 60-second default gives 60000.
        int millis = (int) Math.min(Integer.MAX_VALUE, timeout.toMillis());
        client.setConnectionTimeout(millis);
        client.setSocketTimeout(millis);
        return client;
    }

    /**
     * A 2xx answer with a body is read into the asked type; any other answer keeps only its status
     * and raw body.
     */
    private <T> SRSResponse<T> toResponse(SRSEndpointDetails endpointDetails, HttpResponse response, Class<T> responseType) {
        int status = response.getStatusCode();
        String raw;
        try {
            // A reported size of 0 or less is not read and counts as an empty body; a failure
            // while reading a non-empty body becomes SRSResponseException.
            raw = response.getSize() > 0 ? response.getBodyAsString() : "";
        } catch (Exception e) {
            throw new SRSResponseException(endpointDetails, "Cannot read the answer of the search and reporting service.", e);
        }
        // For example, a 204 with no body, a 200 with no body and a 503 carrying error text all
        // return their status and raw text, with nothing parsed.
        if (status < 200 || status >= 300 || raw.isEmpty()) {
            return new SRSResponse<>(status, raw);
        }
        try {
            // Parsing goes through QueryResponseBuilderImpl for every endpoint type, and the raw
            // text is kept beside the parsed value. A RuntimeException while parsing becomes
            // SRSResponseException rather than a response.
            return new SRSResponse<>(status, new QueryResponseBuilderImpl<T>().buildResponse(raw, responseType), raw);
        } catch (RuntimeException e) {
            throw new SRSResponseException(endpointDetails, "Cannot read the answer of the search and reporting service.", e);
        }
    }
}
