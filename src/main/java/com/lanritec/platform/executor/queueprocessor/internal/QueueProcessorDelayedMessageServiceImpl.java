/*
 * Moves due delayed queue items from their database table into the stream dataset of their queue
 * processor. processMessages first switches SCHEDULED rows whose processing time has passed to
 * NOW-PROCESSING. It then runs up to maxLoopSize rounds; each round reads up to batchSize
 * NOW-PROCESSING rows and sends each one whose key is not already in the DelayedQueueItemStore.
 * After each round it deletes, from both the table and the store, every item the store still
 * holds. A failed send is saved again as a delayed message, or as a broken message when the
 * detector classifies the error as corruption. The counter field is written by enqueue and read by
 * processMessages to decide whether another round is needed.
 */
package com.lanritec.platform.executor.queueprocessor.internal;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Stopwatch;
import com.google.common.collect.ImmutableList;
import com.lanritec.belvarex.data.external.PRDataProviderForModules;
import com.lanritec.belvarex.data.external.access.BasicListSpecification;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.access.ListCondition;
import com.lanritec.belvarex.data.external.sqlapi.NativeSQLBuilder;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.ResultIteratorResultPackager;
import com.lanritec.belvarex.priv.database.ResultPageIterator;
import com.lanritec.belvarex.priv.database.sqlgen.INativeSQLBuilder;
import com.lanritec.belvarex.priv.database.sqlgen.NativeSQL;
import com.lanritec.belvarex.priv.database.sqlgen.constants.OperatorType;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.QueueProcessorDelayedMessageProcessingException;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.PRDateFormat;
import com.lanritec.belvarex.session.external.PRSessionProviderForModules;
import com.lanritec.platform.environment.configuration.Configuration;
import com.lanritec.platform.environment.configuration.EnvironmentSetting;
import com.lanritec.platform.environment.configuration.EnvironmentSettings;
import com.lanritec.platform.executor.internal.util.TaskProcessor;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorConfig;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorDataFlowStarter;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorDataSetOperations;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorDelayedMessageService;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorRegistrar;
import com.lanritec.platform.executor.queueprocessor.internal.message.MessageBuilderFactory;
import com.lanritec.platform.executor.queueprocessor.internal.message.MessageBuilderFactoryImpl;

import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Stream;

import javax.inject.Inject;

/**
 * This class is a service to move delayed queue items to corresponding queue.
 *
 */
public class QueueProcessorDelayedMessageServiceImpl implements QueueProcessorDelayedMessageService {
    private static final String VERSION = ModuleVersion.register("$Id $");

    /** Error message when a message is detected as corrupted. */
    @VisibleForTesting
    static final String BROKEN_MESSAGE_MSG = "Message enqueueing failed. Message detected as corrupted. Moving message to broken queue.";

    /**
     * Status of rows still waiting for their processing time; only markItemsStatusNowProcessing
     * matches on it.
     */
    private static final String SCHEDULED_STATUS = "SCHEDULED";

    /**
     * Status given to due rows; reading and deleting match only this status, so rows that are not
     * yet due are never picked up.
     */
    private static final String NOW_PROCESSING_STATUS = "NOW-PROCESSING";

    /**
     * Used as the fetch size for every read, and as the default batch size when the setting is
     * absent.
     */
    private static final int FETCH_SIZE = 5000;

    private static final LogHelper LOGGER = new LogHelper("DelayedQueueProcessorOperations");
    
    /**
     * Caps the rows read per round; it is also the threshold that ends the loop, since a round
     * that sees fewer rows means nothing is left.
     */
    @VisibleForTesting
    protected static final EnvironmentSetting<Integer> BATCH_SIZE_SETTING = EnvironmentSettings.env(
        "queueprocessor/delayedqueue/batchsize", 
         FETCH_SIZE, 
         EnvironmentSettings.describe("Delayed Queue Items batch size"));
     
