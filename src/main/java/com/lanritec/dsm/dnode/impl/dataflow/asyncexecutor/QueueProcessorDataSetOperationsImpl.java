/*
 * Routes queue-processor messages into per-queue stream datasets and reports on those streams.
 * Messages go through queueToDataSet, which checks a cached enable setting and the stream service.
 * It then builds or reuses a dataset keyed by upper-cased queue name in qpToDataSetMapping and
 * saves each page one at a time, with a QueueProcessorDataSubscriber collecting failures into a
 * shared ordered map. The varargs variant then writes each failed page to the database as a
 * delayed message. The same dataset cache backs topic deletion, lag calculation and per-partition
 * end-offset lookup; the last two first require at least one active broker.
 */
package com.lanritec.dsm.dnode.impl.dataflow.asyncexecutor;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Stopwatch;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.lanritec.dsm.dnode.api.dataset.DataSet;
import com.lanritec.dsm.dnode.api.dataset.operation.DropDatasourceOperation;
import com.lanritec.dsm.dnode.api.dataset.operation.Operation;
import com.lanritec.dsm.dnode.api.dataset.operation.SaveOperation;
import com.lanritec.dsm.dnode.api.dataset.operation.features.PartitioningFeature;
import com.lanritec.dsm.dnode.api.dataset.operation.features.ResumableFeature;
import com.lanritec.dsm.dnode.api.server.StreamServerService;
import com.lanritec.dsm.dnode.impl.dataset.stream.StreamResumableFeature;
import com.lanritec.dsm.kafka.api.serde.ClipboardPageStreamSerde;
import com.lanritec.fnx.stream.spi.model.DeliveryStrategy;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRQueueException;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.environment.configuration.Configuration;
import com.lanritec.platform.environment.configuration.EnvironmentSettings;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorConfig;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorDataSetOperations;
import com.lanritec.platform.executor.queueprocessor.internal.message.MessageBuilderFactory;
import com.lanritec.platform.executor.queueprocessor.internal.message.MessageBuilderFactoryImpl;
import com.lanritec.platform.modules.PRModulesProvider;
import com.lanritec.platform.stream.StreamCategory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

/**
 * {@link QueueProcessorDataSetOperations} implementation.
 * Operations are singleton.
 */
@SuppressWarnings("squid:S2885")
public class QueueProcessorDataSetOperationsImpl implements QueueProcessorDataSetOperations {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private static final LogHelper LOGGER = new LogHelper("QueueProcessorDatasetHandler");

    private static final String MSG_FOR_STREAM_SERVICE_NOT_AVAILABLE_TO_GET_PARTITION_STATES = "Stream service is not available. Hence unable to get kafka partition end offsets for queue processor %s";

    /**
     * Within this class it only appears in the timeout error message; together with the unit below
     * it reads as 5 SECONDS.
     */
    static final int SAVE_TO_DATASET_TIMEOUT = 5;

    static final TimeUnit SAVE_TO_DATASET_TIMEOUT_UNIT= TimeUnit.SECONDS;

    private final DataFlowServicesProvider dataFlowServicesProvider;

    /**
     * Cache of datasets keyed by upper-cased queue processor name; createDataSet fills it lazily,
     * and removeDataSetInMemory or deleteTopic empty it one entry at a time.
     */
    private final Map<String, DataSet> qpToDataSetMapping;

    private final MessageBuilderFactory messageBuilderFactory;

    private final QueueProcessorPartitionDAO queueProcessorPartitionDAO;

    private final Supplier<Configuration> configurationSupplier;

    /**
     * Null until first read, then holds the configuration value for the rest of the instance's
     * life; volatile so the cached value is visible across threads.
     */
    private volatile Boolean isAsyncExecutorServiceEnabled;

    /**
     * Lets callers supply every collaborator; only the configuration supplier is checked for null,
     * while the others are stored as given.
     */
    @VisibleForTesting
    QueueProcessorDataSetOperationsImpl(DataFlowServicesProvider dataFlowServicesProvider,
            Map<String, DataSet> qpToDataSetMapping,
            MessageBuilderFactory messageBuilderFactory,
            QueueProcessorPartitionDAO queueProcessorPartitionDAO,
            Supplier<Configuration> configurationSupplier) {
        this.dataFlowServicesProvider = dataFlowServicesProvider;
        this.qpToDataSetMapping = qpToDataSetMapping;
        this.messageBuilderFactory = messageBuilderFactory;
        this.queueProcessorPartitionDAO = queueProcessorPartitionDAO;
        this.configurationSupplier = Objects.requireNonNull(configurationSupplier);
    }

