package com.lanritec.belvarex.data.external.access;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.IReportStatistics;

/**
 * Defines the interface for gathering report execution statistics
 */
public interface ReportStatistics extends IReportStatistics {
    /**
     * The registered string only identifies the source revision.
     */
    static final String VERSION = ModuleVersion.register("$Id: ReportStatistics.java 17708 2011-11-29 11:36:54Z SamFarrow $");
    
    /**
     * Flush current report stats to the DB during system shutdown.
     */
    void purgeReportStatsShutDown();
}
