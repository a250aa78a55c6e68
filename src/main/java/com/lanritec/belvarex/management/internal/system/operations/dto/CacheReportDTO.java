/*
 * Holds one of two payloads, depending on the constructor used: raw report bytes or a report
 * object. Both getters are excluded from Jackson output. The report object becomes JSON only
 * through generateResult, which first copies this result's node id onto it. Both generateResult
 * variants need the object form.
 */
package com.lanritec.belvarex.management.internal.system.operations.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.lanritec.belvarex.management.internal.system.operations.AbstractManagementAPI;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.Serializable;

/**
 * Result of a cache report job: the report as the node wrote it (a CSV or text file), carried
 * back to the node that asked for it, which hands the bytes on as the operation's result; or a
 * report object that the asking node writes as JSON in the form of the report class it names.
 */
public class CacheReportDTO extends AbstractOperationBean implements Serializable
{
    private static final String VERSION = ModuleVersion.register("$Id:$");

    private static final long serialVersionUID = 1L;

    /**
     * Set by the byte-array constructor or setCacheReport, and left null when the report-object
     * constructor is used.
     */
    private byte[] cacheReport;

    private AbstractOperationBean report;

    public CacheReportDTO()
    {
    }

    public CacheReportDTO(byte[] aCacheReport)
    {
        cacheReport = aCacheReport;
    }

    public CacheReportDTO(AbstractOperationBean aReport)
    {
        report = aReport;
    }

    @JsonIgnore
    public byte[] getCacheReport()
    {
        return cacheReport;
    }

    public void setCacheReport(byte[] aCacheReport)
    {
        cacheReport = aCacheReport;
    }

    @JsonIgnore
    public AbstractOperationBean getReport()
    {
        return report;
    }

    /**
     * The JSON of the report object, with the node id of this result.
     */
    @Override
    public String generateResult()
    {
        // Overwrites any node id the report already had, so the JSON names the node this result
        // came from.
        report.setNodeId(getNodeId());
        return AbstractManagementAPI.getJSONString(report);
    }

    /**
     * The JSON of the report object, which must be of the given report class; the node id of
     * this result goes on to the report.
     */
    @Override
    public <T extends Serializable> String generateResult(Class<T> aClassName)
    {
        // Class.cast throws ClassCastException when the report is not of the requested class, and
        // the outer cast also requires that class to be an AbstractOperationBean.
        AbstractOperationBean typedReport = (AbstractOperationBean) aClassName.cast(report);
        typedReport.setNodeId(getNodeId());
        return AbstractManagementAPI.getJSONString(typedReport);
    }
}
