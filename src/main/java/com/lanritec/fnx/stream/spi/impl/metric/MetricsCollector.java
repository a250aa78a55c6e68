/*
 * Records per-operation request counts, error counts and outgoing stream message sizes into a
 * registry reported over JMX. collect is the single entry point. It marks the request and any
 * top-level exception. For send-message requests it also marks each failed per-message result and
 * counts each message's byte size under the publisher's stream name. The reporter starts in the
 * constructor and keeps running until close.
 */
package com.lanritec.fnx.stream.spi.impl.metric;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.jmx.JmxReporter;
import com.lanritec.fnx.stream.spi.Request;
import com.lanritec.fnx.stream.spi.Response;
import com.lanritec.fnx.stream.spi.impl.Repository;
import com.lanritec.fnx.stream.spi.impl.config.SPIRepository;
import com.lanritec.fnx.stream.spi.impl.metric.request.ErrorCollector;
import com.lanritec.fnx.stream.spi.impl.metric.request.RequestMetricCollector;
import com.lanritec.fnx.stream.spi.impl.metric.stream.StreamMessageOutMetricCollector;
import com.lanritec.fnx.stream.spi.impl.publisher.PublisherSettings;
import com.lanritec.fnx.stream.spi.model.Message;
import com.lanritec.fnx.stream.spi.model.Operation;
import com.lanritec.fnx.stream.spi.model.SendResult;
import com.lanritec.fnx.stream.spi.request.SendMessageRequest;
import com.lanritec.fnx.stream.spi.response.SendMessageResponse;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds a registry created per instance and exposes it over JMX under the domain
 * "com.lanritec.fnx.stream".
 */
class MetricsCollector {

  private static final Logger LOG = LoggerFactory.getLogger(MetricsCollector.class);

  private final ErrorCollector errorCollector;
  private final RequestMetricCollector requestMetricCollector;
  private final StreamMessageOutMetricCollector streamMessageMetricCollector;
  private final JmxReporter jmxReporter;
  private final Repository publishersRepository;

  MetricsCollector(SPIRepository spiRepository) {
    final com.codahale.metrics.MetricRegistry metricRegistry = new MetricRegistry();
    this.errorCollector = new ErrorCollector(metricRegistry);
    this.requestMetricCollector = new RequestMetricCollector(metricRegistry);
    this.streamMessageMetricCollector = new StreamMessageOutMetricCollector(metricRegistry);
    this.publishersRepository = spiRepository.getPublishersRepository();
    // Object names come from StreamObjectNameFactory, and durations are reported in seconds.
    this.jmxReporter = JmxReporter.forRegistry(metricRegistry)
        .inDomain("com.lanritec.fnx.stream")
        .convertDurationsTo(TimeUnit.SECONDS)
        .createsObjectNamesWith(new StreamObjectNameFactory())
        .build();
    jmxReporter.start();
  }

  <T extends Response> void collect(Request<T> request, T response, Throwable ex) {
    countRequest(request.operation());
    countException(request.operation(), ex);
    if (request.operation() == Operation.SEND_MESSAGE) {
      // Runs even when ex is set, when the response may be null and its per-message results are
      // then skipped.
      if (response != null) {
        countException((SendMessageResponse) response);
      }
      countStreamMessage((SendMessageRequest) request);
    }
  }

  void close() {
    jmxReporter.close();
  }

  private void countStreamMessage(SendMessageRequest response) {
    // The stream name comes from the publisher settings registered under the request's publisher
    // id; for an unknown publisher no message is counted.
    Optional<PublisherSettings> createPublisherRequest = publishersRepository.get(response.getPublisherId());
    if (createPublisherRequest.isPresent()) {
      final String stream = createPublisherRequest.get().getStreamName();
      final List<Message> messages = response.getMessages();
      for (Message message : messages) {
        // Size is payload bytes plus key bytes, with a missing part counted as 0. A 10-byte
        // payload with a 3-byte key counts as 13, and a message with neither counts as 0.
        long size = 0;
        if (message.payload() != null) {
          size += message.payload().length;
        }
        if (message.key() != null) {
          size += message.key().length;
        }
        streamMessageMetricCollector.count(stream, size);
      }
    }
  }

  private void countRequest(Operation operation) {
    // Metric failures are logged, not thrown. collect runs in whenComplete, where a thrown
    // exception would make a successful request's returned future complete exceptionally.
    try {
      requestMetricCollector.mark(operation);
    } catch (Exception e) {
      LOG.warn("Unable to update request metric", e);
    }
  }

  private void countException(Operation operation, Throwable ex) {
    if (ex != null) {
      try {
        errorCollector.mark(operation, ex);
      } catch (Exception e) {
        LOG.warn("Unable to update error metric", e);
      }
    }
  }

  private void countException(SendMessageResponse res) {
    // Marks one error per result that carries an exception, all under the response's operation;
    // results without one are skipped by the null check.
    for (SendResult sendResult : res.getResult()) {
      countException(res.operation(), sendResult.getException());
    }
  }
}