    /**
     * Caps the rounds per processMessages call; the constructor raises values below 1 to 1.
     */
    @VisibleForTesting
    protected static final EnvironmentSetting<Integer> LOOP_SIZE_SETTING = EnvironmentSettings.env(
        "queueprocessor/delayedqueue/maxloopsize", 
         3, 
         EnvironmentSettings.describe("Delayed Queue Items max loop size"));


    private final PRSessionProviderForModules sessionProvider;

    private final PRDataProviderForModules dataProvider;

    private final QueueProcessorDataSetOperations datasetOperations;
    
    /**
     * Holds items whose send has been attempted in the current round; enqueue skips keys found
     * here, and deleteFromDB removes whatever it holds.
     */
    private final DelayedQueueItemStore store;
    
    private final QueueProcessorRegistrar qpRegistrar;
    
    private final QueueProcessorDataFlowStarter dataFlowStarter;
    
    private final QueueProcessorAlertLogger queueProcessorAlertLogger;
    
    /**
     * Returns a non-empty cause when a send failure means the message itself is corrupt; this
     * chooses the broken queue over the delayed queue.
     */
    private final Function<Throwable, Optional<Throwable>> corruptedMessageDetector;
    
    private final MessageBuilderFactory messageBuilderFactory;
    
    private final int batchSize;

    private final int maxLoopSize;
    
    /**
     * Rows seen in the current round, including skipped ones; processMessages resets it before
     * each round.
     */
    private int counter;
    
    @Inject
    public QueueProcessorDelayedMessageServiceImpl(PRSessionProviderForModules sessionProvider, PRDataProviderForModules dataProvider,
                                                     QueueProcessorRegistrar qpRegistrar, QueueProcessorDataSetOperations datasetOperations,
                                                     DelayedQueueItemStore store, Configuration config, QueueProcessorDataFlowStarter dataFlowStarter) {
        // Supplies the default alert logger, corruption detector and message builder factory.
        this(sessionProvider, dataProvider, qpRegistrar, datasetOperations, store, config, dataFlowStarter,
            new QueueProcessorAlertLogger(), CorruptedMessageDetector.create(), new MessageBuilderFactoryImpl());
    }

    @VisibleForTesting
    QueueProcessorDelayedMessageServiceImpl(PRSessionProviderForModules sessionProvider, PRDataProviderForModules dataProvider,
                                            QueueProcessorRegistrar qpRegistrar, QueueProcessorDataSetOperations datasetOperations,
                                            DelayedQueueItemStore store, Configuration config, QueueProcessorDataFlowStarter dataFlowStarter,
                                            QueueProcessorAlertLogger queueProcessorAlertLogger, Function<Throwable, Optional<Throwable>> corruptedMessageDetector,
                                            MessageBuilderFactory messageBuilderFactory) {
        this.sessionProvider = sessionProvider;
        this.dataProvider = dataProvider;
        this.datasetOperations = datasetOperations;
        this.store = store;
        this.batchSize = config.get(BATCH_SIZE_SETTING);
        this.qpRegistrar = qpRegistrar;
        this.dataFlowStarter = dataFlowStarter;
        // For example, a configured value of 0 or -2 gives 1 round, so at least one read always
        // happens.
        this.maxLoopSize = config.get(LOOP_SIZE_SETTING) < 1 ? 1 : config.get(LOOP_SIZE_SETTING);
        this.queueProcessorAlertLogger = queueProcessorAlertLogger;
        this.corruptedMessageDetector = corruptedMessageDetector;
        this.messageBuilderFactory = messageBuilderFactory;
    }