    /**
     * Wires the real collaborators with an empty cache; configuration is fetched through the
     * supplier only when the enable flag is first needed.
     */
    private QueueProcessorDataSetOperationsImpl() {
        this(
                new DataFlowServicesProviderImpl(),
                new HashMap<>(),
                new MessageBuilderFactoryImpl(),
                new QueueProcessorPartitionDAOImpl(),
                () -> PRModulesProvider.get().getEnvironment().getConfiguration()
        );
    }

    /**
     * The holder class is initialised on first call, so by the JVM's class-initialisation rules
     * the single instance is created lazily and exactly once.
     */
    public static QueueProcessorDataSetOperations getInstance() {
        return InstanceHolder.INSTANCE;
    }

    @Override
    public List<ClipboardPage> queueToDataSet(String queueProcessorName, String partitionKey, PublicAPI tools, ClipboardPage...pages) {
        // Every page in the failure map becomes a delayed message, whether it failed on save or
        // was rejected before saving; an empty Optional becomes a null cause.
        Map<ClipboardPage, Optional<Throwable>> failures = queueToDataSet(queueProcessorName, partitionKey, tools, Arrays.asList(pages));
        failures.forEach((k,v) -> createAndSaveDelayedMessage(tools, queueProcessorName, k, v.orElse(null)));
        // Returns the failed pages in the order the map recorded them.
        return new ArrayList<>(failures.keySet());
    }

    @Override
    public Map<ClipboardPage, Optional<Throwable>> queueToDataSet(String queueProcessorName, String partitionKey, PublicAPI tools, Iterable<ClipboardPage> messages) {

        // When the async executor is disabled or no stream service exists, nothing is attempted
        // and every page is reported as failed with the same IllegalStateException.
        if (!isStreamServiceInitialized()) {
            LOGGER.debug("Stream service is not initialized, messages will be enqueued to db.");
            return populateWithStateError(messages, new IllegalStateException("Stream service is not initialized"));
        }

        // The name is upper-cased to match the cache key; because this is not a delete lookup, a
        // dataset is created here if none is cached.
        SaveOperation operation = (SaveOperation) getOperationFromDataset(tools, queueProcessorName.toUpperCase(), partitionKey, "SaveOperation", false);

        if(operation != null) {
            LOGGER.debug("Trying to queue messages to %s dataset with %s partition key.", queueProcessorName, partitionKey);

            return saveToDataSet(queueProcessorName, tools, operation, messages);
        }
        LOGGER.debug("Operation %s is null, messages will be enqueued to db.", "SaveOperation");
        return populateWithStateError(messages, new IllegalStateException(String.format("Operation %s is null", "SaveOperation")));
    }

    private Map<ClipboardPage, Optional<Throwable>> populateWithStateError(Iterable<ClipboardPage> aMessagePages, Throwable throwable){
        // Collects into a LinkedHashMap to keep input order; pages equal under equals collapse
        // into one entry, which loses nothing because every value holds the same throwable. An
        // empty input gives an empty map.
        return StreamSupport.stream(aMessagePages.spliterator(), false).collect(Collectors.toMap(cp -> cp, cp -> Optional.of(throwable), (u,v) -> v, LinkedHashMap::new));
    }

