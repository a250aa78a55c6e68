/*
 * Defines the contract for an extractor that takes a usage data request, hands results to a
 * processor, reports through a progress emitter and observes a job timeout in seconds.
 */
package com.lanritec.belvarex.priv.usagevalidation;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.sql.SQLException;

public interface UsageDataExtractor
{
    public static final String VERSION = ModuleVersion.register("$Id: UsageDataExtractor.java 123860 2015-02-10 17:58:25Z SamRiver $");

    /**
     * Returns an int to the caller and may fail with either a DatabaseException or a SQLException,
     * so callers must handle both.
     */
    public int extractData(PublicAPI pub, UsageDataRequest request, UsageDataProcessor usageDataProcessor,
            ProgressEmitter emitter, int jobTimeoutSecs)
            throws DatabaseException, SQLException;
}
