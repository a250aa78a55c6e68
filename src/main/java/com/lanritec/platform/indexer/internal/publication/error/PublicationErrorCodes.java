/*
 * Maps issue codes to the messages users see, in one immutable table that is built once when the
 * class loads, is read by code and never changes afterwards.
 */
package com.lanritec.platform.indexer.internal.publication.error;

import com.google.common.collect.ImmutableMap;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Map;

/**
 * The messages shown for the issue codes that a data model publication reports: those of the flow
 * output and those of the storage's publisher (SRS sender and delete). Codes not listed here (such
 * as the validation sub codes of the search service) are shown as a generic internal error.
 */
public final class PublicationErrorCodes {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * Each code may appear only once: Guava's builder throws on a duplicate key when build runs,
     * so a repeated entry makes class loading fail. Keys are matched exactly, including case, so
     * "ERR_CONNECTION_PROBLEM" and its lower-case form are different codes.
     */
    public static final Map<String, String> ERRORS = ImmutableMap.<String, String>builder()
            .put("NO_CHANGES", "The data model has no changes to publish.")
            .put("MISSING_PUBLISHER", "No data model publisher is configured for the storage.")
            .put("ERR_CONNECTION_PROBLEM", "Unable to connect to the search and reporting service. Check the service connection and try again.")
            .put("ERR_INVALID_RESPONSE_BODY", "The search and reporting service sent a response that could not be read.")
            .put("ERR_INVALID_SERVER_RESPONSE", "The search and reporting service sent an invalid response.")
            .put("ERR_QUERY_EXECUTION_FAILED", "The search and reporting service failed to process the data model.")
            .build();

    /**
     * Private, so the class serves only as a holder of the table.
     */
    private PublicationErrorCodes() {
    }
}
