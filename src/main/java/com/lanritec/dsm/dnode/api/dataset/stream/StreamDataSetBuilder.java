/*
 * Collects the settings for a StreamDataSet through chained with-methods, applies defaults in the
 * constructor, and checks them in build. build requires a non-blank class name and stream name, a
 * delivery strategy and a serde. It then configures the serde with the caller's settings plus the
 * class and topic names, and hands the builder itself to the StreamDataSet constructor, which
 * reads back every value through the getters. The choice between the stream API and the legacy
 * Kafka path is made once, when the builder is constructed.
 */
package com.lanritec.dsm.dnode.api.dataset.stream;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.lanritec.dsm.dnode.api.dataset.AbstractDataSet;
import com.lanritec.dsm.dnode.api.server.StreamServerService;
import com.lanritec.dsm.kafka.impl.serde.DefaultSerdeProvider;
import com.lanritec.fnx.stream.spi.model.DeliveryStrategy;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.kafka.serde.PegaSerde;
import com.lanritec.platform.stream.StreamCategory;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class StreamDataSetBuilder {

  private String className;
  private String streamName;
  private ImmutableList.Builder<String> partitionKeys;
  /**
   * Defaults to true, so a data set requires authentication unless the caller turns it off.
   */
  private boolean authenticationRequired = true;
  /**
   * Kept as a Set, so adding the same operation twice has no effect; this also keeps duplicate
   * keys out of the operation map the data set builds.
   */
  private Set<String> operations;
  private PegaSerde serde;
  private Map<String, Object> serdeConfiguration;
  private DeliveryStrategy deliveryStrategy;

  private boolean useStreamAPI;
  private StreamCategory streamCategory;
  private boolean acknowledgment;

  public StreamDataSetBuilder() {
    this(new StreamServiceAPIConfig());
  }

  public StreamDataSetBuilder(StreamAPIConfig apiConfig) {
    this.partitionKeys = ImmutableList.builder();
    this.operations = new HashSet<>();
    this.serde = DefaultSerdeProvider.provide();
    this.serdeConfiguration = new HashMap<>();
    // The flag is read once, here, and later changes to the service configuration do not affect
    // this builder.
    this.useStreamAPI = apiConfig.isEnabled();
    this.deliveryStrategy = DeliveryStrategy.AtMostOnce; // default value
    this.streamCategory = StreamCategory.DATASET; // default value
  }

  public StreamDataSetBuilder withClassName(String className) {
    this.className = className;
    return this;
  }

  public StreamDataSetBuilder withStreamName(String streamName) {
    this.streamName = streamName;
    return this;
  }

  public StreamDataSetBuilder withSerde(PegaSerde serde) {
    Preconditions.checkNotNull(serde);
    this.serde = serde;
    return this;
  }

  public StreamDataSetBuilder withSerdeConfiguration(Map<String, Object> serdeConfiguration) {
    Preconditions.checkNotNull(serdeConfiguration);
    // Entries are merged into the existing map, so later calls add keys and overwrite values for
    // keys already present.
    this.serdeConfiguration.putAll(serdeConfiguration);
    return this;
  }

  /**
   * Keys are appended in order and duplicates are kept, because the list builder does not remove
   * them.
   */
  public StreamDataSetBuilder withPartitionKeys(Collection<String> partitionKeys) {
    this.partitionKeys.addAll(partitionKeys);
    return this;
  }

  public StreamDataSetBuilder withPartitionKey(String partitionKey) {
    this.partitionKeys.add(partitionKey);
    return this;
  }

  public StreamDataSetBuilder withAuthenticationRequired(boolean authenticationRequired) {
    this.authenticationRequired = authenticationRequired;
    return this;
  }

  public StreamDataSetBuilder withOperation(String operationName) {
    operations.add(operationName);
    return this;
  }

  public StreamDataSetBuilder withStreamCategory(StreamCategory category) {
    streamCategory = category;
    return this;
  }

  public StreamDataSetBuilder withDeliveryStrategy(DeliveryStrategy deliveryStrategy) {
    this.deliveryStrategy = deliveryStrategy;
    return this;
  }

  public String getClassName() {
    return className;
  }

  public String getStreamName() {
    return streamName;
  }

  /**
   * This returns the live list builder, not a snapshot, so keys added later still appear in lists
   * built from it afterwards.
   */
  public ImmutableList.Builder<String> getPartitionKeys() {
    return partitionKeys;
  }

  public boolean isAuthenticationRequired() {
    return authenticationRequired;
  }

  public Set<String> getOperations() {
    return operations;
  }

  public PegaSerde getSerde() {
    return serde;
  }

  public Map<String, Object> getSerdeConfiguration() {
    return serdeConfiguration;
  }

  public DeliveryStrategy getDeliveryStrategy() {
    return deliveryStrategy;
  }

  public boolean useStreamAPI() {
    return useStreamAPI;
  }

  public StreamCategory getStreamCategory() {
    return streamCategory;
  }

  /**
   * Works on a copy, so the caller's settings are left unchanged; "classname" and "topicname" are
   * set last and replace any entries with those keys that the caller supplied.
   */
  private Map<String, Object> serdeConfiguration() {
    HashMap<String, Object> standardConfig = new HashMap<>(serdeConfiguration);
    standardConfig.put("classname", className);
    standardConfig.put("topicname", streamName);
    return standardConfig;
  }

  public StreamDataSetBuilder withAcknowledgment(boolean acknowledgment){
    this.acknowledgment = acknowledgment;
    return this;
  }

  public boolean getAcknowledgment()
  {
    return acknowledgment;
  }

  /**
   * Checks run before any side effect. For example, a blank stream name fails here and the serde
   * is never configured.
   */
  public AbstractDataSet build(PublicAPI tools) {
    Preconditions.checkArgument(StringUtils.isNotBlank(className));
    Preconditions.checkArgument(StringUtils.isNotBlank(streamName));
    Preconditions.checkArgument(deliveryStrategy != null);
    Preconditions.checkNotNull(serde);

    // The serde is configured before the data set is built because the StreamDataSet constructor
    // passes this same serde instance to its operations; calling build again configures it again.
    serde.configure(tools, serdeConfiguration());

    return new StreamDataSet(this);
  }

  /**
   * Decides whether the data set's operations use the StreamAPI (true) or the legacy Kafka
   * instance (false).
   */
  public interface StreamAPIConfig {
    boolean isEnabled();
  }

  public static class StreamServiceAPIConfig implements StreamAPIConfig {
    @Override
    public boolean isEnabled() {
      // Reads the default StreamServerService's configuration each time it is called; the builder
      // calls it only once, in its constructor.
      return StreamServerService.getDefaultInstance().getServiceConfiguration().useStreamAPIProvider();
    }
  }

}
