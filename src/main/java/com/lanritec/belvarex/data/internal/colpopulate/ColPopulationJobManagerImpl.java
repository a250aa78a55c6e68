/*
 * Persists and reads property-optimization job records of class System-Job-PropertyOptimization
 * through the thread's database, wrapping them as ColPopulationJob objects. save sends a job with
 * no ID to an insert, which stamps creator details, a generated ID and the job's settings. It
 * sends any other job to a locked read-modify-write of its progress fields. cancelJob and that
 * update path take the same ColPopulationUtils lock keyed by the job ID and release it in finally,
 * and the update path stops early with CANCEL status when the stored record is cancelled.
 * hasActiveJobsForClass lists NEW or INPROGRESS records for a class and treats one as live until
 * its last execution time is older than PRIOR_JOB_TIMEOUT.
 */
package com.lanritec.belvarex.data.internal.colpopulate;

import com.lanritec.belvarex.data.external.access.ColPopulationConstants;
import com.lanritec.belvarex.data.external.clipboard.ClipboardObject;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.data.internal.access.DatabaseImpl;
import com.lanritec.belvarex.data.internal.colpopulate.job.ColPopulationJob;
import com.lanritec.belvarex.data.internal.colpopulate.utils.ColPopulationUtils;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.ColumnPopulationException;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.ArrayList;
import java.util.Date;
import java.util.Optional;
import java.util.Set;

/**
 * Class to manage the property optimization Job Requests DB operations. This class persists/updates the job
 * properties/status from/to the DB. Multiple threads works on a Job instance and updates the progress of the same in the
 * Job instance the DB.
 * 
 */
public class ColPopulationJobManagerImpl implements IColPopulationJobManager {
    private final static String VERSION = ModuleVersion.register("$Id: ColPopulationJobManagerImpl.java 148658 2015-08-13 08:35:25Z DevOne $"); //$NON-NLS-1$

    private final static LogHelper oLog = new LogHelper(ColPopulationJobManagerImpl.class);

    /**
     * Milliseconds, since it is added to Date.getTime(); 600000 ms is ten minutes of silence
     * allowed before a NEW or INPROGRESS record stops counting as live.
     */
    private final static long PRIOR_JOB_TIMEOUT = 600000L;

    @Override
    public ColPopulationJob save(ColPopulationJob aColPopulationJob, PRThread aThread) throws ColumnPopulationException {
        // The job ID is the only switch between insert and update: it stays null until saveNewJob
        // stores the generated ID on the job, so a job saved twice is inserted once and then
        // updated.
        String jobId = aColPopulationJob.getJobId();
        // Job ID = null then it is new Job
        if (jobId == null) {
            return saveNewJob(aColPopulationJob, aThread);
        }
        else {
            return updateExistingJob(aColPopulationJob, aThread);
        }

    }

    @Override
    public ColPopulationJob getJobByID(final String aJobId, final PRThread aThread) {
        // A missing record becomes an unchecked PRRuntimeException here, while a database failure
        // during the open surfaces as the RuntimeException thrown by fetchJobByKeys.
        ClipboardPage page = fetchJobByID(aJobId, aThread).orElseThrow(
                () -> new PRRuntimeException("No job entry identified form System-Job-PropertyOptimization instaces"
                        + " for job Id:" + aJobId));
        return new ColPopulationJob(page, aThread);
    }

