package com.lanritec.platform.datastoreexecutor.archivebroker.internal;

import com.google.inject.Inject;
import com.lanritec.belvarex.data.external.PRDataProviderForModules;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.datastore.model.DataArchivalBatch;
import com.lanritec.belvarex.pub.database.RuleSaveNotSupportedException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.session.external.PRSessionProviderForModules;
import com.lanritec.platform.datastoreexecutor.archivebroker.ArchiverSettings;
import com.lanritec.platform.datastoreexecutor.crawler.DataCrawler;
import com.lanritec.platform.datastoreexecutor.crawler.internal.model.CrawlerBatch;
import com.lanritec.platform.logicaldatastore.databroker.internal.DataBroker;

import java.sql.Timestamp;
import java.time.Instant;
import java.util.Arrays;
import java.util.List;

/**
 * CrawlerManagerService is the library for implementing the crawler manager service of the archiving solution
 * Its responsibilities include:
 *
 * - Gathering of cases to be archived
 * - Persists list of cases to be archived into the database
 * - Starts the crawler tasks for the persisted batches
 */
public class CrawlerManagerService extends ArchiverService {

    /**
     * Version of this service
     */
    private static final String VERSION = ModuleVersion.register("$Id:CrawlerManagerService.java$");


    /**
     * Crawler to be used
     */
    private DataCrawler crawler;

    /**
     * The fetch size per fetch call
     */
    private int fetchSize;

    /**
     * The insert size per insert call
     */
    private int insertBatchSize;

    /**
     * Constructor which does injection of required dependencies
     *
     * @param pDataProvider            a PRDataProvider for module APIs
     * @param pSessionProvider         a PRSessionProvider for module APIs
     * @param dataArchiverSettings     an ArchiverSettings for accessing settings
     * @param pDataCrawler             a DataCrawler used by the crawler tasks
     * @param pVerifier                an ArchiveValidator for performing verification of elements
     * @param pSearchHelper            a SearchHelper for performing search related tasks
     * @param pDataProviderForCrawling a DataBroker for writing into database
     */
    @Inject
    public CrawlerManagerService(PRDataProviderForModules pDataProvider, PRSessionProviderForModules pSessionProvider, ArchiverSettings dataArchiverSettings, DataCrawler pDataCrawler, ArchiveValidator pVerifier, SearchHelper pSearchHelper, DataBroker pDataProviderForCrawling) {
        // The DataBroker argument is handed to the parent, which exposes it to this class as
        // dataBroker.
        super(pDataProvider, pSessionProvider, dataArchiverSettings, pSearchHelper, pDataProviderForCrawling, pVerifier);
        this.crawler = pDataCrawler;
    }

    /**
     * runs the service - starts the crawler tasks
     */
    @Override
    public void runService() {
        // An invalid system skips the start and stop tasks entirely, so no crawl statistics are
        // recorded for this run.
        if (isSystemInvalid()) {
            return;
        }
        // Start statistics are written before any batch is produced, and stop statistics only
        // after startCrawlerTasks returns, so the recorded duration covers all crawling.
        runStartServiceTasks();
        startCrawlerTasks();
        runStopServiceTasks();
    }


