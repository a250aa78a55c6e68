/*
 * Turns a database and a request type into a list of usage data requests, one list per call.
 */
package com.lanritec.belvarex.priv.usagevalidation;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.database.Database;

import java.util.List;

public interface UsageDataRequestGenerator
{
    public static final String VERSION = ModuleVersion.register("$Id: UsageDataRequestGenerator.java 123860 2015-02-10 17:58:25Z SamRiver $");

    public List<UsageDataRequest> getUsageDataRequests(Database db,
            UsageDataRequestType reportRequestOption);
}
