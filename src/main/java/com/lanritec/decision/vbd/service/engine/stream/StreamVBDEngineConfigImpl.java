/*
 * Reads the stream engine settings from Properties once at construction and keeps them in final
 * fields, passing the same Properties to the base class.
 */
package com.lanritec.decision.vbd.service.engine.stream;

import com.lanritec.decision.vbd.service.engine.AbstractVBDEngineConfig;

import java.util.Properties;

public class StreamVBDEngineConfigImpl extends AbstractVBDEngineConfig implements
    StreamVBDEngineConfig {

  private final String streamName;
  private final boolean batchAsSingleMessage;
  private final long publishTimeoutMillis;

    public StreamVBDEngineConfigImpl(Properties properties) {
      super(properties);
      // Falls back to a stream named vbd when the key is absent.
      streamName = properties.getProperty(STREAM_NAME, "vbd");
      // Any value other than true, ignoring case, turns batching off; an absent key leaves it on.
      batchAsSingleMessage = Boolean.parseBoolean(
          properties.getProperty(STREAM_BATCH_AS_SINGLE_MESSAGE, "true"));
      // An absent key falls back to 20000 ms; a non-numeric value makes parseLong throw, so
      // construction fails.
      publishTimeoutMillis = Long.parseLong(properties.getProperty(STREAM_PUBLISH_TIMEOUT_MILLIS, DEFAULT_STREAM_PUBLISH_TIMEOUT_MILLIS));
    }

    @Override
  public String getStreamName() {
    return streamName;
  }

  @Override
  public boolean isBatchAsSingleMessage() {
    return batchAsSingleMessage;
  }

  @Override
  public long getPublishTimeoutMillis() {
    return publishTimeoutMillis;
  }
}
