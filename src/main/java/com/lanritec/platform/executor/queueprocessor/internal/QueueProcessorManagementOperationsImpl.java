/*
 * Implements the management operations for queue processors. It builds summary and detail pages
 * for display, requeues and removes broken items, removes or defers delayed items, starts traces,
 * and starts, stops, queries, measures lag of and clears processors. Each processor's settings
 * come from the config manager and its running state from the data flow layer. Lag and broker
 * checks come from the data set operations, and throughput from the throughput utilities. Broken
 * and delayed items are read and changed on the thread's database, through SQL built from the
 * constants below or through list specifications. Summary lookups record failures on a shared
 * status property instead of throwing, while the requeue and remove-all operations check the
 * processor name against the config manager before touching the database.
 */
package com.lanritec.platform.executor.queueprocessor.internal;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.inject.Inject;
import org.apache.commons.lang.StringUtils;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.PRDataProviderForModules;
import com.lanritec.belvarex.data.external.access.BasicListSpecification;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.access.ListCondition;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.ResultIteratorResultPackager;
import com.lanritec.belvarex.priv.database.ResultPageIterator;
import com.lanritec.belvarex.pub.TimeCounter;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.DedicatedQueueProcessor;
import com.lanritec.belvarex.pub.context.PRQueueException;
import com.lanritec.belvarex.pub.context.QueueProcessorManagementOperationsException;
import com.lanritec.belvarex.pub.context.QueueProcessorTraceException;
import com.lanritec.belvarex.pub.context.StandardQueueProcessor;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.session.external.PRSessionProviderForModules;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestorForModules;
import com.lanritec.belvarex.session.external.mgmt.QueueProcessorInstanceProvider;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorConfig;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorDataSetOperations;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorDataflowManagement;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorManagementOperations;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorStatus;
import com.lanritec.platform.executor.queueprocessor.internal.config.QueueProcessorConfigImpl;
import com.lanritec.platform.executor.queueprocessor.internal.config.QueueProcessorConfigManager;
import com.lanritec.platform.executor.queueprocessor.internal.trace.IQueueProcessorTraceManager;
import com.lanritec.platform.executor.queueprocessor.internal.trace.QueueProcessorTraceInfo;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The collaborators are assigned only in the constructor and never reassigned afterwards, so calls
 * share them but keep no other state between calls.
 */
