/*
 * Reads a run-metrics record from a StringMap into a Metrics model. The work id and node start the
 * builder, then the metrics text and the update time are added. The update time falls back to zero
 * when it is not a number.
 */
package com.lanritec.dsm.dnode.impl.dataflow.util;

import com.google.common.primitives.Longs;
import com.lanritec.dsm.dnode.impl.dataflow.model.Metrics;
import com.lanritec.belvarex.pub.util.StringMap;

public final class MetricsClipboardPageSerializer {
    public static final String PRPC_CLASS = "Data-Decision-DDF-Run-Metrics";
    public static final String ID_KEY = "pxWorkID";
    public static final String NODE_KEY = "pxNode";
    public static final String STATUS_KEY = "pxStatus";
    public static final String METRICS_KEY = "pxMetrics";
    public static final String UPDATE_TIME_MILLIS_KEY = "pxMetricsUpdateTime";


    private MetricsClipboardPageSerializer() {
    }

    public static Metrics toMetrics(StringMap page) {
        return Metrics.newBuilder(page.getString(ID_KEY), page.getString(NODE_KEY))
                .withMetrics(page.getString(METRICS_KEY))
                .withMetricsUpdateTime(getMetricsUpdateTime(page))
                .build();
    }

    private static long getMetricsUpdateTime(StringMap page) {
        // an unparseable update time falls back to 0
        Long updateTimeMillis = Longs.tryParse(page.getString(UPDATE_TIME_MILLIS_KEY));
        if (updateTimeMillis == null) {
            return 0L;
        } else {
            return updateTimeMillis;
        }
    }
}
