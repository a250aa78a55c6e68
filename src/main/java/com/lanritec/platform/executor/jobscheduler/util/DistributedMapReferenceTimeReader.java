/*
 * Supplies the cluster-wide reference time from a named distributed map, stored under one key.
 * readReferenceTime fetches or creates the map, locks the key, and stores the local current time
 * if the key is empty. It then returns a copy of the stored value. If the map cannot be obtained,
 * it logs the failure and returns empty.
 */
package com.lanritec.platform.executor.jobscheduler.util;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datagrid.map.DistributedMap;
import com.lanritec.platform.datagrid.map.DistributedMapController;

import java.util.Calendar;
import java.util.Objects;
import java.util.Optional;

import javax.inject.Inject;

/**
 * Reads the reference time of the cluster from a distributed map, so that every node counts the
 * recurrence periods from the same instant: the first node that asks stores its own current time
 * as the cluster's start, the others read that entry.
 */
public class DistributedMapReferenceTimeReader implements ReferenceTimeReader {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    static final String REFERENCE_TIME_MAP_NAME = "JobSchedulerReferenceTime";

    static final String CLUSTER_START_TIME_KEY = "ClusterStartTime";

    private static final LogHelper oLog = new LogHelper(DistributedMapReferenceTimeReader.class);

    private final DistributedMapController distributedMapController;

    @Inject
    public DistributedMapReferenceTimeReader(final DistributedMapController distributedMapController) {
        this.distributedMapController = Objects.requireNonNull(distributedMapController);
    }

    @Override
    @SuppressWarnings("unchecked")
    public Optional<Calendar> readReferenceTime() {
        final DistributedMap<String, Calendar> map;
        try {
            map = distributedMapController.getOrCreateDistributedMap(REFERENCE_TIME_MAP_NAME, Calendar.class, -1);
        } catch (RuntimeException e) {
            oLog.warn("Cannot read the reference time from the distributed map " + REFERENCE_TIME_MAP_NAME, e);
            return Optional.empty();
        }
        // The lock makes the first store and the reads of the other nodes see one value.
        map.lock(CLUSTER_START_TIME_KEY);
        try {
            Calendar referenceTime = map.get(CLUSTER_START_TIME_KEY);
            if (referenceTime == null) {
                // Only the first node to find the key empty writes it, using its own clock and
                // default time zone.
                referenceTime = Calendar.getInstance();
                map.set(CLUSTER_START_TIME_KEY, referenceTime);
            }
            // A clone is returned so the caller can change its Calendar without touching the value
            // read from the map.
            return Optional.of((Calendar) referenceTime.clone());
        } finally {
            map.unlock(CLUSTER_START_TIME_KEY);
        }
    }
}
