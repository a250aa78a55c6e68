/*
 * Supplies per-partition resume positions for a resumable data set read, keyed by the partition's
 * string form. `initializeWith` can seed positions in bulk from known partition states. Any
 * partition still missing is loaded on first request from `PartitionPersistence` inside a PRPC
 * context, then cached. A blank stored position, whether seeded or loaded, turns into the
 * feature's starting position, so each partition without saved progress reads from the start.
 */
package com.lanritec.dsm.dnode.impl.dataflow.resilience;

import com.google.common.base.Optional;
import com.lanritec.dsm.dnode.api.dataset.operation.features.PartitioningFeature;
import com.lanritec.dsm.dnode.api.dataset.operation.features.ResumableFeature;
import com.lanritec.dsm.dnode.impl.dataflow.service.persistence.PartitionPersistence;
import com.lanritec.dsm.dnode.impl.prpc.service.ServiceHelper;
import com.lanritec.dsm.dnode.util.PrpcRunnable;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.lang.StringUtils;

class PersistenceResumePosition<T> extends ResumableFeature.ResumePosition {

    private final String runId;
    private final PartitionPersistence persistence;
    private final ResumableFeature<T> resumableFeature;
    /**
     * Keyed by `partition.asString()`; a `ConcurrentHashMap` lets several partition readers share
     * the cache.
     */
    private final ConcurrentMap<String, ResumableFeature.Position> positions;

    public PersistenceResumePosition(String runId, PartitionPersistence persistence, ResumableFeature<T> resumableFeature) {
        this.runId = runId;
        this.persistence = persistence;
        this.resumableFeature = resumableFeature;
        this.positions = new ConcurrentHashMap<>();
    }

    /**
     * Seeded entries overwrite any cached position with the same key, and a blank stored position
     * becomes the starting position.
     */
    public void initializeWith(Map<String, PartitionState> partitionStates) {
        for (Map.Entry<String, PartitionState> entry : partitionStates.entrySet()) {
            ResumableFeature.Position position = getPositionFromString(entry.getValue().getPosition());
            positions.put(entry.getKey(), position);
        }
    }

    /**
     * For example, a null or "" string yields `startingPosition()`, while a non-blank string is
     * parsed by the feature.
     */
    private ResumableFeature.Position getPositionFromString(String positionString) {
        ResumableFeature.Position position;
        if (StringUtils.isNotBlank(positionString)) {
            position = resumableFeature.position(positionString);
        } else {
            position = resumableFeature.startingPosition();
        }
        return position;
    }

    @Override
    public Optional<ResumableFeature.Position> getPosition(PartitioningFeature.Partition partition) {
        String partitionKey = partition.asString();
        ResumableFeature.Position position = positions.get(partitionKey);
        if (position == null) {
            position = loadPosition(partitionKey);
            // Null is never put, since `ConcurrentHashMap` rejects null values; a miss that loads
            // null is retried on the next call.
            if (position != null) {
                positions.put(partitionKey, position);
            }
        }
        return Optional.fromNullable(position);
    }

    @Override
    public ResumableFeature.Position getStartingPosition() {
        return resumableFeature.startingPosition();
    }

    private ResumableFeature.Position loadPosition(String partition) {
        return ServiceHelper.executeInPrpcContext(new PrpcRunnable<ResumableFeature.Position>() {
            @Override
            public ResumableFeature.Position run(PublicAPI tools) {
                // The persisted last ids serve as the position string, so an empty value resumes
                // from the starting position.
                String lastIds = persistence.get(tools, runId, partition).getLastIds();
                ResumableFeature.Position position = getPositionFromString(lastIds);
                return position;
            }
        });
    }
}
