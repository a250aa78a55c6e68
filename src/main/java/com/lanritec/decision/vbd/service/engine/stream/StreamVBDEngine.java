/*
 * Wraps another VBD engine so that insertWithResults publishes records to a stream, while every
 * other operation, including plain insert, goes straight to the delegate. On the first
 * insertWithResults the publisher is made through the PublisherFactory under a lock and kept for
 * later calls. Records go out either as one message for the whole batch or as one message per
 * record, as the config chooses, and send results are mapped back to per-record InsertResults. The
 * nested builder wires in a DefaultStreamPublisherFactory for the stream named in the config.
 */
package com.lanritec.decision.vbd.service.engine.stream;

import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;
import com.lanritec.decision.vbd.VBDException;
import com.lanritec.decision.vbd.browse.BrowseResult;
import com.lanritec.decision.vbd.browse.BrowseToken;
import com.lanritec.decision.vbd.client.PossibleValues;
import com.lanritec.decision.vbd.client.TimeRange;
import com.lanritec.decision.vbd.client.VBDRecord;
import com.lanritec.decision.vbd.configuration.CollectionConfiguration;
import com.lanritec.decision.vbd.event.Event;
import com.lanritec.decision.vbd.insert.InsertResults;
import com.lanritec.decision.vbd.message.InsertVBDMessage;
import com.lanritec.decision.vbd.query.Query;
import com.lanritec.decision.vbd.query.QueryResult;
import com.lanritec.decision.vbd.query.impl.GroupByLevels;
import com.lanritec.decision.vbd.service.VBDServiceNotActiveException;
import com.lanritec.decision.vbd.service.collection.partition.PartitionKey;
import com.lanritec.decision.vbd.service.engine.VBDEngine;
import com.lanritec.decision.vbd.service.statistics.NodeStatistics;
import com.lanritec.decision.vbd.service.statistics.ServerStatistics;
import com.lanritec.decision.vbd.sync.SynchronizationProgress;
import com.lanritec.fnx.stream.api.Publisher;
import com.lanritec.fnx.stream.api.PublisherMessage;
import com.lanritec.fnx.stream.api.SendMessagesResult;
import com.lanritec.fnx.stream.api.SendResult;
import com.lanritec.fnx.stream.api.StreamAPI;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class StreamVBDEngine implements VBDEngine {

  private final Timer insertTimer;
  private final Meter insertMeter;
  private final PublisherFactory publisherFactory;
  private final VBDEngine delegateEngine;
  /**
   * True sends the whole batch as one message, so it succeeds or fails as a unit; false sends one
   * message per record with separate outcomes.
   */
  private final boolean batchAsSingleMessage;
  /**
   * Stays false if publisher creation throws, so the next insert tries again.
   */
  private final AtomicBoolean initialized = new AtomicBoolean(false);
  private final Lock initializedLock = new ReentrantLock();
  /**
   * How long each send waits for the publisher's acknowledgement, taken from the config.
   */
  private final long publishTimeoutMillis;
  /**
   * Set by initializePublisher and read by send; null until the first insertWithResults.
   */
  private Publisher insertPublisher;

  /**
   * Package-private, so outside code goes through StreamClientEngineBuilder; the factory is not
   * called here but on the first insert.
   */
  StreamVBDEngine(VBDEngine delegateEngine,
      MetricRegistry metricRegistry, StreamVBDEngineConfig engineConfig,
      PublisherFactory publisherFactory) {
    this.delegateEngine = delegateEngine;
    this.batchAsSingleMessage = engineConfig.isBatchAsSingleMessage();
    this.publishTimeoutMillis = engineConfig.getPublishTimeoutMillis();
    insertTimer = metricRegistry.timer("com.lanritec.decision.vbd.client.insertTimer");
    insertMeter = metricRegistry.meter("com.lanritec.decision.vbd.client.insertMeter");
    this.publisherFactory = publisherFactory;
  }

  /**
   * Takes the lock on every call, even after setup, and checks the flag inside it so concurrent
   * first inserts call create only once. The flag is set only after create returns, so a throwing
   * factory leaves the engine uninitialized and the exception reaches insertWithResults, which
   * reports every record as failed.
   */
  private void initializePublisher() {
    initializedLock.lock();
    try {
      if (!initialized.get()) {
        insertPublisher = publisherFactory.create();
        initialized.set(true);
      }
    } finally {
      initializedLock.unlock();
    }
  }

  /**
   * The timer covers publisher creation as well as sending.
   */
  @Override
  public InsertResults insertWithResults(VBDRecord... records) {
    Timer.Context timerContext = insertTimer.time();
    try {
      initializePublisher();

      final InsertResults results;
      if (batchAsSingleMessage) {
        results = insertBatchAsSingleMessage(records);
      } else {
        results = insertBatch(records);
      }
      // Reached whenever a strategy returns, even with failed records in the results, so the meter
      // counts attempted records rather than stored ones.
      insertMeter.mark(records.length);
      return results;
    } catch (Exception e) {
      // Catches failures that escape the strategies, such as publisher creation errors, and marks
      // every record failed with the same true flag the other failure paths pass.
      return InsertResults.failed(e, true, records);
    } finally {
      timerContext.stop();
    }
  }

  /**
   * Builds one message per record in record order, so result i from the publisher is matched to
   * record i below.
   */
  private InsertResults insertBatch(VBDRecord... records) {
    List<PublisherMessage> messages = new ArrayList<>(records.length);
    for (VBDRecord record : records) {
      InsertVBDMessage vBDMessage = InsertVBDMessage.newBuilder()
          .withPayload(record).build();
      messages.add(PublisherMessage.create().withPayload(vBDMessage.toBytes()));
    }
    SendMessagesResult sendMessagesResult;
    try {
      sendMessagesResult = send(messages);
    } catch (Exception e) {
      // A send that throws or times out fails every record; none is reported as sent.
      return InsertResults.failed(
              new VBDServiceNotActiveException("Stream exception while publishing records", e),
          true,
          records);
    }
    InsertResults results = new InsertResults();
    for (int i = 0; i < records.length; i++) {
      // Example: with three records where result 1 is unsuccessful, records 0 and 2 are added as
      // successes and record 1 with its send exception. If fewer results than records come back,
      // get throws and insertWithResults marks the whole batch failed.
      SendResult sendResult = sendMessagesResult.getResults().get(i);
      if (sendResult.wasSuccessful()) {
        results.add(records[i]);
      } else {
        results.add(sendResult.getException(), true, records[i]);
      }
    }
    return results;
  }

  /**
   * Wraps the whole array in one InsertVBDMessage, so the stream receives one message per call
   * whatever the batch size.
   */
  private InsertResults insertBatchAsSingleMessage(VBDRecord... records) {
    List<PublisherMessage> messages = new ArrayList<>(records.length);
    // insert all records as single message
    InsertVBDMessage vBDMessage = InsertVBDMessage.newBuilder()
        .withPayload(records).build();
    messages.add(PublisherMessage.create().withPayload(vBDMessage.toBytes()));

    SendMessagesResult sendMessagesResult;
    try {
      sendMessagesResult = send(messages);
    } catch (Exception e) {
      return InsertResults.failed(
              new VBDServiceNotActiveException("Stream exception while publishing records", e),
          true, records);
    }
    // The first unsuccessful result fails all records with that result's exception, since they all
    // travelled in one message.
    for (SendResult result : sendMessagesResult.getResults()) {
      if (!result.wasSuccessful()) {
        return InsertResults.failed(result.getException(), true, records);
      }
    }
    return InsertResults.succeeded(records);
  }

  /**
   * Blocks until the publisher acknowledges or publishTimeoutMillis passes; timeouts and send
   * failures are wrapped in VBDException, which both callers turn into failed results.
   */
  private SendMessagesResult send(List<PublisherMessage> messages) {
    try {
      return insertPublisher.send(messages).get(publishTimeoutMillis, TimeUnit.MILLISECONDS);
    } catch (TimeoutException | ExecutionException e) {
      throw new VBDException(e);
    } catch (InterruptedException e) {
      // Restores the interrupt flag that catching the exception cleared, so code further up the
      // thread can still see the interruption.
      Thread.currentThread().interrupt();
      throw new VBDException(e);
    }
  }

  /**
   * Plain insert skips the stream and writes through the delegate; only insertWithResults
   * publishes.
   */
  @Override
  public void insert(VBDRecord... records) {
    delegateEngine.insert(records);
  }

  /**
   * This and the remaining operations pass through to the delegate unchanged.
   */
  @Override
  public QueryResult query(Query query) {
    return delegateEngine.query(query);
  }

  @Override
  public void clearCollections(String... collectionNames) {
    delegateEngine.clearCollections(collectionNames);
  }

  @Override
  public void clearAllCollections() {
    delegateEngine.clearAllCollections();
  }

  @Override
  public void clearCollections(String[] collectionNames, TimeRange timeRange) {
    delegateEngine.clearCollections(collectionNames, timeRange);
  }

  @Override
  public void deleteCollections(String... collectionNames) {
    delegateEngine.deleteCollections(collectionNames);
  }

  @Override
  public void deleteAllCollections() {
    delegateEngine.deleteAllCollections();
  }

  @Override
  public void aggregateCollections(String... collectionNames) {
    delegateEngine.aggregateCollections(collectionNames);
  }

  @Override
  public void updateCollectionConfiguration(CollectionConfiguration configuration) {
    delegateEngine.updateCollectionConfiguration(configuration);
  }

  @Override
  public Collection<CollectionConfiguration> getAvailableCollections() {
    return delegateEngine.getAvailableCollections();
  }

  @Override
  public CollectionConfiguration getCollectionConfiguration(String collectionName) {
    return delegateEngine.getCollectionConfiguration(collectionName);
  }

  @Override
  public TimeRange getCollectionTimeRange(String collectionName) {
    return delegateEngine.getCollectionTimeRange(collectionName);
  }

  @Override
  public NodeStatistics getNodeStatistics() {
    return delegateEngine.getNodeStatistics();
  }

  @Override
  public ServerStatistics getServerStatistics() {
    return delegateEngine.getServerStatistics();
  }

  @Override
  public PossibleValues getPossibleValues(String[] collectionNames, GroupByLevels... levels) {
    return delegateEngine.getPossibleValues(collectionNames, levels);
  }

  @Override
  public PossibleValues getPossibleValues(GroupByLevels... levels) {
    return delegateEngine.getPossibleValues(levels);
  }

  @Override
  public List<Event> getEventsSince(long timestamp) {
    return delegateEngine.getEventsSince(timestamp);
  }

  @Override
  public PartitionKey getPartitionKeyFor(String collectionName) {
    return delegateEngine.getPartitionKeyFor(collectionName);
  }

  @Override
  public void initializeCollections() {
    delegateEngine.initializeCollections();
  }

  @Override
  public void synchronizeCollection(String collectionName) {
    delegateEngine.synchronizeCollection(collectionName);
  }

  @Override
  public SynchronizationProgress getSynchronizationProgress(String collectionName) {
    return delegateEngine.getSynchronizationProgress(collectionName);
  }

  @Override
  public void stopSynchronization(String collectionName) {
    delegateEngine.stopSynchronization(collectionName);
  }

  @Override
  public void ping() {
    delegateEngine.ping();
  }

  @Override
  public BrowseResult browseCollection(BrowseToken token, String collectionName) {
    return delegateEngine.browseCollection(token, collectionName);
  }

  @Override
  public void loadCollections(String... collectionNames) {
    delegateEngine.loadCollections(collectionNames);
  }

  /**
   * Setters can be called in any order, but clientConfig must be set before build, because build
   * reads its stream name.
   */
  public static final class StreamClientEngineBuilder {

    VBDEngine vbdEngineDelegate;
    MetricRegistry metricRegistry;
    StreamAPI streamApi;
    StreamVBDEngineConfig clientConfig;

    private StreamClientEngineBuilder() {}

    public static StreamClientEngineBuilder newBuilder() {
      return new StreamClientEngineBuilder();
    }

    public StreamClientEngineBuilder withVbdEngineDelegate(VBDEngine vbdEngineDelegate) {
      this.vbdEngineDelegate = vbdEngineDelegate;
      return this;
    }

    public StreamClientEngineBuilder withMetricRegistry(MetricRegistry metricRegistry) {
      this.metricRegistry = metricRegistry;
      return this;
    }

    public StreamClientEngineBuilder withStreamApi(StreamAPI streamApi) {
      this.streamApi = streamApi;
      return this;
    }

    public StreamClientEngineBuilder withClientConfig(StreamVBDEngineConfig clientConfig) {
      this.clientConfig = clientConfig;
      return this;
    }

    /**
     * Each build makes a new DefaultStreamPublisherFactory, so each engine creates its own
     * publisher on its first insert.
     */
    public StreamVBDEngine build() {
      return new StreamVBDEngine(vbdEngineDelegate, metricRegistry, clientConfig,
          new DefaultStreamPublisherFactory(streamApi, clientConfig.getStreamName()));
    }
  }

}
