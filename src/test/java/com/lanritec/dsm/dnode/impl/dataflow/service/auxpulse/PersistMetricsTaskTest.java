/*
 * Checks that when the database update inside persist fails, the failure reaches the caller and
 * the metrics stay in the buffer for a later attempt. The buffer is a table of metrics JSON keyed
 * by run id and node id. The stream side gets a future that never completes, so only the database
 * path decides the outcome.
 */
package com.lanritec.dsm.dnode.impl.dataflow.service.auxpulse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyList;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;
import com.lanritec.dsm.dnode.impl.dataflow.service.TaskParameters;
import com.lanritec.dsm.dnode.impl.dataflow.service.persistence.MetricsPersistence;
import com.lanritec.fnx.stream.api.StreamAPI;
import com.lanritec.fnx.stream.spi.StreamSPI;

import java.util.concurrent.CompletableFuture;

import org.junit.Test;

public class PersistMetricsTaskTest {

    @Test
    public void aFailedDatabaseUpdateKeepsTheBufferedMetrics() {
        MetricsPersistence metricsPersistence = mock(MetricsPersistence.class);
        // Every update fails, whatever arguments it is called with.
        doThrow(new IllegalStateException("connection lost")).when(metricsPersistence).update(any(), anyList());
        TaskParameters taskParameters = mock(TaskParameters.class);
        when(taskParameters.getMetricsPersistence()).thenReturn(metricsPersistence);
        StreamSPI streamSPI = mock(StreamSPI.class);
        // The stream call returns a future that is never completed.
        when(streamSPI.execute(any())).thenReturn(new CompletableFuture<>());
        PersistMetricsTask task = new PersistMetricsTask(taskParameters, new StreamAPI(streamSPI),
                mock(DataFlowMetricsStreamWrapper.class));
        String json = "{\"stageMetrics\":[]}";
        // Rows are run ids, columns are node ids, and each cell holds that node's metrics as JSON.
        Table<String, String, String> buffer = HashBasedTable.create();
        buffer.put("run-1", "node-1", json);

        try {
            // The first argument is null here, and the update failure is expected to come through
            // as the same IllegalStateException.
            task.persist(null, buffer);
            fail("the update failure must reach the caller");
        } catch (IllegalStateException expected) {
        }

        // The entry is still there after the failure, so nothing was removed from the buffer
        // before the update succeeded.
        assertEquals(json, buffer.get("run-1", "node-1"));
    }
}
