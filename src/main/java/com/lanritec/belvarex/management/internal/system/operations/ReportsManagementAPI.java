/*
 * Exposes the report operations of system management, each of which runs a report job on the
 * cluster node named by aNodeId and returns its summary. Every public method follows the same
 * order. It checks the caller's privilege for its operation constant, then builds a JobInformation
 * from a job class and an input object, tags it with that operation, and may set a timeout. It
 * then hands it to the inherited getSummary or getSummaryBytes. The job classes come from small
 * factory methods, all protected but one, so a subclass can substitute its own job for a report.
 */
package com.lanritec.belvarex.management.internal.system.operations;

import com.lanritec.belvarex.management.internal.system.operations.dto.CacheReportDTO;
import com.lanritec.belvarex.management.internal.system.operations.dto.CachedFileReportDTO;
import com.lanritec.belvarex.management.internal.system.operations.dto.PegaDatabaseNameReportsDTO;
import com.lanritec.belvarex.management.internal.system.operations.dto.PegaFactoryReportsDTO;
import com.lanritec.belvarex.management.internal.system.operations.dto.PegaFileReportsDTO;
import com.lanritec.belvarex.management.internal.system.operations.dto.PegaLockReportsDTO;
import com.lanritec.belvarex.management.internal.system.operations.dto.PegaLookupListSizeReportsDTO;
import com.lanritec.belvarex.management.internal.system.operations.dto.PegaMRUCacheReports;
import com.lanritec.belvarex.management.internal.system.operations.dto.PegaRulesetVersionReportsDTO;
import com.lanritec.belvarex.management.internal.system.operations.jobinput.NoInput;
import com.lanritec.belvarex.management.internal.system.operations.jobinput.SystemManagementReportJobInput;
import com.lanritec.belvarex.management.internal.system.operations.jobs.DatabaseNameReportJob;
import com.lanritec.belvarex.management.internal.system.operations.jobs.FactoryReportJob;
import com.lanritec.belvarex.management.internal.system.operations.jobs.LockReportJob;
import com.lanritec.belvarex.management.internal.system.operations.jobs.LookupListSizeReportJob;
import com.lanritec.belvarex.management.internal.system.operations.jobs.MRUCacheReportJob;
import com.lanritec.belvarex.management.internal.system.operations.jobs.PropertyReferenceReportJob;
import com.lanritec.belvarex.management.internal.system.operations.jobs.RulesetVersionReportJob;
import com.lanritec.belvarex.management.internal.system.operations.jobs.SystemManagementFileReportJob;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.management.PegaMRUCacheReportDTO;
import com.lanritec.belvarex.priv.management.PegaManagementBytesResult;
import com.lanritec.belvarex.priv.management.PegaManagementStringResult;
import com.lanritec.belvarex.priv.management.PegaPropertyReferenceReportResult;
import com.lanritec.belvarex.priv.management.SysManagementReportFilter;
import com.lanritec.belvarex.priv.management.api.IReportsManagementAPI;
import com.lanritec.platform.cluster.ClusterRemoteExecutor;

/**
 * This is the main Class for System Management Operations (API) for Reports.
 * It essentially provides access to Reports based System Management Job classes using
 * {@link AbstractOperationsAPI#getSummary(JobInformation, String)}.
 * It also verifies that the requestor has proper privileges to invoke the appropriate API.
 *
 */
public class ReportsManagementAPI extends AbstractOperationsAPI implements IReportsManagementAPI {
    /**
     * Registered with ModuleVersion when the class loads; the returned string is kept only in this
     * private field.
     */
    private static final String VERSION = ModuleVersion.register("$Id$");
    static final LogHelper oLog = new LogHelper(ReportsManagementAPI.class);

    /**
     * Used only by the property reference report; the database class, database table and ruleset
     * version reports pass the same 60 seconds as a literal.
     */
    private static final int PROPERTYREFREPORT_JOB_TIMEOUT_IN_SECONDS = 60; // 1 minute

    /**
     * Package-private, so only code in this package can create the API; the executor is handed to
     * AbstractOperationsAPI, which runs the jobs.
     */
    ReportsManagementAPI(ClusterRemoteExecutor executor) {
        super(executor);
    }