    /**
     * This method gathers the cases of each case type and starts the crawler tasks
     */
    private void startCrawlerTasks() {
        try {
            oLog.infoForced("Crawler manager service has started");
            try {
                // Failed entries are removed before new cases are gathered. A failure here is
                // logged and crawling continues.
                dataBroker.deleteArchivalFailedCases(insertBatchSize);
            } catch (RuleSaveNotSupportedException ex) {
                oLog.error("Error while deleting the failed instances from Metadata table", ex);
            }
            String[] caseTypes = getDataRetentionPolicyDAO().getCaseTypesToBeArchived(dataProvider);
            // An empty list only logs; the loop then does nothing and the poison pill is still
            // enqueued by the finally block.
            if (caseTypes.length == 0) {
                oLog.debug("Data rentention policy is not found.Crawler manager service is stopping");
            }
            for (String caseType : caseTypes) {
                if (archiveValidator.isExternalClass(caseType)) {
                    oLog.debug(String.format("Class %s is an external class. It will not be processed", caseType));
                    continue;
                }
                // Each case type gets its own budget of maxRecordsToProcess scanned records.
                int totalCasesScanned = 0;
                int currentCommitInserted = -1;
                // Stops when the budget is reached or a fetch returns no cases. The -1 start value
                // forces at least one fetch.
                while (totalCasesScanned < maxRecordsToProcess && currentCommitInserted != 0) {
                    currentCommitInserted = processParentInstancesPerCommit(caseType, totalCasesScanned);
                    totalCasesScanned += currentCommitInserted;
                }

            }
            // The poison pill must go in only after every batch has finished, so the copier never
            // sees it before the last real batch.
            waitForAllBatchesToFinish();
        } finally {
            // Runs even when crawling throws, so the copy service is always told that no more
            // batches will arrive.
            enqueuPoisonPill();
            oLog.infoForced("Crawler manager service has stopped");
        }
    }

    /*
     * Insert a dummy DataArchivalBatch to inform copy service that no more batches will be produced
     * by crawler manager service
     */
    private void enqueuPoisonPill() {
        oLog .debug("Adding poison to copier queue");
        // The boolean marks this batch as the end-of-stream marker rather than one holding real
        // cases.
        DataArchivalBatch poisonArchivalBatch = new DataArchivalBatch(true);
        getArchiveQueueProcessor().addToCopierQueue(poisonArchivalBatch);
    }

    /**
     * Process instances to be archived per commit
     *
     * @param caseType           - case type names
     * @param totalCasesScanned: total cases scanned so far
     * @return cases scanned in this fetch
     */

    private int processParentInstancesPerCommit(String caseType, int totalCasesScanned) {
        // This count is always zero when the guard below runs, so the guard compares only
        // totalCasesScanned with the limit.
        int totalCasesScannedPerFetch = 0;
        ParameterPage params = sessionProvider.ctorParameterPage();
        List<StringMap> casesToBeArchived = dataBroker.getCasesToBeArchived(fetchSize, caseType);
        // Returning 0 here also ends the caller's loop for this case type.
        if (casesToBeArchived == null || casesToBeArchived.isEmpty() || totalCasesScanned
                + totalCasesScannedPerFetch >= maxRecordsToProcess) {
            return totalCasesScannedPerFetch;
        }
        // Counts every fetched case, even ones the iterator later leaves out because of its record
        // limit.
        totalCasesScannedPerFetch += casesToBeArchived.size();
        ResultIterator iterator = new ResultIterator(casesToBeArchived, maxBatchSize,
                maxRecordsToProcess, "pzInsKey");
        while (iterator.hasNextBatch()) {
            // Blocks until a requestor slot is free. Every path through submitCrawlerTask either
            // hands the slot to a task or releases it.
            waitForRequestor();
            CrawlerBatch batch = iterator.getNextCrawlerBatch();
            boolean isInsertSuccesful = insertRecordsInMetaData(caseType, batch.getKeys());
            submitCrawlerTask(params, isInsertSuccesful, caseType, batch);
        }
        return totalCasesScannedPerFetch;
    }

    /**
     * Submits the crawler tasks to DataBroker service once the records for a batch are inserted into DB
     *
     * @param params         - parameters to be passed to the activity
     * @param submitBatch    - input parameter to decide whether to submit batch or not
     * @param pCaseType      the class of the current batch
     * @param pCrawlerbatch  - crawler batch
     */
    private void submitCrawlerTask(ParameterPage params, boolean submitBatch, String pCaseType, CrawlerBatch pCrawlerbatch) {
        if (submitBatch) {
            oLog.debug(String.format("Crawler Manager service is starting crawler task service - %S", "pzDataBrokerService"));
            // The task is given requestorAvailable, so the slot is released by the task rather
            // than here on success.
            params.put("DataBrokerService", new DataCrawlerTask(crawler, "CASE", pCaseType, pCrawlerbatch, requestorAvailable));
            try {
                sessionProvider.getRequestorUtils().queueBatchActivity("Data-ArchivalMetadata",
                        "pzDataBrokerService", params);
            } catch (Throwable t) {
                oLog.error(String.format("Unable to submit data crawler task for class %S. Releasing requestor", pCaseType), t);
                releaseRequestor();
            }
        } else {
            releaseRequestor();
        }
    }

