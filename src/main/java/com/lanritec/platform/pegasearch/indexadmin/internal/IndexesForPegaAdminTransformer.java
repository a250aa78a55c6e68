/*
 * Turns a set of index names into the set reported for admin. "help" and indexes whose names start
 * with "temp" are dropped, and each OOTB index is replaced by the three names rule, data and work.
 * The input is copied on construction, and the builder removes duplicates while keeping the order
 * in which names are first seen.
 */
package com.lanritec.platform.pegasearch.indexadmin.internal;

import com.google.common.collect.ImmutableSet;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.pegasearch.indexer.internal.IndexUtils;

import java.util.Set;

final class IndexesForPegaAdminTransformer {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final ImmutableSet<String> indices;

    private IndexesForPegaAdminTransformer(Set<String> indices) {
        this.indices = ImmutableSet.copyOf(indices);
    }

    static ImmutableSet<String> transformForPegaAdmin(Set<String> indices) {
        return new IndexesForPegaAdminTransformer(indices).transform();
    }

    private ImmutableSet<String> transform() {
        ImmutableSet.Builder<String> indexNamesBuilder = ImmutableSet.builder();
        indices
                .forEach(indexName -> {
                    // "help" matches ignoring case, but the "temp" prefix check is case-sensitive,
                    // so a name like "TempIdx" is kept.
                    if ("help".equalsIgnoreCase(indexName) || indexName.startsWith("temp")) {
                        // help and temporary indexes are skipped
                    } else if (IndexUtils.isOOTBIndex(indexName)) {
                        // Several OOTB indexes still produce rule, data and work only once,
                        // because the builder drops repeats.
                        indexNamesBuilder.add("rule", "data", "work");
                    } else {
                        indexNamesBuilder.add(indexName);
                    }
                });
        return indexNamesBuilder.build();
    }

}
