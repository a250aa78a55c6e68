/*
 * Maps Elasticsearch cluster health values onto the platform's IndexStatus states one to one,
 * through a single static method.
 */
package com.lanritec.platform.search.indexmanager.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.search.nextgen.IndexStatus;

import org.elasticsearch.cluster.health.ClusterHealthStatus;

/**
 * Converts the index status received from the server to
 * {@link com.lanritec.belvarex.priv.search.nextgen.IndexStatus}
 */
final class IndexHealthConverter {

    @SuppressWarnings("squid:S1144")
    private static final String VERSION =
            ModuleVersion.register("$Id:$");

    /**
     * Private so the class is used only through its static method.
     */
    private IndexHealthConverter() {
    }

    static IndexStatus.State toIndexState(ClusterHealthStatus clusterHealthStatus) {
        switch (clusterHealthStatus) {
            case GREEN:
                return IndexStatus.State.GREEN;
            case YELLOW:
                return IndexStatus.State.YELLOW;
            // RED and any value not listed fall through to RED, so unknown health is reported as
            // unhealthy; a null argument makes the switch throw NullPointerException.
            case RED:
            default:
                return IndexStatus.State.RED;
        }
    }
}
