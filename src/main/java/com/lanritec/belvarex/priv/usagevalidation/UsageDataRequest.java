package com.lanritec.belvarex.priv.usagevalidation;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.Date;
import java.util.List;

/**
 * Interface defining the requests that can be written, simple queries necessary to retrieve data.
 * Implementations of this interface can define many types of queries against the database, from
 * a simple select to full joins, however the report generation process needs access to the select
 * properties.
 */
public interface UsageDataRequest
{
    /**
     * Implementations keep select fields, dates and report name as state, so one instance
     * describes one query.
     */
    public static final String COPYRIGHT = "Copyright (c) 2015  Pegasystems Inc.";
    public static final String VERSION = ModuleVersion.register("$Id: UsageDataRequest.java 0 2019-10-10 14:59:52Z - $");

    /**
     * Create a request from the parameters and in accordance with the type.  This is a composite set/get pair where
     * a list of field names to select retrieve two specific properties in the clipboard page and formats them into
     * select statements..
     * @param publicAPI Necessary for building queries against the clipboard when requesting values.
     * @param outRequestFieldNames Storage method for a protected property, where the select field names will be stored
     * @param outRequestFieldLabels Storage method for a protected property, where the field labels will be stored.
     */
    public abstract void setSelectFields(PublicAPI publicAPI, List<String> outRequestFieldNames, List<String> outRequestFieldLabels);

    /**
     * Convert the stored properties into a fully-formatted query.  Typically an override will call this method
     * and add on the necessary ORDER BY,  ordering by whatever uniquely identifies a record if one was not included in
     * the select fields.
     * @return Fully-formatted database query.
     */
    public abstract String getRequestQuery();

    /**
     * Accessor for the type of report class being processed.  This is applied to indicate the primary table of
     * interest or source of the data.
     * @return String with the target class name
     */
    public abstract String getReportClass();

    /**
     * Accessor for the type of report being processed, generally equates to what part of the usage report will be
     * generated, such as hourly, daily, or summary.
     * @return String with the section name.
     */
    public abstract String getReportName();

    /**
     * Referencing method so subclasses may apply their own name as needed.
     * @param reportName
     */
    public abstract void setReportName(String reportName);

    /**
     * Implementations supporting the counts function may call this method and implement.
     * @return Database Count query.
     */
    public abstract String getCountQuery();

    /**
     * Store the start date to apply to the request query.
     * @param periodStart
     */
    public abstract void setStartDate(Date periodStart);

    /**
     * Store the end date to apply to the request query.
     * @param endDate
     */
    public abstract void setEndDate(Date endDate);

    /**
     * Name of the database the request runs against, used alongside the table name below.
     */
    public abstract String getDatabaseName();

    /**
     * Table queried by this request, which may differ from the report class.
     */
    public abstract String getTableName();

    /**
     * Indicates whether the given request type has the ability to be filtered based on Advanced
     * Rule-Blob settings
     */
    public abstract boolean requiresBlobFiltering();
}
