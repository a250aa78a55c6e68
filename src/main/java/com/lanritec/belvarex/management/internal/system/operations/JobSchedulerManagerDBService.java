/*
 * Reads a per-job summary of job scheduler runs from the database. getJobSummary builds one SQL
 * statement over the Log-JobScheduler class, grouped by job name, and runs it through the database
 * of the PRThread given at construction. The results are written into a newly acquired list page.
 */
package com.lanritec.belvarex.management.internal.system.operations;

import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.platform.executor.jobscheduler.scheduler.JobStatus;

/**
 * DBservice wraps operations specific to the db like executing the actual queries to the db.
 *
 */
public class JobSchedulerManagerDBService {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    private static final LogHelper oLog = new LogHelper(JobSchedulerManagerDBService.class);

    private static final String LOG_JOB_SCHEDULER_CLASS_NAME = "Log-JobScheduler";

    /**
     * The alias given to the job name column, public so that readers of the result page can use
     * the same key.
     */
    public static final String JOB_NAME ="jobName";
    /**
     * These two pieces wrap each alias in double quotes, which keeps its case. COLUMN_SEPARATOR
     * also closes the quote and adds the comma before the next column.
     */
    private static final String COLUMN_ALIAS = " as \"";
    private static final String COLUMN_SEPARATOR = "\" ,";

    private final PRThread thread;

    public JobSchedulerManagerDBService(PRThread thread) {
        this.thread = thread;
    }

    /**
     * This method will use getJobSummaryQuery() to query the DB and returns the list of jobs summery with success
     * and fail status.
     *
     * @return {@link ClipboardPage}
     * @throws DatabaseException
     */
    public ClipboardPage getJobSummary() throws DatabaseException {
        ClipboardPage resultsPage = executeQuery();
        return resultsPage;
    }

    private ClipboardPage executeQuery() throws DatabaseException {
        // The page is marked as a list class and given a pyMaxRecords value before executeRDB
        // fills it.
        ClipboardPage resultsPage = ClipboardPageFactory.acquire();
        resultsPage.putString("pxObjClass", "Code-Pega-List");
        resultsPage.putString("pyMaxRecords", "0");
        thread.getDatabase().executeRDB(getJobSummaryQuery(), resultsPage);
        return resultsPage;
    }

    /**
     * For each pxJobName the query selects the name, a run count, the total execution time, the
     * latest end time as lastRun, the latest next run time as nextRun, and a failure count. Any
     * status other than the COMPLETED label counts as a failure, so statuses COMPLETED, COMPLETED
     * and one other value give JobCount 3 and totalFailedExecutions 1.
     */
    private String getJobSummaryQuery() {
        StringBuilder sql = StringBuilderFactory.acquire();
        sql.append("select ").
                append("pxJobName").
                append(COLUMN_ALIAS).
                append(JOB_NAME).
                append(COLUMN_SEPARATOR).
                append("count(").
                append("pxJobName").
                append(" ) ").
                append(COLUMN_ALIAS).
                append("JobCount").
                append(COLUMN_SEPARATOR).
                append("sum (").
                append("pxExecutionTime").
                append(" ) ").
                append(COLUMN_ALIAS).
                append("TotalExecutionTime").
                append(COLUMN_SEPARATOR).
                append("max (").
                append("pxEndTime").
                append(" ) ").
                append(COLUMN_ALIAS).
                append("lastRun").
                append(COLUMN_SEPARATOR).
                append("max (").
                append("pxNextRunTime").
                append(" ) ").
                append(COLUMN_ALIAS).
                append("nextRun").
                append(COLUMN_SEPARATOR).
                append("sum( CASE WHEN ").
                append("pxJobStatus").
                append(" ='" + JobStatus.COMPLETED.getLabel() + "' THEN 0 ELSE 1 END)").
                append(COLUMN_ALIAS).
                append("totalFailedExecutions").
                append("\" from {Class:").
                append(LOG_JOB_SCHEDULER_CLASS_NAME).
                append("} group  by ").
                append("pxJobName");
        return StringBuilderFactory.exchangeForString(sql);
    }
}
