package com.lanritec.belvarex.priv.usagevalidation;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.sql.SQLException;

/**
 * Interface with methods to extract the given data from the configured data sources
 */
public interface UsageDataExtractor
{
    /**
     * Constant fields of an interface are implicitly public static final, so every implementing
     * class shares these.
     */
    public static final String COPYRIGHT = "Copyright (c) 2015  Pegasystems Inc.";
    public static final String VERSION = ModuleVersion.register("$Id: UsageDataExtractor.java 0 2019-10-10 14:59:52Z - $");

    /**
     * Extract data matching the provided request and forward each retrieved record to the provided processor.
     * @param publicAPI Valid public API instance
     * @param request Extraction request
     * @param processor Processor for accepting the extracted data.
     * @param progressEmitter Accepted for progress notification event.
     * @param totalSteps Used for progress percentage when writing events.
     * @return Number of records processed.
     * @throws DatabaseException Thrown if a database exception occurs and fails to be processed internally.  This
     *                           and subsequent SQLException are used to indicate significant failures, not missing
     *                           or inaccessible objects.
     * @throws SQLException Thrown if a database exception occurs when accessing table columns or data.  This and
     *                      subsequent DatabaseException are used to indicate significant failures, not missing
     *                      or inaccessible objects.
     */
    public abstract int extractData(PublicAPI publicAPI, UsageDataRequest request, UsageDataProcessor processor, ProgressEmitter progressEmitter, int totalSteps)
        throws DatabaseException, SQLException;
}