    @Override
    public boolean hasActiveJobsForClass(final String aClassName, final Date jobScheduledDate, final PRThread aThread) {
        // Builds a list query page: pyObjClass picks the class to search, and each page added to
        // pyCondition becomes one filter, giving three filters (object class, class name, status).
        ClipboardPage jobInstPage = aThread.createPage("Code-Pega-List", ""); //$NON-NLS-1$ //$NON-NLS-2$
        jobInstPage.putString("pyObjClass", "System-Job-PropertyOptimization"); //$NON-NLS-1$ //$NON-NLS-2$
        jobInstPage.putString("pyMaxRecords", "0"); //$NON-NLS-1$ //$NON-NLS-2$

        addListCondition("pxObjClass", "=", "System-Job-PropertyOptimization", jobInstPage); //$NON-NLS-1$ //$NON-NLS-2$
        addListCondition("pyClassName", "=", aClassName, jobInstPage); //$NON-NLS-1$ //$NON-NLS-2$

        // The status filter is built inline rather than through addListCondition because it needs
        // an "in" test over pyConditionValueList holding both NEW and INPROGRESS, while
        // addListCondition writes only a single pyConditionValue1.
        ClipboardProperty conditionListProperty = jobInstPage.getProperty("pyCondition"); //$NON-NLS-1$
        ClipboardPage nameConditionPage = ClipboardPageFactory.acquire();
        nameConditionPage.putString("pxObjClass", "Embed-WhenConditions"); //$NON-NLS-1$ //$NON-NLS-2$
        nameConditionPage.putString("pyConditionFieldName", "pyStatus"); //$NON-NLS-1$ //$NON-NLS-2$
        nameConditionPage.putString("pyConditionOperation", "in"); //$NON-NLS-1$//$NON-NLS-2$
        ClipboardProperty val = nameConditionPage.getProperty("pyConditionValueList"); //$NON-NLS-1$
        val.add(ColPopulationConstants.JobStatus.NEW.getValue());
        val.add(ColPopulationConstants.JobStatus.INPROGRESS.getValue());
        conditionListProperty.add(nameConditionPage);
        try {
            // A failed list is only logged; the method still goes on to read pxResults and decide
            // from whatever it holds.
            aThread.getDatabase().list(jobInstPage, false);
        } catch (DatabaseException e) {
            oLog.error("Exception while quering pr_sysjobs table for instance for class:" + aClassName, e);
        }

        ClipboardProperty pxResultsPG = jobInstPage.getProperty("pxResults"); //$NON-NLS-1$
        return resultContainsActiveJobs(pxResultsPG, jobScheduledDate);

    }

    /**
     * Checks results if there is still a live job. However, there is an allowance of
     * {@link ColPopulationJobManagerImpl#PRIOR_JOB_TIMEOUT} for existing job.
     * 
     * 
     * @param pxResultsPG
     * @param jobScheduledDate
     * @return true if there is still a live job record (new or in-progress) found in DB, otherwise returns false.
     */
    protected boolean resultContainsActiveJobs(final ClipboardProperty pxResultsPG, final Date jobScheduledDate) {
        // if it's a scheduled job, run it even if there's already another job scheduled for the
        // class
        if (jobScheduledDate != null) return false;

        // Page-list entries are addressed from 1 here, so index i + 1 reads entries 1 through
        // size; a single record still within its timeout is enough to return true.
        if (pxResultsPG != null) {
            // check if the last updated date is within PRIOR_JOB_TIMEOUT.
            for (int i = 0; i < pxResultsPG.size(); i++) {
                Date lastUpdatedDate = pxResultsPG.getPageValue(i + 1).getDate("pxLastExecutionDateTime"); //$NON-NLS-1$
                if (!previousRunIsTimedOut(lastUpdatedDate)) return true;
            }
        }
        return false;
    }

    /**
     * Returns true only when the last execution is more than PRIOR_JOB_TIMEOUT ago: a record last
     * run at 12:00 is still live at 12:10 and counts as timed out from just after that.
     */
    private boolean previousRunIsTimedOut(final Date lastUpdatedDate) {
        // if it's never executed, assume its still ongoing.
        if (lastUpdatedDate.equals(ClipboardObject.DefaultValueForType.DATE.getDefaultValue())) return false;

        Date now = new Date();
        Date lastDatePlusTimeout = new Date(lastUpdatedDate.getTime() + PRIOR_JOB_TIMEOUT);
        return now.after(lastDatePlusTimeout);

    }

