/*
 * Turns a used-space amount into a DiskState; anything it throws becomes an unhealthy result in
 * DiskSpaceHealthCheck.
 */
package com.lanritec.dsm.dnode.metric.healthcheck.disk;

public interface DiskSpaceStrategy {
    DiskState getDiskState(long usedDiskSpace) throws Exception;
}
