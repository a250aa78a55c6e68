/*
 * Turns the settings gathered by StreamDataSetBuilder into a data set whose operations are looked
 * up by name. The constructor copies the builder's values into final fields and then fills the
 * inherited supportedOperations map along one of two paths, chosen by the builder's useStreamAPI
 * flag. The stream API path backs each operation with a StreamAPI handle and a StreamConfig. The
 * legacy path first registers a Kafka instance and a topic named after the stream, then backs each
 * operation with that instance. On both paths an operation name with no matching case is logged
 * and left out of the map, and identity rests only on the class name and the stream name.
 */
package com.lanritec.dsm.dnode.api.dataset.stream;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.lanritec.dsm.dnode.api.dataset.AbstractDataSet;
import com.lanritec.dsm.dnode.api.dataset.operation.Operation;
import com.lanritec.dsm.dnode.api.server.StreamServerService;
import com.lanritec.dsm.dnode.impl.dataset.kafka.KafkaBrowseOperation;
import com.lanritec.dsm.dnode.impl.dataset.kafka.KafkaDropOperation;
import com.lanritec.dsm.dnode.impl.dataset.kafka.KafkaGetKeysOperation;
import com.lanritec.dsm.dnode.impl.dataset.kafka.KafkaGetTopicsOperation;
import com.lanritec.dsm.dnode.impl.dataset.kafka.KafkaSaveOperation;
import com.lanritec.dsm.dnode.impl.dataset.kafka.KafkaTruncateOperation;
import com.lanritec.dsm.dnode.impl.dataset.stream.StreamBrowseOperation;
import com.lanritec.dsm.dnode.impl.dataset.stream.StreamDropOperation;
import com.lanritec.dsm.dnode.impl.dataset.stream.StreamGetKeysOperation;
import com.lanritec.dsm.dnode.impl.dataset.stream.StreamGetStreamsOperation;
import com.lanritec.dsm.dnode.impl.dataset.stream.StreamSaveOperation;
import com.lanritec.dsm.dnode.impl.dataset.stream.StreamTruncateOperation;
import com.lanritec.dsm.kafka.api.KafkaInstance;
import com.lanritec.dsm.kafka.api.KafkaInstanceCache;
import com.lanritec.dsm.kafka.api.configuration.KafkaTopicConfiguration;
import com.lanritec.dsm.kafka.impl.KafkaConfig;
import com.lanritec.dsm.kafka.impl.serde.DefaultSerdeProvider;
import com.lanritec.fnx.stream.api.StreamAPI;
import com.lanritec.fnx.stream.spi.model.DeliveryStrategy;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.platform.kafka.serde.PegaSerde;
import com.lanritec.platform.modules.PRModulesProvider;
import com.lanritec.platform.stream.StreamCategory;

public class StreamDataSet extends AbstractDataSet {

  private static final LogHelper logger = new LogHelper(StreamDataSet.class);

  private final String className;
  private final String streamName;
  private final PegaSerde serde;
  private final boolean authenticationRequired;
  private final StreamCategory streamCategory;
  private final DeliveryStrategy deliveryStrategy;

  protected StreamDataSet(StreamDataSetBuilder builder) {
    this.className = builder.getClassName();
    this.streamName = builder.getStreamName();
    this.serde = builder.getSerde();
    this.authenticationRequired = builder.isAuthenticationRequired();
    this.deliveryStrategy = builder.getDeliveryStrategy();
    // The check compares classes, not instances, so only a serde whose class differs from the
    // default provider's class is logged; another instance of the default class is not.
    if (!serde.getClass().equals(DefaultSerdeProvider.provide().getClass())) {
      logger.infoForced("Using custom PegaSerde implementation {}[{}]", serde.getClass(), serde);
    }
    // The category has to be assigned before either init method runs, because
    // initSupportedOperation reads the streamName and streamCategory fields rather than the
    // builder.
    this.streamCategory = builder.getStreamCategory();
    // The flag was fixed when the builder was constructed, so every data set made from one builder
    // takes the same path.
    if (builder.useStreamAPI()) {
      supportedOperations = initSupportedOperation(builder);
    } else {
      supportedOperations = initSupportedOperationLegacy(builder);
    }
    logger.debug("Created KafkaDataSet with operations [{}]", builder.getOperations());
  }