    @Override
    public boolean cancelJob(final String aJobId, final PRThread aThread) {
        // Takes the same per-job lock that updateExistingJob holds during its read-then-save, so
        // that save cannot write a progress status over the CANCEL status set here.
        ColPopulationUtils.acquireLock(aThread, aJobId);
        try {
            // A record in any other status, for example COMPLETE or CANCEL, becomes an empty
            // Optional and is handled exactly like a missing record.
            Optional<ClipboardPage> jobPage = fetchJobByID(aJobId, aThread).filter(page -> {
                String status = page.getString("pyStatus"); //$NON-NLS-1$
                return ColPopulationConstants.JobStatus.NEW.getValue().equals(status)
                        || ColPopulationConstants.JobStatus.INPROGRESS.getValue().equals(status);
            });
            if (jobPage.isPresent()) {
                ClipboardPage pageValue = jobPage.get();
                pageValue.putString("pyStatus", //$NON-NLS-1$
                        ColPopulationConstants.JobStatus.CANCEL.getValue());
                // Saved as an update rather than a forced insert because the record already
                // exists; processing threads pick up the cancellation on their next
                // updateExistingJob call.
                aThread.getDatabase().save(pageValue, false, false);
                return true;
            }
            else {
                oLog.error("Failed to Cancel the population job for ID: " + aJobId
                        + ". Either the job is not found in the database or "
                        + "its in invalid state for cancellation.(Only Jobs in status New or In-Progress are allowed for cancellation) "
                        + aJobId);
            }
        } catch (Exception e) {
            // Any failure gives false, including the RuntimeException that fetchJobByID raises for
            // a database error; the finally block still releases the lock.
            oLog.error("Exception while saving Job Instance from Cancellation request.", e);
            return false;
        } finally {
            ColPopulationUtils.releaseLock(aThread, aJobId);
        }
        return false;
    }

    /**
     * Looks a job up by its key pair: the fixed object class plus pyJobID.
     */
    private Optional<ClipboardPage> fetchJobByID(final String aJobId, final PRThread aThread) {
        StringMap keys = new HashStringMap();
        keys.put("pxObjClass", "System-Job-PropertyOptimization"); //$NON-NLS-1$ //$NON-NLS-2$
        keys.put("pyJobID", aJobId); //$NON-NLS-1$
        return fetchJobByKeys(keys, aThread);
    }

    private Optional<ClipboardPage> fetchJobByKeys(final StringMap aKeys, final PRThread aThread) {
        ClipboardPage jobPage = null;
        try {
            // A null page means no such record and becomes an empty Optional; a DatabaseException
            // is logged and rethrown unchecked.
            jobPage = aThread.getDatabase().open(aKeys, false);
        } catch (DatabaseException e) {
            oLog.error("Exception while Opening Job Object for Keys : " + aKeys, e);
            throw new RuntimeException(e);
        }
        return Optional.ofNullable(jobPage);
    }

    /**
     * Appends one single-value condition page (field, operation, value) to the list page's
     * pyCondition list; each call adds one more filter.
     */
    private void addListCondition(final String aProperty, final String aOperation, final String aValue,
            final ClipboardPage aListPage) {
        ClipboardProperty conditionListProperty = aListPage.getProperty("pyCondition"); //$NON-NLS-1$
        ClipboardPage conditionPage = ClipboardPageFactory.acquire();
        conditionPage.putString("pxObjClass", "Embed-WhenConditions"); //$NON-NLS-1$ //$NON-NLS-2$
        conditionPage.putString("pyConditionFieldName", aProperty); //$NON-NLS-1$
        conditionPage.putString("pyConditionOperation", aOperation); //$NON-NLS-1$
        conditionPage.putString("pyConditionValue1", aValue); //$NON-NLS-1$
        conditionListProperty.add(conditionPage);
    }