    @VisibleForTesting
    Map<ClipboardPage, Optional<Throwable>> saveToDataSet(String queueProcessorName, PublicAPI tools, SaveOperation operation, Iterable<ClipboardPage> messages) {
        Map<ClipboardPage, Optional<Throwable>> failures = new LinkedHashMap<>();
        ExecutorService executor = Executors.newSingleThreadExecutor();

        Iterator<ClipboardPage> iterator = messages.iterator();

        while(iterator.hasNext()){
            ClipboardPage message = iterator.next();
            LOGGER.debug("Queuing message to %s dataset. Page xml is %s", queueProcessorName, message.getXML());
            CountDownLatch latch = new CountDownLatch(1);
            QueueProcessorDataSubscriber dataSubscriber = new QueueProcessorDataSubscriber(failures, message, LOGGER);
            try {
                executor.submit(new SaveOperationWatchdog(Thread.currentThread(), latch));
                operation.save(Collections.singletonList(message)).subscribe(tools, dataSubscriber);
                latch.countDown();
            } catch (Exception ex) {
                latch.countDown();
                // A save failure whose root cause is InterruptedException is treated as exceeding
                // the save timeout; any other exception marks only this page as failed and the
                // loop moves on.
                if(Throwables.getRootCause(ex) instanceof InterruptedException) {
                    String errorMessage = String.format("[QueueProcessor: %s] [MessageID: %s] Saving message to dataset exited timeout of %s %s.",
                            message.getString("pzQueueProcessorName"), message.getString("pzMessageID"), SAVE_TO_DATASET_TIMEOUT, SAVE_TO_DATASET_TIMEOUT_UNIT);
                    LOGGER.error(ex, errorMessage);
                    executor.shutdown();
                    // After a timeout the remaining messages are not attempted; the current
                    // message and all unread ones are reported with the same TimeoutException.
                    // Failures already collected for earlier messages are kept in this result.
                    failures.putAll(populateWithStateError(composeCurrentWithTail(message, iterator), new TimeoutException(errorMessage)));
                    return failures;
                }
                LOGGER.error(ex, "[QueueProcessor: %s] [MessageID: %s] Saving message to dataset failed.",
                        message.getString("pzQueueProcessorName"), message.getString("pzMessageID"));
                // Overwrites any entry the subscriber may already have written for this page, so
                // the thrown exception is the one reported.
                failures.put(message, Optional.of(ex));
            }
        }
        // The executor is created per call, so it is shut down on both the normal exit and the
        // timeout exit.
        executor.shutdown();
        return failures;
    }

    /**
     * Drains the iterator, so the caller must not use it afterwards; the current page stays first
     * in the returned list.
     */
    private Iterable<ClipboardPage> composeCurrentWithTail(ClipboardPage current, Iterator<ClipboardPage> iterator){
        List<ClipboardPage> tail = new ArrayList<>();
        tail.add(current);
        iterator.forEachRemaining(tail::add);
        return tail;
    }

    private boolean isStreamServiceInitialized() {
        // The enable setting is checked first, so a disabled executor never queries the stream
        // service provider.
        if (!isAsyncExecutorServiceEnabled()) {
            return false;
        }
        return dataFlowServicesProvider.getStreamServerService() != null;
    }

    private boolean isAsyncExecutorServiceEnabled() {
        if (isAsyncExecutorServiceEnabled == null) {
            // Reads asyncExecutor/enable with a default of true, so the executor is on unless
            // configuration turns it off.
            isAsyncExecutorServiceEnabled = configurationSupplier.get().get(EnvironmentSettings.env(
                    "asyncExecutor/enable",
                    true,
                    EnvironmentSettings.describe("for queue processors, this is a toggle to enable")
            ));
        }
        return this.isAsyncExecutorServiceEnabled;
    }

    @VisibleForTesting
    void createAndSaveDelayedMessage(PublicAPI tools, String queueProcessorName, ClipboardPage failedMessage, Throwable throwable) {
        LOGGER.debug("[QueueProcessor: %s] Moving failed message to delayed queue.", queueProcessorName);
        try {
            ClipboardPage errorPage = messageBuilderFactory.createErrorPageBuilder(tools, LOGGER)
                    .withException(throwable)
                    .withErrorTimestamp(tools.getDateTimeUtils().getCurrentTimeStamp())
                    .build();
            ClipboardPage delayedMessage = messageBuilderFactory.createMessageBuilder(tools, LOGGER)
                    .addErrorPage(errorPage)
                    .withProcessingTime(tools.getDateTimeUtils().getCurrentTimeStamp())
                    .withQueueProcessorName(queueProcessorName)
                    .toDelayedMessage(failedMessage);
            tools.getDatabase().save(delayedMessage, false, false);
        } catch (Exception e) {
            LOGGER.error(e, "[QueueProcessor: %s] Moving failed message to delayed queue failed. JSON format of message:\n%s", queueProcessorName, failedMessage.getJSON(false));
        }
    }

