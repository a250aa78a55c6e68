package com.lanritec.belvarex.priv.usagevalidation;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.database.Database;

import java.util.List;

/**
 * Interface defining the collection of requests necessary for a particular report, since
 * many reports can be composed of more than one source of data and subreports.
 */
public interface UsageDataRequestGenerator
{
    /**
     * A single report type may expand into several requests whose results are combined into one
     * table.
     */
    public static final String COPYRIGHT = "Copyright (c) 2015  Pegasystems Inc.";
    public static final String VERSION = ModuleVersion.register("$Id: UsageDataRequestGenerator.java 0 2019-10-10 14:59:52Z - $");

    /**
     * Build one or more UsageDataRequest objects to be processed and combined to form a single UsageDataTable object.
     * @param db Valid database instance.
     * @param type Type of the report section matching this request.
     * @return List of requests for the target report (Hourly, Daily, Summary, Counts)
     */
    public abstract List<UsageDataRequest> getUsageDataRequests(Database db, UsageDataRequestType type);
}