    /**
     * Saves new job to the database and returns the Job details with JobID.
     * 
     * @param aJob
     *            - Job details
     * @param aThread
     *            - PRThread
     * @return - Saved Job details with JobID.
     */
    private ColPopulationJob saveNewJob(final ColPopulationJob aJob, final PRThread aThread) throws ColumnPopulationException {
        oLog.debug("Job details saved to the database " + aJob.toString());

        // The page comes back already stamped with node, operator and creation time, so only
        // job-specific fields are set below.
        ClipboardPage jobPage = initJobPage(aThread);

        try {

            // The ID is taken before the insert; if getting it throws, the catch below logs
            // and rethrows, so no job is returned.
            jobPage.putString("pyJobID", constructJobID(aThread)); //$NON-NLS-1$
            jobPage.putString("pyClassName", aJob.getClassName()); //$NON-NLS-1$
            jobPage.putString("pyAccessGroup", aJob.getAccessGroup()); //$NON-NLS-1$
            jobPage.putString("pyApplicationHandle", aJob.getAppInsKey()); //$NON-NLS-1$
            // Filters and target columns are stored as whole objects with putObject, unlike the
            // string fields around them.
            jobPage.putObject("pxFilterList", aJob.getFilters()); //$NON-NLS-1$
            jobPage.putObject("pyColumnsList", aJob.getColumnsToUpdate()); //$NON-NLS-1$

            // Termination time is optional; when it is null the property keeps its default.
            Date terminationTime = aJob.getTerminationTime();
            if (terminationTime != null) {
                jobPage.getProperty("pxTerminationTime").setValue(terminationTime); //$NON-NLS-1$
            }

            addErrorMessages(jobPage, aJob);

            // A null set leaves pyProperties unset; otherwise the names are joined with commas in
            // the set's iteration order, so {A, B} gives "A,B" and an empty set gives an empty
            // string.
            Set<String> props = aJob.getProperties();
            if (props != null) {

                StringBuilder sb = StringBuilderFactory.acquire(256);
                boolean firstProp = true;
                for (String prop : props) {
                    if (firstProp) {
                        sb.append(prop);
                        firstProp = false;
                    }
                    else {
                        sb.append(",").append(prop);
                    }

                }
                String properties = StringBuilderFactory.exchangeForString(sb);

                jobPage.putString("pyProperties", properties); //$NON-NLS-1$

            }
            jobPage.getProperty("pyTotalInstances").setValue(aJob.getTotalInstances()); //$NON-NLS-1$

            jobPage.putString("pyStatus", aJob.getStatus()); //$NON-NLS-1$
            jobPage.getProperty("pyJobScheduledTime").setValue(aJob.getScheduleTime()); //$NON-NLS-1$
            ClipboardProperty property = jobPage.getProperty("pyResaveIndex"); //$NON-NLS-1$
            property.setValue(aJob.isResaveIndex());

            // force Insert
            aThread.getDatabase().save(jobPage, true, false);
        } catch (DatabaseException e) {
            oLog.error("Exception while saving Job details (into pr_sysjobs)", e);
            // The caller gets a checked ColumnPopulationException and aJob keeps its null ID, so
            // calling save again attempts another insert.
            throw new ColumnPopulationException("Exception while saving Job details (into pr_sysjobs)", e);
        }
        // The ID is read back from the page only after a successful save.
        String jobId = jobPage.getString("pyJobID"); //$NON-NLS-1$
        // Storing the ID on the job is what routes later save calls to updateExistingJob.
        aJob.setJobId(jobId);
        return aJob;
    }

