package com.lanritec.platform.search.infrastructure.srs;

import java.time.Duration;
import java.util.Optional;

/**
 * Stores information about endpoint URLs to the Smart Recommendation Service.
 */
public interface SRSConnectionSettings {

    /**
     * Get the SRS service URL.
     *
     * @return the URL or {@code Optional.empty()} if there's no URL configured
     */
    public Optional<String> getServiceUrl();

    /**
     * Get the customer deployment Id of SRS service.
     *
     * @return the customer deployment Id or an empty {@code String}.
     */
    public String getCustomerDeploymentId();

    /**
     * Get the model endpoint URL for SRS service.
     *
     * @return the URL.
     */
    String getModelEndpointUrl();

    /**
     * Get the index endpoint URL for SRS service.
     *
     * @return the URL.
     */
    String getIndexEndpointUrl();

    /**
     * Get the all-data endpoint URL for SRS service.
     *
     * @return the URL.
     */
    String getAllDataEndpointUrl();

    /**
     * Get the query endpoint URL for SRS service.
     *
     * @return the URL.
     */
    String getQueryEndpointUrl();

    /** @return The HTTP request timeout when the model endpoint URL is used. */
    Duration getModelEndpointTimeout();

    /** @return The HTTP request timeout when the index endpoint URL is used. */
    Duration getIndexEndpointTimeout();

    /** @return The HTTP request timeout when the query endpoint URL is used. */
    Duration getQueryEndpointTimeout();

    /** @return Max number of attempts to send a request to an SRS endpoint. */
    int getMaxRetryAttempts();

    /** @return Exponential backoff time slot to calculate increasing intervals between retry attempts. */
    Duration getExponentialBackoffTimeSlot();
}