    @Override
    public PegaManagementStringResult getMRUCachesReport(String aNodeId) {
        // The privilege check runs first, so the job description is only assembled once the
        // operation has been checked.
        checkSecurity(ReportsMgmt.getMRUCachesReport);
        // The raw JobInformation constructor is used, so the generic types on the left are
        // asserted by the compiler, not checked against the job class.
        JobInformation<NoInput, PegaMRUCacheReports> jobInfo =
                new JobInformation(getMRUJobClass(), new NoInput());
        jobInfo.setOperation(ReportsMgmt.getMRUCachesReport);
        // The DTO class given to getSummary is PegaMRUCacheReportDTO, which is not the
        // PegaMRUCacheReports type named in the generic declaration.
        return getSummary(jobInfo, aNodeId, PegaMRUCacheReportDTO.class);
    }

    @Override
    public PegaManagementBytesResult getMRUCachesReportCSV(String aNodeId) {
        // Checks the same privilege constant as the string variant, so one permission covers both
        // the text and the CSV form of the MRU report.
        checkSecurity(ReportsMgmt.getMRUCachesReport);
        JobInformation<NoInput, PegaMRUCacheReports> jobInfo = new JobInformation(getMRUJobClass(), new NoInput());
        // Returns the raw report as bytes through getSummaryBytes instead of a DTO-shaped string.
        return getSummaryBytes(jobInfo, aNodeId);
    }

    /**
     * An override in a subclass changes the job for both MRU methods at once, because both call
     * this hook.
     */
    protected Class getMRUJobClass() {
        return MRUCacheReportJob.class;
    }

    @SuppressWarnings("deprecation")
    @Override
    public PegaPropertyReferenceReportResult getPropertyReferenceReport(String aNodeId) {
        checkSecurity(IReportsManagementAPI.ReportsMgmt.getPropertyReferenceReport);
        JobInformation<NoInput, CacheReportDTO> jobInfo = new JobInformation(getPropertyReferenceJob(), new NoInput());
        jobInfo.setOperation(IReportsManagementAPI.ReportsMgmt.getPropertyReferenceReport);
        // Sets the one-minute limit from the constant, which bounds how long the property
        // reference job may run.
        jobInfo.setJobTimeoutInSeconds(PROPERTYREFREPORT_JOB_TIMEOUT_IN_SECONDS);
        // No DTO class is passed here; the plain string result is wrapped afterwards in the
        // property-reference-specific result type.
        PegaManagementStringResult resultFromJob = getSummary(jobInfo, aNodeId);
        return new PegaPropertyReferenceReportResult(resultFromJob);
    }

    protected Class getPropertyReferenceJob() {
        return PropertyReferenceReportJob.class;
    }

    @SuppressWarnings("deprecation")
    @Override
    public PegaManagementStringResult getDatebaseNameReport(String aNodeId) {
        checkSecurity(ReportsMgmt.getDatebaseNameReport);
        JobInformation<NoInput, CacheReportDTO> jobInfo = new JobInformation(getDatabaseNameJob(), new NoInput());
        jobInfo.setOperation(ReportsMgmt.getDatebaseNameReport);
        return getSummary(jobInfo, aNodeId, PegaDatabaseNameReportsDTO.class);
    }

    protected Class getDatabaseNameJob() {
        return DatabaseNameReportJob.class;
    }

    @SuppressWarnings("deprecation")
    @Override
    public PegaManagementStringResult getLookupListSizeReport(String aNodeId) {
        checkSecurity(ReportsMgmt.getLookupListSizeReport);
        JobInformation<NoInput, CacheReportDTO> jobInfo = new JobInformation(getLookupListSizeJob(), new NoInput());
        jobInfo.setOperation(ReportsMgmt.getLookupListSizeReport);
        return getSummary(jobInfo, aNodeId, PegaLookupListSizeReportsDTO.class);
    }

    protected Class getLookupListSizeJob() {
        return LookupListSizeReportJob.class;
    }

