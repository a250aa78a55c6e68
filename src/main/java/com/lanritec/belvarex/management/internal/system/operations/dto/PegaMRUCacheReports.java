/*
 * Gathers MRU cache statistics reports, appended through addReports, and serializes itself as a
 * whole under the mostRecentlyUsedCachesStatistics property. Unlike the other report DTOs it keeps
 * no total count, and its generateResult returns the JSON of this container rather than of a
 * single report.
 */
package com.lanritec.belvarex.management.internal.system.operations.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.lanritec.belvarex.management.internal.system.operations.AbstractManagementAPI;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.management.PegaMRUCacheReportDTO;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The statistics of the most recently used caches of a node, one report a cache.
 */
public class PegaMRUCacheReports extends AbstractOperationBean implements Serializable
{
    private static final long serialVersionUID = 1L;
    private static final String VERSION = ModuleVersion.register("$Id$");

    private List<PegaMRUCacheReportDTO> mReports = new ArrayList<>();

    @JsonProperty("mostRecentlyUsedCachesStatistics")
    public List<PegaMRUCacheReportDTO> getReports()
    {
        return mReports;
    }

    public void addReports(List<PegaMRUCacheReportDTO> aReports)
    {
        mReports.addAll(aReports);
    }

    /**
     * The reports as JSON; each report must be of the given report class.
     */
    @Override
    public <T extends Serializable> String generateResult(Class<T> aClassName)
    {
        for (PegaMRUCacheReportDTO report : mReports)
        {
            // The cast result is discarded, so the loop only checks each report against the class;
            // the first mismatch throws ClassCastException and no JSON is produced. With no
            // reports, any class passes.
            aClassName.cast(report);
        }
        return AbstractManagementAPI.getJSONString(this);
    }
}
