/*
 * Units in which SAASStatisticsClient.getStatistics is asked to report storage usage.
 */
package com.lanritec.platform.search.saas.statistics;

public enum StorageUnit {
    KB,
    MB,
    GB
}
