/*
 * Loads the partitions stored for a run and returns each partition's last IDs, keyed by its
 * values.
 */
package com.lanritec.dsm.dnode.impl.aggregation.service;

import com.lanritec.dsm.dnode.api.aggregation.service.internal.RunPositionRetriever;
import com.lanritec.dsm.dnode.impl.dataflow.model.Partition;
import com.lanritec.dsm.dnode.impl.dataflow.service.persistence.db.PartitionDbPersistence;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DbRunPositionRetriever implements RunPositionRetriever {

    @Override
    public Map<String, String> getRunPositions(final PublicAPI tools, final String runId) {
        // The persistence object is built with null as its second argument and used for this one
        // query; await(tools) resolves the list before the map is built.
        List<Partition> partitions = new PartitionDbPersistence(tools, null).getForRun(tools, runId).await(tools);

        Map<String, String> result = new HashMap<>();
        for (Partition partition : partitions) {
            // A later partition with the same key replaces an earlier one, no partitions give an
            // empty map, and the HashMap keeps no order.
            result.put(partition.getValuesOrBlank(), partition.getLastIds());
        }

        return result;
    }

}
