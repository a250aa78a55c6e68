/*
 * Turns a used-disk-space reading into a health result: check asks the injected DiskSpaceStrategy
 * for a DiskState, and reports unhealthy when that state lacks enough space, giving the free and
 * required sizes in readable units.
 */
package com.lanritec.dsm.dnode.metric.healthcheck.disk;

import org.apache.commons.io.FileUtils;
import com.lanritec.dsm.dnode.metric.MetricHealthCheck;

public class DiskSpaceHealthCheck extends MetricHealthCheck {

    public static String NAME = "DiskSpaceCheck";

    private final DiskSpaceStrategy diskSpaceStrategy;

    /**
     * Creates disk space health check
     * @param diskSpaceProvider Disk probing provider
     */
    public DiskSpaceHealthCheck(DiskSpaceStrategy diskSpaceProvider) {
        super(NAME);
        this.diskSpaceStrategy = diskSpaceProvider;
    }

    @Override
    public Result check(Object usedDiskSpace) {
        try {
            // The argument must be a Long; a null or any other type fails here on the cast or
            // unboxing, and the catch below reports that as unhealthy.
            DiskState diskState = diskSpaceStrategy.getDiskState((Long) usedDiskSpace);
            if (!diskState.isHasEnoughDiskSpace()) {
                String message = String.format
                        ("Available disk space decreased to  %s, when it must be at least %s. Free up or allocate more disk space to the node.",
                        FileUtils.byteCountToDisplaySize(diskState.getFreeDiskSpace()),
                        FileUtils.byteCountToDisplaySize(diskState.getRequiredDiskSpace()));
                return Result.unhealthy(message);
            }
        } catch (Exception e) {
            return Result.unhealthy("Unable to check disk space", e);
        }
        // Reached only when the strategy call succeeded and reported enough space.
        return Result.healthy();
    }
}