    /**
     * Returns null when no dataset is found, which for delete lookups means nothing is cached;
     * otherwise returns whatever the dataset gives for the operation name.
     */
    private Operation<?> getOperationFromDataset(PublicAPI tools, String dataSetName, String partitionKey, String operationName, boolean isDeleteOperation) {
        DataSet dataset = getDataset(tools, dataSetName, partitionKey, isDeleteOperation);
        if(dataset == null) {
            return null;
        }
        return dataset.getOperationByName(operationName);
    }

    /**
     * Retrieve the {@link DataSet} corresponding to the queue processor passed in.
     * Package private for testing purposes.
     */
    DataSet getDataset(PublicAPI tools, String datasetName, String partitionKey, boolean isDeleteOperation) {
        // Lookups upper-case the name; for non-delete callers a missing entry triggers creation
        // and caching, while deletes never create a dataset.
        DataSet dataset = qpToDataSetMapping.get(datasetName.toUpperCase());
        if (dataset == null && !isDeleteOperation) {
            dataset = createDataSet(tools, datasetName, partitionKey);
        }
        return dataset;
    }

    // Create and Store in cache.
    private DataSet createDataSet(PublicAPI tools, String queueProcessorName, String partitionKey) {
        // Creates a stream dataset for the queue processor with exactly-once delivery,
        // acknowledgment and the save, topics, browse and drop operations, caches it under the
        // upper-cased name and returns it. A blank partition key leaves the key list empty. Any
        // builder failure is logged and rethrown as PRQueueException, with the cache left
        // unchanged.
        ArrayList<String> partitionKeys = new ArrayList<>();

        LOGGER.debug("Trying to create %s dataset with %s partition key.",queueProcessorName, partitionKey);

        if (!StringUtils.isBlank(partitionKey)){
            // For example, a key CustomerID becomes .pzMessageContent.CustomerID.
            partitionKey = getFormattedPartitionKey(partitionKey);
            partitionKeys.add(partitionKey);
        }

        try {
            DataSet dataset = dataFlowServicesProvider.getStreamDataSetBuilder()
                    .withClassName("System-Message-QueueProcessor")
                    .withStreamName(queueProcessorName.toUpperCase())
                    .withPartitionKeys(partitionKeys)
                    .withDeliveryStrategy(DeliveryStrategy.ExactlyOnce)
                    .withAcknowledgment(true)
                    .withOperation("SaveOperation")
                    .withOperation("KafkaGetTopicsOperation")
                    .withOperation("BrowseOperation")
                    .withOperation("DropOperation")
                    .withSerde(ClipboardPageStreamSerde.create())
                    .withStreamCategory(StreamCategory.QUEUEPROCESSOR).build(tools);
            qpToDataSetMapping.put(queueProcessorName.toUpperCase(), dataset);
            LOGGER.debug("%s dataset is created", queueProcessorName);
            return dataset;
        }catch(Exception ex){
            String errorMessage = String.format("Unable to create dataset for %s", queueProcessorName);
            LOGGER.error(errorMessage, ex);
            throw new PRQueueException(errorMessage, ex);
        }
    }


    /**
     * @param partitionKey passed has a message context key.
     * @return formatted partition key to reference the message context key in the partition page.
     */
    private String getFormattedPartitionKey(String partitionKey) {
        // Append it with message context format.
        return ".pzMessageContent." + partitionKey;

    }

    @Override
    public void removeDataSetInMemory(String datasetName) {
        // Only drops the cached instance; the next non-delete lookup builds a fresh dataset.
        qpToDataSetMapping.remove(datasetName.toUpperCase());
    }

    @Override
    public void deleteTopic(PublicAPI tools, String datasetName, String partitionKey) {

        LOGGER.debug("Deleting topic of %s dataset", datasetName);
        try {
            // Uses the delete lookup so that a queue with no cached dataset is not created just to
            // be dropped; in that case only the cache removal runs.
            DropDatasourceOperation dropOperation = (DropDatasourceOperation) getOperationFromDataset(tools, datasetName, partitionKey, "DropOperation", true);
            // The cache entry is removed before the drop runs, so it is gone even if dropping
            // fails; exceptions are logged and not rethrown.
            removeDataSetInMemory(datasetName);
            if(dropOperation != null) {
                dropOperation.drop().await(tools);
            }
        } catch (Exception deleteTopicExcptn) {
            LOGGER.error(deleteTopicExcptn, "Failed to delete topic for : %s dataset", datasetName);
        }
    }

