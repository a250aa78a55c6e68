package com.lanritec.belvarex.priv.usagevalidation;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.List;

/**
 * In some cases the given Usage Record Extractor will not be able to properly extract all the
 * information from a communication with the Operational Database, and the final submission and
 * processing of the reports must happen through some other mechanic (most likely using a
 * ClipboardReport or JORE extract file creation. When this is the case, a UsageRecordStorer can
 * be passed to the UsageRecordExtractor which will send the header and rows that otherwise would
 * have been converted to a UsageRecord.  What will be done with the header and rows will be
 * determined by the logic of the Storer which is accepting it.
 */
public interface UsageDataProcessor
{
    /**
     * Callers see headings first, then rows whose values line up with those headings by position.
     */
    public static final String COPYRIGHT = "Copyright (c) 2015  Pegasystems Inc.";
    public static final String VERSION = ModuleVersion.register("$Id: UsageDataProcessor.java 0 2019-10-10 14:59:52Z - $");

    /**
     * Write, or cache until processing, the column headings for the current record being collected.
     * These headings relate to the other properties passed into this processor.
     * @param columnNames Simple column names.
     */
    public abstract void writeColumnHeadings(List<String> columnNames);

    /**
     * Process one row of data.
     * @param columnValues Instance of a column value used to retrieve or process further.
     */
    public abstract void processRow(List<String> columnValues);
}
