/*
 * Narrows a fixed set of index names to those whose status is not RED. Statuses come from the
 * shared IndexStatusesProvider, which fetches them lazily. provideHealthyIndexes computes the set
 * on its first call and returns that same set for the rest of the instance's life, so later status
 * changes are not seen. IndexCategoryChecker uses this set to decide which indexes to search.
 */
package com.lanritec.platform.pegasearch.indexadmin.internal;

import com.google.common.collect.ImmutableSet;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.search.nextgen.IndexStatus;

import java.util.stream.Collectors;

class HealthyIndexesProvider {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final IndexStatusesProvider indexStatuses;
    private final ImmutableSet<String> indexNames;
    private ImmutableSet<String> healthyIndexes;

    HealthyIndexesProvider(IndexStatusesProvider indexStatuses, ImmutableSet<String> indexNames) {
        this.indexStatuses = indexStatuses;
        this.indexNames=indexNames;
    }

    ImmutableSet<String> provideHealthyIndexes() {
        // A null field means the set has not been computed yet; nothing resets it afterwards.
        if (null == healthyIndexes) {
            healthyIndexes = findHealthyIndexes();
        }
        return healthyIndexes;
    }

    private ImmutableSet<String> findHealthyIndexes() {
        // Collecting to a list and then ImmutableSet.copyOf keeps the order of indexNames. For
        // example, {a, b, c} with b RED gives {a, c}.
        return indexNames.stream()
                .filter(index -> !hasRedState(index))
                .collect(
                        Collectors.collectingAndThen(Collectors.toList(), ImmutableSet::copyOf));
    }

    private boolean hasRedState(String indexName) {
        // Only an explicit RED state excludes an index. Names missing from the status map are
        // judged by the default status that IndexStatusesProvider builds for them.
        return IndexStatus.State.RED == indexStatuses.provideIndexStatus(indexName).getState();

    }
}