    /**
     * @param caseType           - case type names
     * @param batchOfpzInkeys: List of pzInskeys of
     *                           instances to be transferred to DB
     * @return true if all inserts were successful else false
     */
    private boolean insertRecordsInMetaData(String caseType, String[] batchOfpzInkeys) {

        List<StringMap> results = null;
        try {
            results = dataBroker.insertBatchOfCasesToBeArchived(caseType, batchOfpzInkeys, searchHelper.getSearchIndexName(caseType));
        } catch (RuleSaveNotSupportedException ex) {
            oLog.error("Error while inserting the parent instances into Metadata table", ex);
            return false;
        }
        oLog.debug("Number of keys present in current batch : " + batchOfpzInkeys.length);
        oLog.debug("Keys present in current batch : " + Arrays.toString(batchOfpzInkeys));
        // hasResults must run first; resultCountIsMoreThanZero reads index 0 without checking.
        if (!hasResults(results) || !resultCountIsMoreThanZero(results)) {
            oLog.debug("Few or more inserts failed");
            return false;
        }
        oLog.debug("All records in batch were inserted successfully");
        return true;
    }

    /**
     * @param results - a List of StringMap, the result of database query
     * @return true if result is not null or empty else false
     */
    private boolean hasResults(List<StringMap> results) {
        return results != null && !results.isEmpty();
    }

    /**
     * @param results - a list of Stringmap representing the result of query
     * @return true if count is more than zero else false
     */
    private boolean resultCountIsMoreThanZero(List<StringMap> results) {
        // Only the first row is read. A count of zero counts as failure, but any positive count
        // counts as success, even when it is below the batch size.
        int insertCount = Integer.parseInt(results.get(0).getString("pxResultCount"));
        oLog.debug("No of records inserted in DB : " + insertCount);
        return insertCount > 0;

    }

    @Override
    protected void initialize() {
        super.initialize();
        // Fetches up to five commits at once, capped at the total record limit. For example, a
        // commit size of 100 gives a fetch size of 500, or 300 if maxRecordsToProcess is 300.
        fetchSize = maxBatchSize * 5;
        if (fetchSize > maxRecordsToProcess) {
            fetchSize = maxRecordsToProcess;
        }
        // Used as the size for deleting failed cases at the start of each run.
        insertBatchSize = archiverSettings.getInsertBatchSize();
    }

    @Override
    protected void runStartServiceTasks() {
        super.runStartServiceTasks();
        if (oLog.isDebugEnabled()) {
            oLog.debug("Additional settings - fetch size [%d], insert batch size [%d]", fetchSize, insertBatchSize);
        }
        dataBroker.startCrawlStatistics(Timestamp.from(Instant.now()), "Crawler manager service has started", serviceStartTime, System.currentTimeMillis(), forcedLogging);
    }

    @Override
    protected void runStopServiceTasks() {
        super.runStopServiceTasks();
        dataBroker.endCrawlStatistics("timeStamp = " + new Timestamp(System.currentTimeMillis()) + ", took " + ((System.currentTimeMillis() - serviceStartTime) / 1000)
                + " seconds", serviceStartTime, System.currentTimeMillis());
    }

    @Override
    protected String getLogger() {
        return "datastoreexecutor.databroker.CrawlerManagerService";
    }

    @Override
    protected int getMaxBatchRequestors() {
        return archiverSettings.getMaxRequestorChildren();
    }

    @Override
    protected int getMaxRecordsToProcess() {
        // The archiver "batch size" setting is the total record limit per case type, not the size
        // of one batch.
        return archiverSettings.getBatchSize();
    }

    @Override
    protected int getMaxBatchSize() {
        // The "commit size" setting sets the number of keys in each crawler batch.
        return archiverSettings.getCommitSize();
    }
}
