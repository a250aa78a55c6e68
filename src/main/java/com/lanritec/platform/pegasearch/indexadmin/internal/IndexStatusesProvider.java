/*
 * Holds IndexStatus objects for a fixed set of index names. They are fetched from IndexAdmin in a
 * single call on the first lookup and cached for the instance's life. Any name missing from the
 * fetched map gets a newly built IndexStatus(false).
 */
package com.lanritec.platform.pegasearch.indexadmin.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.search.nextgen.IndexStatus;
import com.lanritec.platform.search.indexmanager.IndexAdmin;

import java.util.Map;
import java.util.Set;

class IndexStatusesProvider {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final IndexAdmin indexAdmin;
    private final Set<String> indexNames;
    private Map<String, IndexStatus> indexStatuses;

    IndexStatusesProvider(IndexAdmin indexAdmin, Set<String> indexNames) {
        this.indexNames = indexNames;
        this.indexAdmin = indexAdmin;
    }

    IndexStatus provideIndexStatus(String indexName) {
        if (null == indexStatuses) {
            indexStatuses = indexAdmin.fetchIndexStatuses(indexNames);
        }
        return indexStatuses.getOrDefault(indexName, new IndexStatus(false));
    }

}
