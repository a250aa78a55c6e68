package com.lanritec.platform.logicalqueryservice;

import java.util.Optional;

/**
 * QueryService provider interface to provide the configured queryService.
 */
public interface QueryServiceProvider {
    /**
     * Optionally return a configured queryService
     * @return Optional queryService
     */
    Optional<QueryService> getQueryService();
}
