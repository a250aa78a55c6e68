package com.lanritec.belvarex.management.internal.system.operations.dto;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.Serializable;

/**
 * Result of a cache report job: the report as the node wrote it (a CSV or text file), carried
 * back to the node that asked for it, which hands the bytes on as the operation's result.
 */
public class CacheReportDTO implements Serializable
{
    private static final String VERSION = ModuleVersion.register("$Id:$");

    private static final long serialVersionUID = 1L;

    private byte[] cacheReport;

    public CacheReportDTO()
    {
    }

    public CacheReportDTO(byte[] aCacheReport)
    {
        cacheReport = aCacheReport;
    }

    public byte[] getCacheReport()
    {
        return cacheReport;
    }

    public void setCacheReport(byte[] aCacheReport)
    {
        cacheReport = aCacheReport;
    }
}