    @Override
    public boolean hasEnoughActiveBrokers(PublicAPI tools) {
        // True only when a stream service exists and reports at least one active broker; a null or
        // empty list counts as none.
        StreamServerService streamService = dataFlowServicesProvider.getStreamServerService();
        if (streamService != null) {
            List<String> brokers = streamService.getActiveBrokers(tools);
            return brokers != null && !brokers.isEmpty();
        }
        return false;
    }

    @Override
    public long getLag(PublicAPI tools, QueueProcessorConfig queueProcessorConfig) {
        // The batch result always holds an entry for this queue name, -1 when no lag was computed.
        return getLag(tools, ImmutableList.of(queueProcessorConfig)).get(queueProcessorConfig.getQueueName());
    }

    @Override
    public Map<String, Long> getLag(PublicAPI tools, Collection<QueueProcessorConfig> queueProcessorConfigs) {

        Stopwatch lagCalculations = Stopwatch.createStarted();

        // Every queue starts at -1, so queues without a detector, or calls made with no brokers,
        // still return an entry. Duplicate queue names make toConcurrentMap throw
        // IllegalStateException. A concurrent map is used because the parallel stream below writes
        // into it.
        Map<String, Long> retVal = queueProcessorConfigs.stream().collect(Collectors.toConcurrentMap(QueueProcessorConfig::getQueueName, cfg -> -1L));

        if (hasEnoughActiveBrokers(tools)) {
            // Looking up detectors may create and cache datasets for queues not seen before.
            Map<String, ResumableFeature.LagDetector> detectors = getLagDetectors(tools, queueProcessorConfigs);

            if (!detectors.isEmpty()) {
                // Partition offsets are fetched in one call for all queues with a detector; each
                // detector then gets them mapped to string keys and values.
                Map<String, PartitionOffsetInfo<PartitionState>> partitionOffsets = queueProcessorPartitionDAO.getPartitionOffsets(tools, detectors.keySet());

                PartitionToRunMapper mapper = new PartitionToRunMapper(tools);

                // Parallelise lag calculations, each task gets its own map entry to operate on, order of map should not matter.
                detectors.entrySet().parallelStream().forEach(e -> {

                    String qp = e.getKey();
                    ResumableFeature.LagDetector detector = e.getValue();
                    retVal.put(qp, detector.compute(tools, mapper.apply(partitionOffsets.get(qp))));
                });
            }
        } else {
            LOGGER.error("Stream service is not available. Hence unable to calculate Kafka lag for %s queue processors.", retVal.keySet());
        }

        LOGGER.trace("Lag calculations took %s\n%s", lagCalculations, retVal);

        // Returned as an immutable copy of the working map.
        return ImmutableMap.copyOf(retVal);

    }


    @Override
    public com.google.common.base.Optional<Map<Integer, Long>> getEndOffsetOfPartitions(PublicAPI tools, String qpName, String partitionKey) {
        // Returns a map from partition id to end offset for the queue's stream; for example,
        // partition 0 with end position 42 gives {0=42}. Absent is returned when no broker is
        // active, no partitions are available, or the browse operation has no resumable feature. A
        // partition with no end position gets StreamResumableFeature.START's position instead.
        Map<Integer, Long> partitionStatesMap = new HashMap<>();

        com.google.common.base.Optional<Map<Integer, Long>> partitionStates = com.google.common.base.Optional.absent();

        if (!hasEnoughActiveBrokers(tools)) {
            LOGGER.error(MSG_FOR_STREAM_SERVICE_NOT_AVAILABLE_TO_GET_PARTITION_STATES, qpName);
            return partitionStates;
        }
        Long startingPoint = StreamResumableFeature.START.getPosition();

        DataSet dataSet = getDataset(tools, qpName, partitionKey, false);
        com.google.common.base.Optional<PartitioningFeature> kafkaPartitioningFeature = dataSet.getOperationByName("BrowseOperation").feature(PartitioningFeature.class);
        List<PartitioningFeature.Partition> partitions = kafkaPartitioningFeature.get().getAvailablePartitions(0).await(tools);

        if (partitions.isEmpty()) {
            return partitionStates;
        }
        com.google.common.base.Optional<StreamResumableFeature> streamResumableFeature = dataSet.getOperationByName("BrowseOperation").feature(ResumableFeature.class);

        if (streamResumableFeature.isPresent()) {
            for (PartitioningFeature.Partition partition : partitions) {
                // Partition strings are parsed as integers, so a non-numeric partition id throws
                // NumberFormatException.
                Integer partitionId = Integer.valueOf(partition.asString());
                ResumableFeature.Position endPosition = streamResumableFeature.get().resume(ResumableFeature.ResumePosition.constant(StreamResumableFeature.END)).position(partition);
                Long endOffset = endPosition == null ? startingPoint : Long.valueOf(endPosition.asString());
                partitionStatesMap.put(partitionId, endOffset);
            }
            partitionStates = com.google.common.base.Optional.fromNullable(partitionStatesMap);
            return partitionStates;
        }
        return partitionStates;
    }