    @Override
    public void processMessages() {

        TaskProcessor executor = new TaskProcessor(sessionProvider);
         
        executor.execute(thread->{
        	
            // With no active brokers the table is left untouched and an alert is logged, so due
            // rows stay SCHEDULED until a later call.
            if(dataFlowStarter.activeBrokersAvailable(thread.getPublicAPI())) {
                Stopwatch stopwatch = Stopwatch.createStarted();
                // Marking happens once per call, before the loop, so rows that become due during
                // the loop wait for the next call.
                markItemsStatusNowProcessing();
                for (int maxloops = 0; maxloops < maxLoopSize; maxloops++) {
                    counter=0;
                    readAndEnqueueQueueItems(thread);
                    // Example: batchSize 5000 and maxLoopSize 3; the first round sees 5000 rows
                    // and continues, the second sees 1200 and stops, so at most 15000 rows are
                    // handled per call.
                    if (counter < batchSize)
                        break;
                }
                LOGGER.debug("Time Taken for delayed queue items to be processed %s",stopwatch);
            } else {
                LOGGER.warn("No Stream nodes are available, hence delayed items will not be queued to stream dataset");
                queueProcessorAlertLogger.logStreamNodeFailureAlert();
            }
            return null;
        });
    }

    /**
     * One round: read, send, then clean up. The cleanup in finally runs even when reading or
     * sending throws, so items already sent are removed from the table before the error
     * propagates.
     */
    private void readAndEnqueueQueueItems(PRThread thread){
        try {
            ResultIteratorResultPackager resultIteratorPackager = readQueueItems(thread);
            enqueue(thread,resultIteratorPackager);
        } catch (DatabaseException e) {
            LOGGER.error("Unable to enqueue delayed items to stream dataset",e);
            throw new QueueProcessorDelayedMessageProcessingException("Unable to enqueue delayed items to stream dataset", e);
        } finally {
            deleteFromDB(store.values());
        }        
    }
    
    @VisibleForTesting
    void enqueue(PRThread thread,ResultIteratorResultPackager resultIteratorPackager) throws DatabaseException {
        int numberOfMsgProcessed = 0;
        ResultPageIterator rpi = resultIteratorPackager.getResultIter();
        try {
            while (rpi.hasNext()) {
                counter++;
                ClipboardPage current = (ClipboardPage) rpi.next();
                String key = current.getString("pzInsKey");
                String queueName = current.getString("pzQueueProcessorName");

                if(!store.contains(key)){
                    queueToDataSet(queueName,thread.getPublicAPI(),current);
                    numberOfMsgProcessed++;
                }
            }
        } finally {
            // Closes the result iterator even when a send throws.
            resultIteratorPackager.close();
        }
        LOGGER.debug("Number of messages processed successfully in current iteration: " + numberOfMsgProcessed);
    }

    @VisibleForTesting
    protected ResultIteratorResultPackager readQueueItems(PRThread thread){
        try {
        BasicListSpecification blsContents = dataProvider.ctorBasicListSpecification("System-Message-QueueProcessor-DelayedItem",
                null,false,false,thread.getDatabase());
        blsContents.disableTenantQualifier();
        blsContents.addCondition("pyItemStatus",ListCondition.Operator.EQUALS,NOW_PROCESSING_STATUS);
        blsContents.setFetchSize(FETCH_SIZE);
        blsContents.setMaxResultCount(batchSize);
        ResultIteratorResultPackager resultIteratorPackager = blsContents.getResultIteratorPackager();
        ((EngineDatabase) thread.getDatabase()).list(blsContents, resultIteratorPackager);
        LOGGER.debug("Reading queue items from database");
        return resultIteratorPackager;
        } catch (DatabaseException e) {
            throw  new QueueProcessorDelayedMessageProcessingException("Unable to read delayed queue items ",e);
        }
    }

