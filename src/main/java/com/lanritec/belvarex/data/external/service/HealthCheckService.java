package com.lanritec.belvarex.data.external.service;

import java.util.Set;

/**
 * Reports the health of named search indices.
 */
public interface HealthCheckService {

    /**
     * Checks the health of the given search indices
     *
     * @param indexNamesToCheck names of the indices to check health of
     * @return list of {@link SearchIndexHealth}
     */
    Iterable<SearchIndexHealth> getIndicesStatus(Set<String> indexNamesToCheck);
}