    private Map<String, ResumableFeature.LagDetector> getLagDetectors(PublicAPI tools, Collection<QueueProcessorConfig> queueProcessorConfigs) {

        // Queues whose browse operation has no resumable feature or no lag detector are left out,
        // so they keep -1 in getLag; duplicate queue names make toMap throw.
        return queueProcessorConfigs.stream().flatMap(cfg -> {

            com.google.common.base.Optional<ResumableFeature.LagDetector> detector = getLagDetector(tools, cfg);

            return detector.isPresent() ? Stream.of(ImmutablePair.of(cfg.getQueueName(), detector.get())) : Stream.empty();

        }).collect(Collectors.toMap(Pair::getKey, Pair::getValue));

    }

    private com.google.common.base.Optional<ResumableFeature.LagDetector> getLagDetector(PublicAPI tools, QueueProcessorConfig cfg) {

        // Creates and caches the dataset if needed, since this is not a delete lookup.
        DataSet dataSet = getDataset(tools, cfg.getQueueName(), cfg.getPartitionKey(), false);

        com.google.common.base.Optional<ResumableFeature> kafkaResumableFeature = dataSet.getOperationByName("BrowseOperation").feature(ResumableFeature.class);
        return kafkaResumableFeature.isPresent() ? kafkaResumableFeature.get().lagDetector() : com.google.common.base.Optional.absent();
    }


    private static final class InstanceHolder {
        private static final QueueProcessorDataSetOperations INSTANCE = new QueueProcessorDataSetOperationsImpl();
    }

    /**
     * Will map the partition states as returned from Kafka to the map of partition/topic offsets expected by the {@link ResumableFeature.LagDetector} impl.
     */
    private class PartitionToRunMapper implements Function<PartitionOffsetInfo<PartitionState>, Map<String, String>> {

        private final PublicAPI tools;

        /**
         * Built at most once per mapper and shared by all queues in one getLag call.
         */
        private Map<String, String> defaultMap;

        private PartitionToRunMapper(PublicAPI tools) {
            this.tools = tools;
        }

        @Override
        public Map<String, String> apply(PartitionOffsetInfo<PartitionState> offsets) {

            Map<Integer, PartitionState> partitions = offsets.getPartitionInfo();

            // Turns each partition id and offset into strings, so partition 2 at offset 150
            // becomes "2" -> "150"; an empty partition map falls back to the default map.
            return partitions.isEmpty() ? getOrCreateDefaultMap() : partitions.entrySet().stream().collect(Collectors.toMap(e -> Integer.toString(e.getKey()), e -> Long.toString(e.getValue().getParitionOffset())));

        }

        /**
         * Synchronized because the mapper is called from the parallel lag stream; for a topic with
         * 3 partitions the map is {"0"="-1","1"="-1","2"="-1"}.
         */
        private synchronized Map<String, String> getOrCreateDefaultMap() {
            if (defaultMap == null) {
                defaultMap = ImmutableMap.copyOf(IntStream.range(0, dataFlowServicesProvider.getStreamServerService().getTopicPartitionsCount(tools)).mapToObj(Integer::toString).collect(Collectors.toMap(Function.identity(), pid -> "-1")));
            }
            return defaultMap;
        }
    }
}