  /**
   * Browse and save share one StreamConfig and one StreamAPI taken from PRModulesProvider. The
   * names come from a Set, so no name can reach the ImmutableMap builder twice, but the order in
   * which operations are created is unspecified.
   */
  private ImmutableMap<String, Operation<?>> initSupportedOperation(StreamDataSetBuilder builder) {
    ImmutableMap.Builder<String, Operation<?>> operationsBuilder = ImmutableMap.builder();

    StreamConfig streamConfig = new StreamConfig(streamName, streamCategory);

    StreamAPI streamAPI = PRModulesProvider.get().getStreamAPI();

    for (String operationName : builder.getOperations()) {
      switch (operationName) {
        case "BrowseOperation":
          // Each build() on the partition key builder yields a fresh immutable list holding the
          // keys added so far, so the browse, save and get-keys operations each receive their own
          // list.
          StreamBrowseOperation browseOp = new StreamBrowseOperation(className, streamAPI, streamConfig, builder.getPartitionKeys().build(), serde, builder.getAcknowledgment());
          operationsBuilder.put(operationName, browseOp);
          break;
        case "SaveOperation":
          StreamSaveOperation saveOp = StreamSaveOperation.builder()
              .withClassName(className)
              .withStreamConfig(streamConfig)
              .withStreamAPI(streamAPI)
              .withKeys(builder.getPartitionKeys().build())
              .withSerde(serde)
              .withDeliveryStrategy(deliveryStrategy)
              .build();
          operationsBuilder.put(operationName, saveOp);
          break;
        case "TruncateOperation":
          StreamTruncateOperation truncateOp = new StreamTruncateOperation(streamAPI, streamName);
          operationsBuilder.put(operationName, truncateOp);
          break;
        case "DropOperation":
          StreamDropOperation dropOp = new StreamDropOperation(streamAPI, streamName);
          operationsBuilder.put(operationName, dropOp);
          break;
        case "GetKeysOperation":
          StreamGetKeysOperation getKeysOp = new StreamGetKeysOperation(builder.getPartitionKeys().build());
          operationsBuilder.put(operationName, getKeysOp);
          break;
        // The name "KafkaGetTopicsOperation" is still the lookup key on this path, but it maps to
        // an operation that lists streams through the StreamAPI.
        case "KafkaGetTopicsOperation":
          operationsBuilder.put(operationName, new StreamGetStreamsOperation(streamAPI));
          break;
        // An unknown name is only logged, so the data set is still created, just without that
        // entry in its map.
        default:
          logger.error("Stream operation {} isn't supported", operationName);
      }
    }
    return operationsBuilder.build();
  }

  /**
   * Registers the Kafka instance and the topic before any operation is built, so every operation
   * below receives an instance that already knows about this stream's topic.
   */
  private ImmutableMap<String, Operation<?>> initSupportedOperationLegacy(StreamDataSetBuilder builder) {
    // Unlike the stream API path, the partition keys are built once here and the same list is
    // handed to every operation that needs them.
    final ImmutableList<String> partitionKeys = builder.getPartitionKeys().build();
    ImmutableMap.Builder<String, Operation<?>> operationsBuilder = ImmutableMap.builder();
    StreamServerService streamServerService = StreamServerService.getDefaultInstance();
    // The instance is registered in the shared cache under the name given by the default stream
    // server service, with a factory that uses the default Kafka settings.
    final KafkaInstance kafkaInstance = KafkaInstanceCache.getInstance().register(streamServerService.getKafkaInstanceName(),
        new StreamKafkaInstanceFactory(streamServerService, KafkaConfig.DEFAULT));

    KafkaTopicConfiguration kafkaTopicConfiguration = KafkaTopicConfiguration.builder()
        .withName(streamName)
        .build();
    kafkaInstance.registerTopic(kafkaTopicConfiguration);

    for (String operationName : builder.getOperations()) {
      switch (operationName) {
        case "BrowseOperation":
          KafkaBrowseOperation browseOp = new KafkaBrowseOperation(className, kafkaInstance, streamName, partitionKeys, serde);
          operationsBuilder.put(operationName, browseOp);
          break;
        case "SaveOperation":
          KafkaSaveOperation saveOp = KafkaSaveOperation.builder()
              .withClassName(className)
              .withTopicName(streamName)
              .withKafkaInstance(kafkaInstance)
              .withKeys(partitionKeys)
              .withSerde(serde)
              .withIdempotentProducer(deliveryStrategy == DeliveryStrategy.ExactlyOnce)
              .build();
          operationsBuilder.put(operationName, saveOp);
          break;
        case "GetKeysOperation":
          operationsBuilder.put(operationName, new KafkaGetKeysOperation(partitionKeys));
          break;
        case "TruncateOperation":
          operationsBuilder.put(operationName, new KafkaTruncateOperation(kafkaInstance, streamName));
          break;
        case "DropOperation":
          operationsBuilder.put(operationName, new KafkaDropOperation(kafkaInstance, streamName));
          break;
        case "KafkaGetTopicsOperation":
          operationsBuilder.put(operationName, new KafkaGetTopicsOperation(kafkaInstance));
          break;
        default:
          logger.error("Kafka operation {} isn't supported", operationName);
      }
    }
    return operationsBuilder.build();
  }

  public boolean isAuthenticationRequired() {
    return authenticationRequired;
  }

  /**
   * The no-argument form uses StreamServiceAPIConfig, so the path is decided by the stream server
   * service's configuration at the moment the builder is created.
   */
  public static StreamDataSetBuilder builder() {
    return new StreamDataSetBuilder();
  }

  /**
   * Passing a StreamAPIConfig lets a caller choose the operation path directly instead of reading
   * it from the service.
   */
  public static StreamDataSetBuilder builder(StreamDataSetBuilder.StreamAPIConfig streamAPIConfig) {
    return new StreamDataSetBuilder(streamAPIConfig);
  }


  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("className", className)
        .add("name", streamName)
        .toString();
  }

  /**
   * Hash and equality use only the class name and the stream name, so two data sets that differ in
   * serde, category, delivery strategy or operations still count as equal.
   */
  @Override
  public int hashCode() {
    return Objects.hashCode(className, streamName);
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    StreamDataSet other = (StreamDataSet) obj;
    return Objects.equal(className, other.className) &&
        Objects.equal(streamName, other.streamName);
  }

}
