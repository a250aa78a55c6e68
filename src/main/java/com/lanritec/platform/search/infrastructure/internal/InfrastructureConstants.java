/*
 * Holds the HTTP statuses after which the search service connectors resend a request. The set is
 * built with Guava's ImmutableSet, so it cannot be changed at runtime.
 */
package com.lanritec.platform.search.infrastructure.internal;

import com.google.common.collect.ImmutableSet;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Set;

/**
 * Settings the search service connectors share.
 */
public final class InfrastructureConstants {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * HTTP statuses after which a request to the search service is sent again: request timeout,
     * too many requests, bad gateway, service unavailable and gateway timeout.
     */
    public static final Set<Integer> RETRYABLE_HTTP_STATUS_CODES = ImmutableSet.of(408, 429, 502, 503, 504);

    /**
     * Private so the class is never instantiated.
     */
    private InfrastructureConstants() {
    }
}
