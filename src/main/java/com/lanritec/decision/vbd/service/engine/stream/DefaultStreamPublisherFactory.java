/*
 * Creates the publisher used for VBD inserts in two steps. It first makes sure the configured
 * stream exists under the decisioning category, waiting up to 60 seconds, and only then opens an
 * exactly-once publisher on that stream. A failure in either step is rethrown as
 * VBDServiceNotActiveException naming the stream, so callers deal with one exception type.
 */
package com.lanritec.decision.vbd.service.engine.stream;

import com.lanritec.decision.vbd.service.VBDServiceNotActiveException;
import com.lanritec.fnx.stream.api.Publisher;
import com.lanritec.fnx.stream.api.StreamAPI;
import com.lanritec.fnx.stream.api.config.PublisherConfig;
import com.lanritec.fnx.stream.spi.model.DeliveryStrategy;
import com.lanritec.platform.stream.StreamCategory;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultStreamPublisherFactory implements PublisherFactory {
  private static final Logger LOGGER = LoggerFactory.getLogger(DefaultStreamPublisherFactory.class);
  private static final String VBD_INSERT_PUBLISHER = "vbd_insert_publisher";
  private static final int STREAM_API_CREATE_STREAM_TIMEOUT = 60; // 60 sec
  private final StreamAPI streamAPI;
  private final String streamName;

  public DefaultStreamPublisherFactory(StreamAPI streamAPI, String streamName) {
    this.streamAPI = streamAPI;
    this.streamName = streamName;
  }

  @Override
  public Publisher create() {
    try {
      // created is true when this call made the stream and false when it already existed; a
      // timeout, interruption or stream error lands in the catch below and stops before any
      // publisher is made.
      boolean created = streamAPI.create().stream(streamName, StreamCategory.DECISIONING.getName())
          .get(STREAM_API_CREATE_STREAM_TIMEOUT, TimeUnit.SECONDS);
      LOGGER.debug("Details of stream '{}': existed: {}", streamName, !created);
    } catch (Exception e) {
      throw new VBDServiceNotActiveException(String.format("Unable to create stream '%s'", streamName), e);
    }
    try {
      PublisherConfig publisherConfig = PublisherConfig.forStream(streamName)
          .withDeliveryStrategy(DeliveryStrategy.ExactlyOnce)
          .create();
      LOGGER.info("Creating publisher for VBD inserts");
      // The publisher name is fixed, so every factory registers under the same name; this get has
      // no timeout and waits until the publisher is ready or fails.
      return streamAPI.create().publisher(VBD_INSERT_PUBLISHER, publisherConfig).get();
    }
    catch (Exception e) {
      throw new VBDServiceNotActiveException(
          String.format("Unable to create publisher on stream '%s'", streamName), e);
    }
  }
}