    private ColPopulationJob updateExistingJob(final ColPopulationJob aJob, final PRThread aThread) {
        // Locked by job ID, as in cancelJob, so reading the stored status and saving below happen
        // as one step with respect to cancellation.
        ColPopulationUtils.acquireLock(aThread, aJob.getJobId());
        try {

            // The record is reopened by the job's own keys and new values are written onto the
            // stored page, so fields this method does not set keep their stored values.
            ClipboardPage popJobPage = fetchJobByKeys(aJob.getKeys(), aThread).orElseThrow(() -> new IllegalStateException(
                    "Attempting to update job " + aJob.getJobId() + " which doesn't exist."));

            // A cancelled record is never overwritten: the job object is switched to CANCEL and
            // returned unsaved, and this is how processing threads learn of a cancellation.
            if (ColPopulationConstants.JobStatus.CANCEL.getValue().equals(popJobPage.getString("pyStatus"))) {
                aJob.setStatus(ColPopulationConstants.JobStatus.CANCEL);
                return aJob;
            }

            popJobPage.getProperty("pyCompletedPercent").setValue( //$NON-NLS-1$
                    aJob.getProgressPercent());
            popJobPage.putString("pyStatus", aJob.getStatus()); //$NON-NLS-1$
            // pyProcessingNodes and pyNodes both receive the same processing-node value.
            popJobPage.putString("pyProcessingNodes", aJob.getProcessingNode()); //$NON-NLS-1$
            popJobPage.putString("pyNodes", aJob.getProcessingNode()); //$NON-NLS-1$

            // The error flag and messages are rewritten from the job's current list on every
            // update.
            addErrorMessages(popJobPage, aJob);

            // save to database
            aThread.getDatabase().save(popJobPage, false, false);
        } catch (DatabaseException e) {
            // Unlike saveNewJob, a database failure here is only logged, and the job is returned
            // as though it had been saved.
            oLog.error("Exception while saving Job details (into pr_sysjobs)", e);
        } finally {
            ColPopulationUtils.releaseLock(aThread, aJob.getJobId());
        }
        return aJob;
    }

    /**
     * Initialize the Job Instance page. Set the relevant information as <code>System-Job-PropertyOptimization</code>
     * Page by default.
     * 
     * @param aThread
     * @return <code>System-Job-PropertyOptimization</code> page object.
     */
    private ClipboardPage initJobPage(final PRThread aThread) {
        // Creates the new record page and stamps it with the node ID from the node page, the
        // operator ID and name from the requestor page, and the current time as creation time.
        ClipboardPage jobPage = aThread.createPage("System-Job-PropertyOptimization", ""); //$NON-NLS-1$ //$NON-NLS-2$

        String nodeId = aThread.getNodePage().getString("pxSystemNodeID"); //$NON-NLS-1$

        ClipboardPage requestorPage = aThread.getRequestorPage();
        String opId = requestorPage.getString("pxUserIdentifier"); //$NON-NLS-1$
        String opName = requestorPage.getString("pxUserName"); //$NON-NLS-1$

        jobPage.putString("pxCreateSystemID", nodeId); //$NON-NLS-1$
        jobPage.putString("pxCreateOperator", opId); //$NON-NLS-1$
        jobPage.putString("pxCreateOpName", opName); //$NON-NLS-1$
        jobPage.getProperty("pxCreateDateTime").setValue(new Date()); //$NON-NLS-1$
        return jobPage;
    }

    private String constructJobID(final PRThread aThread) throws DatabaseException {
        // The cast requires the thread's database to be a DatabaseImpl; any other implementation
        // fails with ClassCastException before an ID is generated.
        DatabaseImpl db = (DatabaseImpl) aThread.getDatabase();

        // The generated ID carries the JOB- prefix; a DatabaseException here propagates to
        // saveNewJob, which then aborts the insert.
        return db.getDataUniqueID("", "JOB-", ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }

    private void addErrorMessages(final ClipboardPage jobPage, final ColPopulationJob aJob) {
        ArrayList<String> errors = aJob.getErrorMessges();

        // A null list and an empty list both write pyHasErrorMessages as the string "false"; the
        // flag is stored as a string, not a boolean.
        if (errors == null || errors.size() == 0) {
            jobPage.putString("pyHasErrorMessages", "false");
            return;
        }

        jobPage.putString("pyHasErrorMessages", "true");
        ClipboardProperty errorProperty = jobPage.getProperty("pyErrorMessages");
        for (int i = 0; i < errors.size(); i++) {
            // Message i of the list goes to pyMessage of entry i + 1 of pyErrorMessages, so two
            // messages fill entries 1 and 2.
            errorProperty.getPageValue(i + 1).putString("pyMessage", errors.get(i));
        }
    }

}
