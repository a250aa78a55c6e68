/*
 * Declares the property keys and accessors for the stream engine: stream name, batching mode and
 * publish timeout.
 */
package com.lanritec.decision.vbd.service.engine.stream;

import com.lanritec.decision.vbd.service.engine.VBDEngineConfig;

public interface StreamVBDEngineConfig extends VBDEngineConfig {

  String STREAM_NAME = "stream-name";
  String STREAM_BATCH_AS_SINGLE_MESSAGE = "stream-batch-as-single-message";
  String STREAM_PUBLISH_TIMEOUT_MILLIS = "stream-publish-timeout-millis";
  /**
   * Kept as a string so it can serve directly as the getProperty default before being parsed.
   */
  String DEFAULT_STREAM_PUBLISH_TIMEOUT_MILLIS = "20000"; // 20 seconds

  String getStreamName();

  boolean isBatchAsSingleMessage();

  long getPublishTimeoutMillis();
}