public class QueueProcessorManagementOperationsImpl implements
        QueueProcessorManagementOperations {

    /**
     * Key on each info row for the number of messages processed in the last hour. It is written
     * either from the throughput data or as a placeholder when the throughput job is stale.
     */
    public static final String PX_NUM_OF_PROCESSED_MESSAGES_LAST_HOUR =
            "pxNumOfProcessedMessagesLastHour";
    private static final LogHelper LOGGER = new LogHelper(
            "QueueProcessorManagementOperations");

    /**
     * The summary writes this to pyOperationStatus before any lookup, and the helpers only ever
     * write FAILURE. One failed lookup therefore decides the final status.
     */
    static final String SUCCESS = "Success";

    static final String FAILURE = "Failure";

    private static final String VERSION = ModuleVersion
            .register("$Id:$");

    static final String DISABLED = "Disabled";
    static final String ENABLED = "Enabled";
    /**
     * Path to the first result row of a count page. It matches the "count" alias in
     * BROKEN_ITEMS_COUNT_SQL, so the integer can be read straight from the page that executeRDB
     * fills.
     */
    static final String BROKEN_ITEMS_COUNT = ".pxResults(1).count";
    static final String SCHEDULED_ITEMS_COUNT = ".pxResults(1).count";
    static final String PX_RESULTS = ".pxResults";
    /**
     * Class of broken items. It is used both in the {CLASS:...} placeholders of the SQL and as the
     * prefix when instance keys are built from message IDs.
     */
    private static final String className =
            "System-Message-QueueProcessor-BrokenItem";
    private static final String qpColumnName = "pzQueueProcessorName";
    private static final String activityColumnName = "pzActivityToRun";
    private static final String itemStatus = "pyItemStatus";
    /**
     * Name of the page whose pyPreparedValues the delete statements reference. Both remove-all
     * methods create their page under this exact name so that the placeholders in REMOVEALL_*
     * point at it.
     */
    private static final String removeAllMsgPage = "removeBrokenMsgPage";
    /**
     * The count SQL refers to this page name, so getBrokenMessagesCount must create its page under
     * it.
     */
    static final String brokenMsgsCountPage = "brokenMessagesCountPage";
    static final String scheduledMsgsCountPage = "scheduledMessagesCountPage";
    /**
     * Only delayed items whose pyItemStatus equals this value are counted, removed or deferred. It
     * is written into REMOVEALL_DELAYED_QUERY as a literal rather than as a prepared value.
     */
    private static final String scheduledStatus = "SCHEDULED";

    /**
     * Deletes the broken items of one processor that belong to one activity, with the processor
     * name taken from pyPreparedValues(1) and the activity from pyPreparedValues(2). Chosen for
     * the standard processor, whose broken items are grouped by activity.
     */
    static final String REMOVEALL_WITH_ACT_QUERY =
            "DELETE FROM {CLASS:" + className + "} WHERE " + qpColumnName
                    + " = {" + removeAllMsgPage + ".pyPreparedValues(1)}" + " AND "
                    + activityColumnName + " = {" + removeAllMsgPage
                    + ".pyPreparedValues(2)}";

    /**
     * Deletes every broken item of one processor, whatever its activity. Chosen for dedicated
     * processors, which validation requires to have a blank activity.
     */
    static final String REMOVEALL_WITHOUT_ACT_QUERY =
            "DELETE FROM {CLASS:" + className + "} WHERE " + qpColumnName
                    + " = {" + removeAllMsgPage + ".pyPreparedValues(1)}";
    /**
     * Removes only the SCHEDULED delayed items of one processor. Delayed items in any other status
     * stay in place.
     */
    static final String REMOVEALL_DELAYED_QUERY =
            "DELETE FROM {CLASS:" + "System-Message-QueueProcessor-DelayedItem"
                    + "} WHERE " + qpColumnName + " = {" + removeAllMsgPage
                    + ".pyPreparedValues(1)}" + " AND " + itemStatus + " = '"
                    + scheduledStatus + "'";

    /**
     * Counts broken items for the processor named in brokenMessagesCountPage.pyPreparedValues(1).
     * The single result row lands under .pxResults(1).
     */
    static final String BROKEN_ITEMS_COUNT_SQL =
            "SELECT count(pzInsKey) AS \"count\" FROM {CLASS:" + className
                    + "} WHERE " + qpColumnName + " = {" + brokenMsgsCountPage
                    + ".pyPreparedValues(1)}";

    /**
     * Counts only SCHEDULED delayed items for the processor named in
     * scheduledMessagesCountPage.pyPreparedValues(1).
     */
    static final String SCHEDULED_ITEMS_COUNT_SQL =
            "SELECT count(pzInsKey) AS \"count\" FROM {CLASS:"
                    + "System-Message-QueueProcessor-DelayedItem" + "} where " + qpColumnName
                    + " = {" + scheduledMsgsCountPage
                    + ".pyPreparedValues(1)} AND pyItemStatus = 'SCHEDULED'";

    /**
     * One minute, which is 60000 ms. It becomes the TimeCounter limit for a dedicated processor
     * trace.
     */
    public static final long waitTimeForTracer_DedicatedQP = TimeUnit.MILLISECONDS
            .convert(1, TimeUnit.MINUTES);
    /**
     * Thirty minutes, which is 1800000 ms. It becomes the TimeCounter limit for a standard
     * processor trace.
     */
    public static final long waitTimeForTracer_StandardQP = TimeUnit.MILLISECONDS
            .convert(30, TimeUnit.MINUTES);

    /**
     * This evaluates to the plain number 4 and is compared with a count of whole minutes, not
     * milliseconds.
     */
    private static final long MAX_TIME_INTERVAL_BETWEEN_THROUGHPUT_JS_RUNS =
            TimeUnit.MINUTES.toMinutes(4); // 4 min

    private QueueProcessorConfigManager qpConfigManager;
    private QueueProcessorDataSetOperations qpDataSetOperations;
    private QueueProcessorDataflowManagement dataflowManagement;
    private IQueueProcessorTraceManager qpTrace;
    private PRDataProviderForModules dataProvider;
    private QueueProcessorThroughputUtilsImpl throughputUtils;
    /**
     * Used only by getLag, to put a time limit on the lag lookup for all processors.
     */
    private CircuitBreaker circuitBreaker;
    /**
     * Passed to each new LagCalculator, which needs it for its BatchTask base.
     */
    private PRSessionProviderForModules sessionProvider;

    /**
     * Guice injects all collaborators. The data flow parameter arrives as systemOperations and is
     * stored in dataflowManagement.
     */
    @Inject
    public QueueProcessorManagementOperationsImpl(QueueProcessorConfigManager qpConfigManager,
                                                  QueueProcessorDataSetOperations qpDataSetOperations,
                                                  IQueueProcessorTraceManager qpTrace,
                                                  QueueProcessorDataflowManagement systemOperations,
                                                  PRDataProviderForModules dataProvider,
                                                  QueueProcessorThroughputUtilsImpl throughputUtils,
                                                  CircuitBreaker circuitBreaker,
                                                  PRSessionProviderForModules sessionProvider) {
        this.qpConfigManager = qpConfigManager;
        this.qpDataSetOperations = qpDataSetOperations;
        this.dataflowManagement = systemOperations;
        this.qpTrace = qpTrace;
        this.dataProvider = dataProvider;
        this.throughputUtils = throughputUtils;
        this.circuitBreaker = circuitBreaker;
        this.sessionProvider = sessionProvider;
    }

    /**
     * Writes four things onto the caller's page: the pxQueueProcessorInfo row list,
     * pyOperationStatus, pyIsStreamServiceAvailable and pzIsQPThroughputCalculatorJobRunning.
     * State and the broken and scheduled counts are fetched per row by
     * populateQueueProcessorInfoToPage, while throughput, processed records and lag are fetched
     * once for all rows.
     */
    @Override
    public void getQueueProcessorSummary(final PublicAPI tools, final ClipboardPage page) {
        // Builds the summary list on the page. pyOperationStatus starts as Success and any single
        // failed lookup (state, counts, lag, processed records) turns it to Failure without
        // stopping the remaining rows.
        final Collection<QueueProcessorConfig> configs = qpConfigManager.getConfigs();
        final Iterator<QueueProcessorConfig> itr = configs.iterator();
        int insertAtPosition = 1;

        final ClipboardProperty qpInfoListProp = page.getProperty("pxQueueProcessorInfo");
        // Clearing first means that calling this again on the same page replaces the rows instead
        // of appending to them.
        qpInfoListProp.clearValue();

        final ClipboardProperty operationStatusProp = page.getProperty("pyOperationStatus");
        // Set before any lookup runs, because the lookups below can only downgrade the status to
        // FAILURE.
        operationStatusProp.setValue(SUCCESS);

        page.putString("pyIsStreamServiceAvailable", String.valueOf(isStreamServiceAvailable(tools)));

        // One throughput snapshot serves both the staleness check and every row's throughput and
        // last-hour values, so all rows see the same data.
        QueueProcessorThroughput qpThroughput = throughputUtils
                .getThroughput(tools);
        boolean isJSRunning = isThroughputJobRunning(qpThroughput);

        HashMap<String, Integer> recordsProcessedLatest = new HashMap<>();
        // Per-queue processed counts are fetched only when the throughput job has reported
        // recently. Otherwise the map stays empty and the loop writes "--" and "" instead.
        if (isJSRunning) {
            // The status property is passed in here as well, so this lookup also reports into the
            // same pyOperationStatus.
            recordsProcessedLatest = throughputUtils.getRecordsProcessedByAllQPsTillNow(tools,
                    operationStatusProp);
        }

        // Lag for all queues is computed once, under the circuit breaker's 30 second limit,
        // instead of once per row. On timeout the map is empty and every row reports a failure.
        Map<String, Long> lagMap = getLag(configs);

        while(itr.hasNext()) {
            final QueueProcessorConfig config = itr.next();
            final String queueName = config.getQueueName();
            final ClipboardPage eachQueueProcessorInfoPage = populateQueueProcessorInfoToPage(
                    config, operationStatusProp, tools);

            // A queue with no entry, such as any queue after a lag timeout, yields null here
            // rather than a number.
            Long lag = lagMap.get(queueName);
            // -1 marks a lag that could not be retrieved
            if (lag == null || lag == -1L) {
                operationStatusProp.setValue(FAILURE);
            }
            // Any negative lag is shown as "-", so only -1 flips the status to failure while other
            // negative values are only hidden.
            eachQueueProcessorInfoPage.putString("pxLag", (lag == null || lag < 0) ? "-" : getStringValue(lag));

            // The map lookup is null for a queue the throughput data does not know, and the helper
            // then writes 0.
            if (isJSRunning) {
                setNumberOfMessagesProcessedLastHour(qpThroughput, eachQueueProcessorInfoPage, queueName,
                        recordsProcessedLatest.get(queueName));

                eachQueueProcessorInfoPage.putString("pxThroughput",
                        String.valueOf(qpThroughput.getMaxThroughputAttained(queueName)));
            } else {
                eachQueueProcessorInfoPage.putString("pxThroughput", "--");
                eachQueueProcessorInfoPage.putString(PX_NUM_OF_PROCESSED_MESSAGES_LAST_HOUR, "");
            }

            // Rows go in at insertAtPosition, which stays 1 until the standard processor row is
            // added. Each earlier row is pushed down by the next one, so queues seen before
            // "pzStandardProcessor" appear in reverse order ahead of the rest.
            qpInfoListProp.add(insertAtPosition, eachQueueProcessorInfoPage);

            // After the standard processor row is placed, later rows go in at position 2. With
            // configs A, pzStandardProcessor, B, C the list ends as pzStandardProcessor, C, B, A.
            if (queueName.equals("pzStandardProcessor")) {
                insertAtPosition++;
            }
        }

        // Reports the same staleness decision that chose between real throughput values and the
        // placeholders above.
        page.putString("pzIsQPThroughputCalculatorJobRunning", String.valueOf(isJSRunning));
    }

    /**
     * Builds a single row without adding it to any list. Unlike the summary, it reads lag directly
     * with no circuit breaker, lets state lookup exceptions propagate, and leaves out the broken
     * and scheduled counts.
     */
    @Override
    public ClipboardPage getQueueProcessorDetails(final PublicAPI tools, final String queueProcessorName) {

        final QueueProcessorConfigImpl config = qpConfigManager.getConfig(queueProcessorName);
        // An unknown name fails here with IllegalStateException whose message is "Missing <name>
        // configuration."
        Preconditions.checkState(null != config, "Missing %s configuration.", queueProcessorName);

        String qpName = config.getQueueName();
        // The nested config page carries the processor's maximum thread count and enabled flag
        // into pzQueueProcessorConfig.
        final ClipboardPage qpConfig = tools.createPage("Rule-Async-QueueProcessor", "");
        qpConfig.getProperty("pyMaxThreads").setValue(config.getMaxThreads());
        qpConfig.getProperty("pyIsEnabled").setValue(config.isEnabled());

        final ClipboardPage queueRow = tools.createPage(
                "Data-SystemOperations-QueueProcessor-QueueProcessorInfo", "");
        queueRow.putPage("pzQueueProcessorConfig", qpConfig);

        queueRow.putString("pxNodeType", config.getAssociatedNodeType());
        // The standard processor has no single queue class, so "-" is shown in its place.
        if (qpName.equals("pzStandardProcessor")) {
            queueRow.putString("pxQueueClass", "-");
        } else {
            queueRow.putString("pxQueueClass", config.getQueueClass());
        }

        queueRow.putString("pxQueueProcessorName", qpName);

        // The state is stored through toString here, whereas populateQueueProcessorInfoToPage
        // stores getName.
        queueRow.putString("pxQueueProcessorState",
                getQueueProcessorState(tools, qpName, config.isEnabled()).toString());

        queueRow.putString("pzInsKey", config.getInsKey());

        long lag = qpDataSetOperations.getLag(tools, config);
        // A negative lag means it could not be obtained and is shown as "-".
        queueRow.putString("pxLag", (lag < 0) ? "-" : getStringValue(lag));

        QueueProcessorThroughput qpThroughput = throughputUtils.getThroughput(tools);
        boolean isJSRunning = isThroughputJobRunning(qpThroughput);

        // The processed count is fetched even when the job is stale. The condition below then
        // ignores it.
        int recordsProcessed = throughputUtils.getRecordsProcessedByQP(tools, qpName);
        // When the throughput job is stale or no records were processed, both throughput and
        // last-hour count are shown as "0". Otherwise pxThroughput is filled as in the summary.
        if (!isJSRunning || recordsProcessed <= 0) {
            queueRow.putString("pxThroughput", "0");
            queueRow.putString(PX_NUM_OF_PROCESSED_MESSAGES_LAST_HOUR, "0");
        } else {
            setNumberOfMessagesProcessedLastHour(qpThroughput, queueRow, qpName, recordsProcessed);
            queueRow.putString("pxThroughput",
                    String.valueOf(qpThroughput.getMaxThroughputAttained(qpName)));
        }

        return queueRow;
    }

    /**
     * The last-hour value is the current total minus the total recorded one hour back, floored at
     * 0. For example, 1200 now and 900 an hour back gives 300, while 800 now and 900 back gives 0.
     * A null total also gives 0.
     */
    private void setNumberOfMessagesProcessedLastHour(QueueProcessorThroughput qpThroughput,
            final ClipboardPage eachQueueProcessorInfoPage, String queueName, Integer recordsProcessed) {
        if (recordsProcessed != null) {
            long messagesProcessedLastHour = qpThroughput.getRecordsProcessedOneHourBack(queueName);
            eachQueueProcessorInfoPage.putString(PX_NUM_OF_PROCESSED_MESSAGES_LAST_HOUR,
                    String.valueOf(
                            recordsProcessed - messagesProcessedLastHour > 0 ? recordsProcessed
                                    - messagesProcessedLastHour : 0));
        } else {
            eachQueueProcessorInfoPage.putString(PX_NUM_OF_PROCESSED_MESSAGES_LAST_HOUR,
                    String.valueOf(0));
        }
    }

    /**
     * The throughput job counts as running only if it updated less than
     * MAX_TIME_INTERVAL_BETWEEN_THROUGHPUT_JS_RUNS (4) whole minutes ago. An update time of -1
     * means it never ran.
     */
    private boolean isThroughputJobRunning(QueueProcessorThroughput qpThroughput) {
        final long currentDateTime = System.currentTimeMillis();
        long updatedDateTime = qpThroughput.getUpdatedDateTime();
        if(updatedDateTime == -1) {
            return false;
        }

        // Example: an update 210000 ms old is 3 whole minutes, which is less than 4, so the job
        // counts as running.
        long millis = (currentDateTime - updatedDateTime);
        // toMinutes truncates, so an update 4 minutes 59 seconds old still counts as 4 and is
        // treated as stale.
        long minutes = TimeUnit.MILLISECONDS.toMinutes(millis);
        return minutes < MAX_TIME_INTERVAL_BETWEEN_THROUGHPUT_JS_RUNS;
    }

    /**
     * Returns a new row that is not yet in any list; the caller decides where to insert it.
     * Failures in the state or scheduled count lookups are recorded on status and do not throw,
     * and a database failure in the broken count is recorded the same way.
     */
    public ClipboardPage populateQueueProcessorInfoToPage(
            final QueueProcessorConfig config,
            final ClipboardProperty status,
            final PublicAPI tools) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Populating QueueProcessor info to Clipbaord.");
        }
        String qpName = config.getQueueName();
        final ClipboardPage queueRow = tools.createPage(
                "Data-SystemOperations-QueueProcessor-QueueProcessorInfo", "");

        queueRow.putString("pxNodeType", config.getAssociatedNodeType());
        if (qpName.equals("pzStandardProcessor")) {
            queueRow.putString("pxQueueClass", "-");
        } else {
            queueRow.putString("pxQueueClass", config.getQueueClass());
        }

        queueRow.putString("pxQueueProcessorName", qpName);
        // getName gives the display name of the state, which is INCONSISTENT's name when the
        // lookup threw.
        queueRow.putString(
                "pxQueueProcessorState",
                getQueueProcessorState(tools, qpName, config.isEnabled(), status).getName());
        // The integer count is widened to long so that getStringValue can format it.
        queueRow.putString("pxNumOfBrokenMessages",
                getStringValue(getBrokenMessagesCount(qpName, tools, status)));

        queueRow.putString("pxNumOfScheduledMessages",
                getStringValue(getScheduledMessagesCount(config.getQueueName(), tools, status)));

        queueRow.putString("pzInsKey", config.getInsKey());

        return queueRow;
    }

    @Override
    public boolean isStreamServiceAvailable(final PublicAPI tools) {
        return qpDataSetOperations.hasEnoughActiveBrokers(tools);
    }

    /**
     * Never throws. Any exception from the status lookup marks the operation failed and reports
     * the processor as INCONSISTENT.
     */
    private QueueProcessorStatus getQueueProcessorState(PublicAPI tools, String queueProcessorName, boolean isEnabled,
            ClipboardProperty status) {
        QueueProcessorStatus retVal;
        try {
            retVal = getQueueProcessorState(tools, queueProcessorName, isEnabled);
        } catch (Exception e) {
            status.setValue(FAILURE);
            LOGGER.error(e, "Unable to get state of %s queue processor ,so moving queue processor to inconsistent state ", queueProcessorName);
            retVal = QueueProcessorStatus.INCONSISTENT;
        }
        return retVal;
    }

    /**
     * Any exception from the data flow layer passes straight through. Callers that must not fail
     * use the overload that takes a status property.
     */
    private QueueProcessorStatus getQueueProcessorState(PublicAPI tools, String queueProcessorName,
            boolean isEnabled) {
        // A disabled processor is reported as DISABLED without asking the data flow layer.
        if (!isEnabled) {
            return QueueProcessorStatus.DISABLED;
        }
        return dataflowManagement.getQueueProcessorStatus(tools, queueProcessorName);
    }

    private String getStringValue(long value) {
        return String.valueOf(value);
    }

    /**
     * Any exception from the query is logged and the count is still read from the page, so the
     * result reflects whatever the page holds after a failed query.
     */
    private int getScheduledMessagesCount(String qpName, PublicAPI tools, ClipboardProperty status) {
        // The page name must be scheduledMsgsCountPage because SCHEDULED_ITEMS_COUNT_SQL reads its
        // prepared value through that name.
        final ClipboardPage page = tools.createPage("Code-Pega-List", scheduledMsgsCountPage);
        page.putString(".pyPreparedValues(1)", qpName);
        try {
            executeQuery(tools, page, SCHEDULED_ITEMS_COUNT_SQL);
        } catch (Exception e) {
            status.setValue(FAILURE);
            LOGGER.error(e, "Exception in executeRDB()");
        }

        // SCHEDULED_ITEMS_COUNT has the same path as BROKEN_ITEMS_COUNT; the two counts are kept
        // apart only by using different pages.
        return page.getInteger(SCHEDULED_ITEMS_COUNT);
    }

    /**
     * Runs the lag lookup as a batch task through the circuit breaker. If the task has not
     * finished within 30000 ms, an empty map is returned and callers treat every queue's lag as
     * missing.
     */
    private Map<String, Long> getLag(Collection<QueueProcessorConfig> qpConfigs) {
        // A new calculator is built on every call, so the result map of one call is never seen by
        // another.
        LagCalculator lagCalculator = new LagCalculator(qpDataSetOperations, qpConfigs, sessionProvider);
        // The call is bounded at 30000 ms. Completion is checked only afterwards, through
        // isFinished.
        circuitBreaker.tryAndExecute(lagCalculator, 30000L);
        if (lagCalculator.isFinished()) {
            return lagCalculator.getLagMap();
        } else {
            return Collections.emptyMap();
        }
    }

    /**
     * Batch task that fetches lag for a set of configs in one call. getLagMap stays null until
     * execute has run, so callers check isFinished first.
     */
    static class LagCalculator extends BatchTask {
        /**
         * Filled by execute. It stays null until the task has run.
         */
        Map<String, Long> retMap;
        QueueProcessorDataSetOperations qpDataSetOperations;
        Collection<QueueProcessorConfig> qpConfigs;
        PRSessionProviderForModules sessionProvider;

        public LagCalculator(QueueProcessorDataSetOperations qpDataSetOperations, Collection<QueueProcessorConfig> qpConfigs, PRSessionProviderForModules sessionProvider) {
            // The session provider goes to the BatchTask base and is also kept in a field.
            super(sessionProvider);
            this.qpDataSetOperations = qpDataSetOperations;
            this.qpConfigs = qpConfigs;
            this.sessionProvider = sessionProvider;
        }

        public Map<String, Long> getLagMap() {
            return retMap;
        }

        @Override
        public void execute(PublicAPI tools) {
            // One call covers every config. The summary looks rows up in the result by queue name.
            retMap = qpDataSetOperations.getLag(tools, qpConfigs);
        }
    }


    /**
     * Only DatabaseException is caught here, unlike the scheduled count, so other exceptions from
     * the query escape to the caller.
     */
    private int getBrokenMessagesCount(String qpName, PublicAPI tools, ClipboardProperty status) {

        // The page name must match brokenMsgsCountPage for the placeholder in
        // BROKEN_ITEMS_COUNT_SQL to resolve.
        final ClipboardPage page = tools.createPage("Code-Pega-List",
                brokenMsgsCountPage);

        page.putString(".pyPreparedValues(1)", qpName);
        try {
            executeQuery(tools, page, BROKEN_ITEMS_COUNT_SQL);
        } catch (DatabaseException e) {
            status.setValue(FAILURE);
            LOGGER.error(e, "Exception in executeRDB()");
        }

        // Reads the count from the first result row through the shared .pxResults(1).count path.
        return page.getInteger(BROKEN_ITEMS_COUNT);
    }

    @Override
    public void requeueAllBrokenMessages(final String queueProcessorName, String activityName, PublicAPI tools,
            QueueProcessorInstanceProvider qpInstanceProvider)
            throws DatabaseException, QueueProcessorManagementOperationsException {
        requeueAllBrokenMessages(PREngineProvider.getDataForModules(), queueProcessorName, activityName, tools, qpInstanceProvider);
    }

    @VisibleForTesting
    void requeueAllBrokenMessages(PRDataProviderForModules prDataProvider, final String queueProcessorName, String activityName, PublicAPI tools,
            QueueProcessorInstanceProvider qpInstanceProvider)
            throws DatabaseException, QueueProcessorManagementOperationsException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Requeueing all broken messages of %s queue processor",
                    queueProcessorName);
        }
        try {
            validateQPNameAndActivity(queueProcessorName, activityName);
        } catch (QueueProcessorManagementOperationsException e) {
            LOGGER.error(e.getMessage(), e);
            throw e;
        }

        boolean isStandardQP = isStandardQP(queueProcessorName);

        // A DatabaseException while listing propagates before the try block, so no iterator exists
        // yet and nothing needs closing.
        ResultIteratorResultPackager resultIteratorPackager = getListOfAllMessageIds(prDataProvider,
                queueProcessorName, activityName, tools, isStandardQP);

        final ResultPageIterator iter = resultIteratorPackager.getResultIter();
        try {
            // The iterator is read while messages are repaired. It is closed in finally even when
            // a repair throws, and a PRQueueException stops the run partway.
            if (isStandardQP) {
                requeueAllToStandardQP(qpInstanceProvider, iter);
            } else {
                requeueAllToDedicatedQP(queueProcessorName, qpInstanceProvider, iter);
            }
        } catch (PRQueueException ex) {
            LOGGER.error(ex.getMessage(), ex);
            throw new QueueProcessorManagementOperationsException(
                    "Failed to requeue broken items.", ex);
        } finally {
            // Closing the packager releases the streamed result iterator on success and on failure
            // alike.
            resultIteratorPackager.close();
        }
    }

    /**
     * Lists only message IDs of broken items for the processor, narrowed to the activity for the
     * standard processor. Fetch size 500 streams the rows, and a max result count of 0 is passed
     * so the list is not capped at a fixed number.
     */
    private ResultIteratorResultPackager getListOfAllMessageIds(PRDataProviderForModules prDataProvider, final String queueProcessorName,
            String activityName, PublicAPI tools, boolean isStandardQP) throws DatabaseException {
        // The list runs on the current thread's database, the same one used by the other database
        // operations here.
        final Database db = tools.getThread().getDatabase();
        BasicListSpecification blsContents =
                prDataProvider.ctorBasicListSpecification(className, null, false, false, db);
        blsContents.addCondition(qpColumnName,
                ListCondition.Operator.EQUALS, queueProcessorName);
        // Only pzMessageID is fetched, because repair needs nothing but the ID.
        blsContents.setOutputProperties(
                new String[] { "pzMessageID" });

        if (isStandardQP) {
            blsContents.addCondition(activityColumnName,
                    ListCondition.Operator.EQUALS, activityName);
        }
        blsContents.setFetchSize(500);
        blsContents.setMaxResultCount(0);
        ResultIteratorResultPackager resultIteratorPackager = blsContents
                .getResultIteratorPackager();
        ((EngineDatabase) db).list(blsContents, resultIteratorPackager);
        return resultIteratorPackager;
    }

    /**
     * Exact, case-sensitive match against "pzStandardProcessor". Callers validate the name first,
     * so a blank name is rejected before this check runs.
     */
    private boolean isStandardQP(final String queueProcessorName) {
        return queueProcessorName
                .equals("pzStandardProcessor");
    }

    @Override
    public void requeueBrokenMessages(String qpName, PublicAPI tools,
            QueueProcessorInstanceProvider qpInstanceProvider,
            String... msgIDs) throws QueueProcessorManagementOperationsException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(
                    "Requeueing broken messages of %s queue processor.  Messages: %s",
                    qpName, Arrays.toString(msgIDs));
        }

        try {
            validateQPName(qpName);
            if (isStandardQP(qpName)) {
                requeueToStandardQP(qpInstanceProvider, msgIDs);
            } else {
                requeueToDedicatedQP(qpName, qpInstanceProvider, msgIDs);
            }
        } catch (QueueProcessorManagementOperationsException e) {
            LOGGER.error(e.getMessage(), e);
            throw e;
        } catch (PRQueueException ex) {
            LOGGER.error(ex.getMessage(), ex);
            throw new QueueProcessorManagementOperationsException(
                    "Exception while trying to requeue broken items.", ex);
        }
    }

    /**
     * The standard processor instance is fetched once and then used for every ID.
     */
    private void requeueToStandardQP(
            QueueProcessorInstanceProvider qpInstanceProvider,
            String[] msgIDs) {
        StandardQueueProcessor standardQP = qpInstanceProvider.getStandardQueueProcessor();
        for (String msgId : msgIDs) {
            standardQP.repair(msgId);
        }
    }

    private void requeueAllToStandardQP(
            QueueProcessorInstanceProvider qpInstanceProvider,
            ResultPageIterator iter) throws DatabaseException {
        StandardQueueProcessor standardQP = qpInstanceProvider.getStandardQueueProcessor();
        while (iter.hasNext()) {
            // Each row holds pzMessageID, the only output property requested by
            // getListOfAllMessageIds.
            ClipboardPage pageValue = (ClipboardPage) iter.next();
            String messageId = pageValue.getString("pzMessageID");
            standardQP.repair(messageId);
        }
    }

    private void requeueToDedicatedQP(String qpName,
            QueueProcessorInstanceProvider qpInstanceProvider, String[] msgIDs) {
        // The dedicated processor is looked up by name once, before the loop.
        DedicatedQueueProcessor dedicatedQP = qpInstanceProvider.getDedicatedQueueProcessor(qpName);
        for (String msgId : msgIDs) {
            dedicatedQP.repair(msgId);
        }
    }

    private void requeueAllToDedicatedQP(String qpName,
            QueueProcessorInstanceProvider qpInstanceProvider, ResultPageIterator iter)
            throws DatabaseException {
        DedicatedQueueProcessor dedicatedQP = qpInstanceProvider.getDedicatedQueueProcessor(qpName);
        while (iter.hasNext()) {
            ClipboardPage pageValue = (ClipboardPage) iter.next();
            String messageId = pageValue.getString("pzMessageID");
            dedicatedQP.repair(messageId);
        }
    }

    @Override
    public void removeAllBrokenMessages(String queueProcessorName, String activityName, PublicAPI tools)
            throws DatabaseException, QueueProcessorManagementOperationsException {
        removeBrokenMessages(queueProcessorName, activityName, tools);
    }

    /**
     * Validates the name and activity, then runs one DELETE statement. The statement chosen
     * depends on whether this is the standard processor.
     */
    private void removeBrokenMessages(final String queueProcessorName, String activityName, PublicAPI tools)
            throws DatabaseException, QueueProcessorManagementOperationsException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Removing all broken messages of "
                                 + queueProcessorName + " queue processor from database.");
        }
        try {
            validateQPNameAndActivity(queueProcessorName, activityName);
        } catch (QueueProcessorManagementOperationsException e) {
            LOGGER.error(e.getMessage(), e);
            throw e;
        }
        // The page is created under removeAllMsgPage because the DELETE statements refer to it by
        // that name.
        final ClipboardPage resultsPage = tools.getThread().createPage(
                "Code-Pega-List", removeAllMsgPage);

        // pyMaxRecords of 0 is set before the statement runs so the result page is not limited to
        // a fixed row count.
        resultsPage.getProperty("pyMaxRecords").setValue(0);
        resultsPage.putString(".pyPreparedValues(1)", queueProcessorName);
        // The second prepared value is read only by REMOVEALL_WITH_ACT_QUERY. For dedicated
        // processors it holds the blank activity that validation allows.
        resultsPage.putString(".pyPreparedValues(2)", activityName);

        try {
            String sqlQuery = isStandardQP(queueProcessorName)
                ? REMOVEALL_WITH_ACT_QUERY : REMOVEALL_WITHOUT_ACT_QUERY;

            executeQuery(tools, resultsPage, sqlQuery);
        } catch (DatabaseException e) {
            LOGGER.error("Failed to delete QueueItem from database.", e);
            throw e;
        }
    }

    /**
     * Every SQL statement here goes through executeRDB on the thread's database. The given page
     * supplies the prepared values and receives any results.
     */
    private static void executeQuery(final PublicAPI tools,
            final ClipboardPage resultsPage, String sqlQuery)
            throws DatabaseException {
        tools.getThread().getDatabase().executeRDB(sqlQuery, resultsPage);
    }

    @Override
    public void removeBrokenMessages(final PublicAPI tools, final String... msgIDs)
            throws DatabaseException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(
                    "Removing selected broken messages from database. Messages: "
                            + Arrays.toString(msgIDs));
        }
        for (String msgID : msgIDs) {
            // Each message ID is turned into a broken item instance key before the delete.
            removeMessageFromDB(getInsKeyFromMsgID(className, msgID), tools);
        }
    }

    /**
     * Builds the instance key as upper-cased class name, a space, then the upper-cased message ID.
     * For example class "A-B" and ID "x1" give "A-B X1".
     */
    private String getInsKeyFromMsgID(String classname, String msgID) {
        return classname.toUpperCase() + " " + msgID.toUpperCase();
    }

    private void removeMessageFromDB(final String pzInsKey, final PublicAPI tools)
            throws DatabaseException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Removing page with pzInskey = %s from database ",
                    pzInsKey);
        }
        try {
            // Deletes by instance key on the thread's database. Failures are logged and rethrown
            // unchanged.
            tools.getThread().getDatabase().delete(pzInsKey, true, false, false, null);
        } catch (DatabaseException e) {
            LOGGER.error("Failed to remove broken QueueItem from database.", e);
            throw e;
        }
    }

    private void validateQPNameAndActivity(final String qpName, String activityName)
            throws QueueProcessorManagementOperationsException {

        validateQPName(qpName);

        // The standard processor needs a non-blank activity; any other processor must have a blank
        // one. Both cases reject otherwise.
        if ((isStandardQP(qpName) && StringUtils.isBlank(activityName))
                || (!isStandardQP(qpName) && StringUtils.isNotBlank(activityName))) {
            throw new QueueProcessorManagementOperationsException(
                    "Invalid activity Name : " + activityName + " for "
                            + qpName + " queue processor.");

        }
    }

    private void validateQPName(final String qpName)
            throws QueueProcessorManagementOperationsException {
        // Names that are blank or have no registered configuration are rejected.
        if (StringUtils.isBlank(qpName)
                || qpConfigManager.getConfig(qpName) == null) {
            throw new QueueProcessorManagementOperationsException(
                    "Invalid QueueProcessor Name : " + qpName);
        }
    }

    @Override
    public String traceDedicatedQueueProcessor(String queueProcessorName,
            PublicAPI tools) throws QueueProcessorTraceException {
        QueueProcessorConfig config = qpConfigManager.getConfig(queueProcessorName);
        if (config != null) {
            QueueProcessorTraceInfo info = createQueueProcessorTraceInfo(tools, queueProcessorName);
            return qpTrace.trace(buildKeyForDedicatedQueueProcessor(queueProcessorName),
                    info, new TimeCounter(waitTimeForTracer_DedicatedQP));
        }
        throw new QueueProcessorTraceException(
                "No such queue processor registered with name: "
                        + queueProcessorName);
    }

    private QueueProcessorTraceInfo createQueueProcessorTraceInfo(PublicAPI tools, String queueProcessorName) {
        // The requestor ID comes from the SourceRequestor parameter and the node ID from the
        // current requestor's node.
        final String requestorID = tools.getParamValue("SourceRequestor");
        final String nodeID = tools.getRequestor().getNode().getNodeUniqueID();
        return new QueueProcessorTraceInfo(requestorID, nodeID, queueProcessorName);
    }

    private String buildKeyForDedicatedQueueProcessor(String qpName) {
        return qpName;
    }

    @Override
    public String traceStandardQueueProcessor(String activityName,
            PublicAPI tools) throws QueueProcessorTraceException {
        String traceKey = buildKeyForStandardQueueProcessor(activityName);
        QueueProcessorTraceInfo info = createQueueProcessorTraceInfo(tools, traceKey);
        return qpTrace.trace(traceKey, info, new TimeCounter(
                waitTimeForTracer_StandardQP));
    }

    @Override
    public void stopTraceRequest(String requestorID) {
       // Passes the requestor ID unchanged to the trace manager.
       qpTrace.stopTraceRequest(requestorID);
    }

    private String buildKeyForStandardQueueProcessor(String activityName) {
        return "pzStandardProcessor!" + activityName;
    }

    @Override
    public void removeAllDelayedMessages(String queueProcessorName, PublicAPI tools)
            throws DatabaseException, QueueProcessorManagementOperationsException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Removing all delayed messages for QueueProcessor "
                                 + queueProcessorName);
        }
        removeDelayedMessages(queueProcessorName, tools);
    }

    /**
     * Only the name is validated, since delayed items are not grouped by activity. After that, one
     * DELETE statement removes every SCHEDULED item of the processor.
     */
    private void removeDelayedMessages(final String queueProcessorName, final PublicAPI tools)
            throws DatabaseException, QueueProcessorManagementOperationsException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Removing all delayed messages of "
                                 + queueProcessorName + " queue processor from database.");
        }
        try {
            validateQPName(queueProcessorName);
        } catch (QueueProcessorManagementOperationsException e) {
            LOGGER.error(e.getMessage(), e);
            throw e;
        }

        final ClipboardPage resultsPage = tools.getThread().createPage("Code-Pega-List", removeAllMsgPage);

        // 0 is set as the record limit before the statement runs, as in removeBrokenMessages.
        resultsPage.getProperty("pyMaxRecords").setValue(0);
        resultsPage.putString(".pyPreparedValues(1)", queueProcessorName);

        try {
            executeQuery(tools, resultsPage, REMOVEALL_DELAYED_QUERY);
        } catch (DatabaseException e) {
            LOGGER.error("Failed to remove all delayed QueueItems from database.", e);
            throw e;
        }
    }

    @Override
    public void removeDelayedMessages(final PublicAPI tools, final String... msgIDs)
            throws DatabaseException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Removing selected delayed messages from database.Messages: " + Arrays.toString(msgIDs));
        }
        Database database = tools.getThread().getDatabase();
        try {
            for (String msgID : msgIDs) {
                final String pzInsKey = getInsKeyFromMsgID("System-Message-QueueProcessor-DelayedItem", msgID);
                // The item is opened so its status can be checked before it is deleted.
                ClipboardPage message = database.open(pzInsKey, false);
                if (scheduledStatus.equals(message.getString(itemStatus))) {
                    database.deleteDeferred(pzInsKey, true, false, false, null);
                }

            }
            database.commit();
        } catch (DatabaseException e) {
            database.rollback();
            LOGGER.error("Failed to remove delayed queueitem from database.", e);
            throw e;
        }
    }

    @Override
    public void defer(final PublicAPI tools, final String... msgIDs) throws DatabaseException {

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Deferring selected delayed messages from database. messages : " + Arrays.toString(msgIDs));
        }
        final Database database = tools.getThread().getDatabase();
        for (String msgID : msgIDs) {
            try {
                final String pzInsKey = getInsKeyFromMsgID("System-Message-QueueProcessor-DelayedItem", msgID);
                ClipboardPage message = database.open(pzInsKey, false);
                // Items that are not SCHEDULED, or that belong to another tenant, are left
                // untouched and are not reported.
                if (scheduledStatus.equals(message.getString(itemStatus))
                        && isActionAllowedFromThisTenant(tools, message)) {
                    saveToBrokenItem(database, message);
                    removeDelayedMessageFromDB(database, pzInsKey);
                    database.commit();
                }
            } catch (DatabaseException e) {
                database.rollback();
                LOGGER.error("Failed to defer QueueItem from database.");
                throw e;
            }
        }
    }

    /**
     * Always true outside a multi-tenant environment. Inside one, the requestor's tenant ID hash
     * must equal the item's pzTenantId as a string, and the cast needs the thread's requestor to
     * be an IPRRequestorForModules.
     */
    private boolean isActionAllowedFromThisTenant(PublicAPI tools, ClipboardPage message) {
        return !dataProvider.isMultiTenantEnvironment() || (dataProvider.isMultiTenantEnvironment() &&
                (((IPRRequestorForModules) tools.getThread().getRequestor()).getTenantIDHash()
                        .equals(message.getProperty("pzTenantId").toString())));
    }

    private void removeDelayedMessageFromDB(Database database, String pzInsKey) throws DatabaseException {
        // Deferred delete of the delayed item. It takes effect with the same commit as the broken
        // item save.
        database.deleteDeferred(pzInsKey, false, true, false, null);
    }

    @Override
    public void deferAll(final PublicAPI tools, final String queueProcessorName) throws DatabaseException {

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Deferring all delayed messages for QueueProcessor " + queueProcessorName);
        }
        ResultIteratorResultPackager resultIteratorPackager = null;
        try {
            final Database db = tools.getThread().getDatabase();
            BasicListSpecification blsContents =
                    dataProvider.ctorBasicListSpecification("System-Message-QueueProcessor-DelayedItem", null, false, true, db);
            // With the list's tenant qualifier disabled, the per-row isActionAllowedFromThisTenant
            // check is what keeps deferral to the current tenant's items.
            blsContents.disableTenantQualifier();
            blsContents.addCondition(qpColumnName,
                    ListCondition.Operator.EQUALS, queueProcessorName);
            blsContents.addCondition(itemStatus,
                    ListCondition.Operator.EQUALS, scheduledStatus);

            blsContents.setFetchSize(500);
            blsContents.setMaxResultCount(0);
            resultIteratorPackager = blsContents.getResultIteratorPackager();
            ((EngineDatabase) db).list(blsContents, resultIteratorPackager);
            ResultPageIterator iter = resultIteratorPackager.getResultIter();
            while (iter.hasNext()) {
                ClipboardPage pageValue = (ClipboardPage) iter.next();
                String pzInsKey = pageValue.getString("pzInsKey");
                try {
                    if (isActionAllowedFromThisTenant(tools, pageValue)) {
                        saveToBrokenItem(db, pageValue);
                        removeDelayedMessageFromDB(db, pzInsKey);
                        // Commit after each item means a later failure rolls back only the current
                        // item, not earlier ones.
                        db.commit();
                    }
                } catch (DatabaseException e) {
                    db.rollback();
                    LOGGER.error("Failed to defer  QueueItem from database.");
                    throw e;
                }
            }
        } finally {
            // The packager is assigned inside the try block, so a failure before that point leaves
            // it null and there is nothing to close.
            if (resultIteratorPackager != null) {
                resultIteratorPackager.close();
            }
        }
    }

    /**
     * The broken item copy is saved deferred and becomes durable only with the caller's commit,
     * together with the delete of the delayed item.
     */
    private void saveToBrokenItem(Database database, ClipboardPage aMessagePage) throws DatabaseException {

        // The copy keeps the message's other properties. Only the class and the retry fields are
        // changed before it is saved.
        ClipboardPage aInstancePage = createMessageBrokenItemInstance(aMessagePage);

        database.saveDeferred(aInstancePage, false, true);
    }

    /**
     * To create an instance of broken message page with modified properties.
     */

    private ClipboardPage createMessageBrokenItemInstance(ClipboardPage aMessagePage) {

        // The copy is given the broken item class and its attempt and lock counters are reset, so
        // requeueing starts from zero attempts.
        ClipboardPage brokenQueueItemPage = aMessagePage.copy();

        // Changing pxObjClass to the broken item class is what makes the saved copy a broken item
        // rather than a delayed one.
        brokenQueueItemPage.putString("pxObjClass", className);
        brokenQueueItemPage.putString("pzAttempts", "0");
        brokenQueueItemPage.putString("pzAcquireLockAttempts",
                "0");
        brokenQueueItemPage.putString("pzAcquireLockFirstAttempt",
                "");

        return brokenQueueItemPage;
    }

    @Override
    public boolean startQueueProcessor(PublicAPI tools, String qpName)
            throws QueueProcessorManagementOperationsException {

        // A null config is not checked here. The state lookup below throws for it.
        QueueProcessorConfig config = qpConfigManager.getConfig(qpName);

        // An exception from the data flow status lookup escapes before the try block below, so it
        // is not wrapped.
        QueueProcessorStatus qpStatus = getQueueProcessorState(tools, config, qpName);
        if (!qpStatus.allowTransitionToRunning()) {
            throw new QueueProcessorManagementOperationsException("Queue processor: " + qpName +
                    " cannot be started as it is in '" + qpStatus.getName() + "' state");
        }

        try {
            if (qpStatus == QueueProcessorStatus.FAILED) {
                return dataflowManagement.resubmitDataFlow(tools, qpName);
            } else {
                return dataflowManagement.resumeDataFlow(tools, qpName, config.getAssociatedNodeType());
            }
        } catch (QueueProcessorManagementOperationsException e) {
            LOGGER.error(e.getMessage(), e);
            // Every failure is wrapped in QueueProcessorManagementOperationsException with the
            // cause kept, including errors caught as Throwable.
            throw new QueueProcessorManagementOperationsException(e.getMessage(), e);
        } catch (Throwable e) {
            LOGGER.error("Failed to start " + qpName + " queue processor.", e);
            throw new QueueProcessorManagementOperationsException("Failed to start " + qpName + " queue processor.", e);
        }
    }

    /**
     * Throws for an unknown processor. Otherwise disabled processors report DISABLED and the rest
     * come from the data flow layer, with exceptions passed through.
     */
    private QueueProcessorStatus getQueueProcessorState(PublicAPI tools, QueueProcessorConfig config, String qpName)
            throws QueueProcessorManagementOperationsException {
        if (config == null) {
            throw new QueueProcessorManagementOperationsException("Invalid queue processor: " + qpName);
        } else {
            return getQueueProcessorState(tools, qpName, config.isEnabled());
        }
    }

    @Override
    public boolean stopQueueProcessor(PublicAPI tools, String qpName)
            throws QueueProcessorManagementOperationsException {

        QueueProcessorConfig config = qpConfigManager.getConfig(qpName);

        QueueProcessorStatus qpStatus = getQueueProcessorState(tools, config, qpName);
        if (!qpStatus.isRunning()) {
            throw new QueueProcessorManagementOperationsException("Queue processor: " + qpName
                    + " cannot be stopped as it is in '"+ qpStatus.getName() + "' state");
        }

        try {
            return dataflowManagement.stopDataFlow(tools, qpName);
        } catch (QueueProcessorManagementOperationsException e) {
            LOGGER.error(e.getMessage(), e);
            throw new QueueProcessorManagementOperationsException(e.getMessage(), e);
        } catch (Throwable e) {
            LOGGER.error("Failed to stop " + qpName + " queue processor.", e);
            throw new QueueProcessorManagementOperationsException("Failed to stop " + qpName + " queue processor.", e);
        }
    }

    @Override
    public String getQueueProcessorStatus(PublicAPI tools, String queueProcessorName) throws QueueProcessorManagementOperationsException {
        QueueProcessorConfig config = qpConfigManager.getConfig(queueProcessorName);
        return getQueueProcessorState(tools, config, queueProcessorName).getName();
    }

    @Override
    public long getLag(PublicAPI tools, String queueName) throws QueueProcessorManagementOperationsException {
        QueueProcessorConfig config = qpConfigManager.getConfig(queueName);

        if (config == null) {
            throw new QueueProcessorManagementOperationsException("Unable to find definition Queue processor: " + queueName);
        }
        return qpDataSetOperations.getLag(tools, config);
    }

    @Override
    public boolean clearMessages(PublicAPI tools, String qpName) throws QueueProcessorManagementOperationsException {
        QueueProcessorConfig config = qpConfigManager.getConfig(qpName);
        if (config == null) {
            throw new QueueProcessorManagementOperationsException("Unable to find definition of Queue processor: " + qpName);
        }
        return dataflowManagement.clearMessages(tools, qpName, config.getPartitionKey());
    }
}