    @SuppressWarnings("deprecation")
    @Override
    public PegaManagementStringResult getDatabaseClassReport(String aNodeId, SysManagementReportFilter... filters) {
        checkSecurity(ReportsMgmt.getDatabaseClassReport);
        // The shared file report job is told which report to produce through the
        // DATABASE_CLASS_REPORT name in its input.
        JobInformation<SystemManagementReportJobInput, CachedFileReportDTO> jobInfo = new JobInformation(getSystemManagementFileReportJob(),
                new SystemManagementReportJobInput(SystemManagementReportJobInput.SysMgmtFileReportName.DATABASE_CLASS_REPORT,
                        getFilterValue(SysManagementReportFilter.SysMgmtReportFilterName.RULESET_NAME, filters)));
        jobInfo.setOperation(ReportsMgmt.getDatabaseClassReport);
        // One-minute job timeout, the same length as the property reference report.
        jobInfo.setJobTimeoutInSeconds(60);// 1 minute
        return getSummary(jobInfo, aNodeId, PegaFileReportsDTO.class);
    }

    @SuppressWarnings("deprecation")
    @Override
    public PegaManagementStringResult getDatabaseTableReport(String aNodeId, SysManagementReportFilter... filters) {
        checkSecurity(ReportsMgmt.getDatabaseTableReport);
        // Uses the same file report job as the class report; the DATABASE_TABLE_REPORT name
        // selects the table variant.
        SystemManagementReportJobInput jobInput = new SystemManagementReportJobInput(SystemManagementReportJobInput.SysMgmtFileReportName.DATABASE_TABLE_REPORT);
        // The database, schema and table filters are each looked up by name and copied onto the
        // input through separate setters.
        jobInput.setDatabaseName(getFilterValue(SysManagementReportFilter.SysMgmtReportFilterName.DATABASE_NAME, filters));
        jobInput.setSchemaName(getFilterValue(SysManagementReportFilter.SysMgmtReportFilterName.SCHEMA_NAME, filters));
        jobInput.setTableName(getFilterValue(SysManagementReportFilter.SysMgmtReportFilterName.TABLE_NAME, filters));
        JobInformation<SystemManagementReportJobInput, CachedFileReportDTO> jobInfo = new JobInformation(getSystemManagementFileReportJob(), jobInput);
        jobInfo.setOperation(ReportsMgmt.getDatabaseTableReport);
        jobInfo.setJobTimeoutInSeconds(60); // 1 minute
        return getSummary(jobInfo, aNodeId, PegaFileReportsDTO.class);
    }

    /**
     * Both file-based reports get their job class from this one hook, so overriding it affects
     * both.
     */
    protected Class getSystemManagementFileReportJob() {
        return SystemManagementFileReportJob.class;
    }

    @SuppressWarnings("deprecation")
    @Override
    public PegaManagementStringResult getRulesetVersionReport(String aNodeId) {
        checkSecurity(ReportsMgmt.getRulesetVersionReport);
        JobInformation<SystemManagementReportJobInput, CacheReportDTO> jobInfo = new JobInformation(getRulesetVersionReportJob(),
                new NoInput());
        jobInfo.setOperation(ReportsMgmt.getRulesetVersionReport);
        // One-minute job timeout, set as a literal.
        jobInfo.setJobTimeoutInSeconds(60); // 1 minute
        return getSummary(jobInfo, aNodeId, PegaRulesetVersionReportsDTO.class);
    }

    protected Class getRulesetVersionReportJob() {
        return RulesetVersionReportJob.class;
    }

    @SuppressWarnings("deprecation")
    @Override
    public PegaManagementStringResult getLockReport(String aNodeId) {
        checkSecurity(ReportsMgmt.getLockReport);
        JobInformation<NoInput, CacheReportDTO> jobInfo = new JobInformation(getLockReportJob(), new NoInput());
        jobInfo.setOperation(ReportsMgmt.getLockReport);
        return getSummary(jobInfo, aNodeId, PegaLockReportsDTO.class);
    }

    protected Class getLockReportJob() {
        return LockReportJob.class;
    }

    @SuppressWarnings("deprecation")
    @Override
    public PegaManagementStringResult getFactoryReport(String aNodeId) {
        checkSecurity(ReportsMgmt.getFactoryReport);
        JobInformation<NoInput, CacheReportDTO> jobInfo = new JobInformation(getFactoryReportJob(), new NoInput());
        jobInfo.setOperation(ReportsMgmt.getFactoryReport);
        return getSummary(jobInfo, aNodeId, PegaFactoryReportsDTO.class);
    }

    /**
     * Private, unlike the other job-class hooks, so a subclass cannot replace the factory report
     * job.
     */
    private Class getFactoryReportJob() {
        return FactoryReportJob.class;
    }
}