    @VisibleForTesting
    void queueToDataSet(String queueName, PublicAPI tools, ClipboardPage queueItem) {
        QueueProcessorConfig qpConfig = qpRegistrar.getQueueProcessorConfig(queueName);
        String partitionKey = (qpConfig != null) ? qpConfig.getPartitionKey() : null;
        DelayedQueueItem delayedItem = toDelayedQueueItem(queueItem);

        store.lock(delayedItem.getInsKey()).ifPresent(lock-> {
            try (lock) {
                lock.storeQueueItem(delayedItem);
                Map<ClipboardPage, Optional<Throwable>> failure =
                    datasetOperations.queueToDataSet(queueName, partitionKey, tools, ImmutableList.of(queueItem));

                // The map holds only the pages that failed, each with its exception if one is
                // known.
                failure.forEach((failedMessage, thrownException) -> {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(thrownException.orElse(null), "Failed message '%s'.", failedMessage.getXML());
                    }

                    // A failure with no exception yields an empty Optional here, so it takes the
                    // delayed path.
                    Optional<Throwable> corrupted = thrownException.flatMap(corruptedMessageDetector);
                    if (corrupted.isPresent()) {
                        // The corrupt item stays in the store, so its row is deleted after the
                        // broken message is saved.
                        createAndSaveBrokenMessage(tools, queueName, failedMessage, corrupted.get());
                    } else {
                        // The message is saved as a new delayed message and its key is dropped
                        // from the store, so deleteFromDB leaves its row in place.
                        createAndSaveDelayedMessage(tools, queueName, failedMessage, thrownException.orElse(null));
                        lock.remove(failedMessage.getString("pzInsKey"));
                    }
                });
            }
        });
    }

    /**
     * Builds an error page holding the exception and the current time, wraps the failed page as a
     * delayed message with processing time now, and saves it. Any exception is logged together
     * with the message JSON and not rethrown, so the remaining failures are still handled.
     */
    private void createAndSaveDelayedMessage(PublicAPI tools, String queueProcessorName, ClipboardPage failedMessage, Throwable throwable) {
        try {
            ClipboardPage errorPage = messageBuilderFactory.createErrorPageBuilder(tools, LOGGER)
                    .withException(throwable)
                    .withErrorTimestamp(tools.getDateTimeUtils().getCurrentTimeStamp())
                    .build();

            ClipboardPage delayedMessage = messageBuilderFactory.createMessageBuilder(tools, LOGGER)
                    .addErrorPage(errorPage)
                    .withProcessingTime(tools.getDateTimeUtils().getCurrentTimeStamp())
                    .withQueueProcessorName(queueProcessorName).toDelayedMessage(failedMessage);

            tools.getDatabase().save(delayedMessage, false, false);
        } catch (Exception e) {
            LOGGER.error(e, "[QueueProcessor:%s] Moving failed message to delayed queue failed. JSON format of message:\n%s", queueProcessorName, failedMessage.getJSON(false));
        }
    }

    /**
     * Same flow as createAndSaveDelayedMessage, but the error page carries BROKEN_MESSAGE_MSG, the
     * creation time is set instead of the processing time, and the page is wrapped as a broken
     * message.
     */
    private void createAndSaveBrokenMessage(PublicAPI tools, String queueProcessorName, ClipboardPage corruptedMessage, Throwable throwable) {
        try {
            ClipboardPage errorPage = messageBuilderFactory.createErrorPageBuilder(tools, LOGGER)
                    .withException(throwable)
                    .withDescription(BROKEN_MESSAGE_MSG)
                    .withErrorTimestamp(tools.getDateTimeUtils().getCurrentTimeStamp())
                    .build();

            ClipboardPage brokenMessage = messageBuilderFactory.createMessageBuilder(tools, LOGGER)
                    .addErrorPage(errorPage)
                    .withCreateDateTime(tools.getDateTimeUtils().getCurrentTimeStamp())
                    .withQueueProcessorName(queueProcessorName).toBrokenMessage(corruptedMessage);

            tools.getDatabase().save(brokenMessage, false, false);
        } catch (Exception e) {
            LOGGER.error(e, "[QueueProcessor:%s] Moving corrupted message to broken queue failed. JSON format of message:\n%s", queueProcessorName, corruptedMessage.getJSON(false));
        }
    }

    private DelayedQueueItem toDelayedQueueItem(ClipboardPage message) {
        String pageKey = message.getString("pzInsKey");
        String pageMessageID = message.getString("pzMessageID");
        String pageQueueName = message.getString("pzQueueProcessorName");

        return new DelayedQueueItem(pageKey, pageMessageID, pageQueueName);
    }

    /**
     * Deletes the given items in key batches of 900; for example, 2000 items give batches of 900,
     * 900 and 200. Only rows still NOW-PROCESSING are deleted. Each batch is removed from the
     * store only after its delete has run. Any exception is wrapped and stops the remaining
     * batches, which stay in both the table and the store.
     */
    protected void deleteFromDB(Collection<DelayedQueueItem> queueItems) {
        if(!queueItems.isEmpty()) {
            DelayedQueueItemBatchIterator iterator = new DelayedQueueItemBatchIterator(queueItems, 900);
            LOGGER.debug("Deleting processed queue items from database");
            try {
                while (iterator.hasNext()) {
                    String[] current = iterator.next();

                    INativeSQLBuilder delete = dataProvider.getNativeSQLBuilder().deleteFromClass("System-Message-QueueProcessor-DelayedItem")
                            .where(NativeSQL.filter("A", "pzInsKey", OperatorType.IN, current))
                            .where(NativeSQL.filter("B", "pyItemStatus", OperatorType.EQ, NOW_PROCESSING_STATUS, true))
                            .setMaxRecords(0).filterLogic("A AND B");
                    ((NativeSQLBuilder) delete).setTenantQualification(false);
                    dataProvider.executeNativeSQL(delete);
                    deleteFromStore(current);
                }
                LOGGER.debug("Clearing processed queue items from delayed item store");
            } catch (Exception e) {
                throw new QueueProcessorDelayedMessageProcessingException(e);
            }
        }
    }

    /**
     * Removes each key under its own lock; a key whose lock is not obtained stays in the store.
     */
    @VisibleForTesting
    protected void deleteFromStore(String[] pzInsKeyArray) {
        Stream.of(pzInsKeyArray).forEach(key -> store.lock(key)
                .ifPresent(lock -> {
                    try (lock) {
                        lock.remove(key);
                    }
                }));
    }

    @Override
    public void defragSysDelayedQueue() {
        TaskProcessor executor = new TaskProcessor(sessionProvider);
        executor.execute(thread -> {
            LOGGER.debug("Defragmentation of System-Message-QueueProcessor-DelayedItem class started");
            try {
                ((EngineDatabase) thread.getDatabase()).defragmentTableForClass("System-Message-QueueProcessor-DelayedItem");
            } catch (DatabaseException e) {
                LOGGER.error("Exception while defragmenting System-Message-QueueProcessor-DelayedItem table", e);
            }
            LOGGER.debug("Defragmentation of System-Message-QueueProcessor-DelayedItem class ended");
            return null;
        });
    }

    @VisibleForTesting
    protected void markItemsStatusNowProcessing() throws DatabaseException {
        INativeSQLBuilder delete =
                dataProvider.getNativeSQLBuilder().updateInClass("System-Message-QueueProcessor-DelayedItem")
                        .updateForColumns(NativeSQL.updateField("pyItemStatus", NOW_PROCESSING_STATUS))
                        .where(NativeSQL.filter("A", "pyItemStatus", OperatorType.EQ,SCHEDULED_STATUS, true))
                        .where(NativeSQL.filter("B", "pzTimeForProcessing", OperatorType.LTE, PRDateFormat.formatInternalDateTime(new Date()), true))
                        .setMaxRecords(0).filterLogic("A AND B");
        ((NativeSQLBuilder) delete).setTenantQualification(false);
        dataProvider.executeNativeSQL(delete);
    }
}
