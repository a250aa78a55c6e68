/*
 * Holds the immutable settings of the stream HTTP server. Values are built through Builder, which
 * starts from defaults: port 7003, a 4 KiB initial line, 16 KiB of headers, 8 KiB chunks and CORS
 * ORIGIN. Individual with... calls or withGlobalSettings change those values, and a later call
 * overwrites an earlier one. build refuses to run without a host.
 */
package com.lanritec.dsm.dnode.impl.server.web;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.lanritec.belvarex.exec.external.basic.config.Settings;

import javax.annotation.Nullable;
import javax.net.ssl.SSLContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StreamWebServiceConfiguration {

  private static final Logger LOGGER = LoggerFactory.getLogger(StreamWebServiceConfiguration.class);
  /**
   * These keys are read by withGlobalSettings. The port and CORS keys are private, so callers can
   * only set those through the builder.
   */
  public static final String MAX_INITIAL_LINE_LENGTH = "dsm/services/stream/maxInitialLineLength";
  public static final String MAX_HEADER_SIZE = "dsm/services/stream/maxHeaderSize";
  public static final String MAX_CHUNK_SIZE = "dsm/services/stream/maxChunkSize";
  private static final String WEB_SERVICE_PORT = "dsm/services/stream/pyPort";
  private static final String CORS_HTTP_HEADER = "dsm/services/stream/httpheaders/cors";
  public static final int DEFAULT_PORT = 7003;
  public static final int DEFAULT_MAX_INITIAL_LINE_LENGTH = 4 * 1024;
  public static final int DEFAULT_MAX_HEADER_SIZE = 16 * 1024;
  public static final int DEFAULT_CHUNK_SIZE = 8 * 1024;

  private final String host;
  private final int port;
  private final int maxInitialLineLength;
  private final int maxHeaderSize;
  private final int maxChunkSize;
  private final CORS cors;
  /**
   * Null means plain HTTP; usesSsl and the pipeline both test for null.
   */
  @Nullable
  private final SSLContext ssl;

  public static Builder builder() {
    return new Builder();
  }

  private StreamWebServiceConfiguration(Builder builder) {
    this.host = builder.host;
    this.port = builder.port;
    this.ssl = builder.ssl;
    this.maxHeaderSize = builder.maxHeaderSize;
    this.maxInitialLineLength = builder.maxInitialLineLength;
    this.maxChunkSize = builder.maxChunkSize;
    this.cors = builder.cors;
  }

  public String getHost() {
    return host;
  }

  public int getPort() {
    return port;
  }

  public SSLContext getSsl() {
    return ssl;
  }

  public int getMaxInitialLineLength() {
    return maxInitialLineLength;
  }

  public int getMaxHeaderSize() {
    return maxHeaderSize;
  }

  public int getMaxChunkSize() {
    return maxChunkSize;
  }

  public CORS getCORSHeader() {
    return cors;
  }

  /**
   * The size limits and CORS mode are left out of this text.
   */
  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("host", host)
        .add("port", port)
        .add("SSL Context", ssl)
        .toString();
  }

  public static class Builder {

    private String host;
    /**
     * The -1 is immediately replaced by DEFAULT_PORT in the constructor, so a builder that never
     * sets a port yields 7003.
     */
    private int port = -1;
    private SSLContext ssl;
    private int maxInitialLineLength;
    private int maxHeaderSize;
    private int maxChunkSize;
    private CORS cors;

    private Builder() {
      this.port = DEFAULT_PORT;
      this.maxInitialLineLength = DEFAULT_MAX_INITIAL_LINE_LENGTH;
      this.maxHeaderSize = DEFAULT_MAX_HEADER_SIZE;
      this.maxChunkSize = DEFAULT_CHUNK_SIZE;
      this.cors = CORS.ORIGIN;
    }

    public Builder withHost(String host) {
      this.host = host;
      return this;
    }

    public Builder withPort(int port) {
      this.port = port;
      return this;
    }

    public Builder withSSL(SSLContext ssl) {
      this.ssl = ssl;
      return this;
    }

    public Builder withMaxInitialLineLength(int maxInitialLineLength) {
      this.maxInitialLineLength = maxInitialLineLength;
      return this;
    }

    public Builder withMaxHeaderSize(int maxHeaderSize) {
      this.maxHeaderSize = maxHeaderSize;
      return this;
    }

    public Builder withMaxChunkSize(int maxChunkSize) {
      this.maxChunkSize = maxChunkSize;
      return this;
    }

    public Builder withCORSHeader(CORS cors) {
      this.cors = cors;
      return this;
    }

    /**
     * Missing size keys fall back to the defaults, not to earlier calls, so withMaxChunkSize(1024)
     * followed by this with no chunk key gives 8192. A missing port key keeps the builder's
     * current port, so withPort(9000) followed by this still gives 9000. A missing CORS key resets
     * the mode to ORIGIN.
     */
    public Builder withGlobalSettings(Settings globalSettings) {
      this.maxChunkSize = (globalSettings.getAsInt(MAX_CHUNK_SIZE, DEFAULT_CHUNK_SIZE));
      this.maxHeaderSize = (globalSettings.getAsInt(MAX_HEADER_SIZE, DEFAULT_MAX_HEADER_SIZE));
      this.maxInitialLineLength = (globalSettings.getAsInt(MAX_INITIAL_LINE_LENGTH, DEFAULT_MAX_INITIAL_LINE_LENGTH));
      this.port = globalSettings.getAsInt(WEB_SERVICE_PORT, port);
      this.cors = getCORSHeader(globalSettings.getSetting(CORS_HTTP_HEADER));
      return this;
    }

    /**
     * Matching ignores case, so "all" gives ALL. Null or an unknown word gives ORIGIN, and an
     * unknown word also logs a warning.
     */
    private CORS getCORSHeader(String value) {
      if (value == null) {
        return CORS.ORIGIN;
      }
      try {
        return CORS.valueOf(value.toUpperCase());
      } catch (IllegalArgumentException e) {
        LOGGER.warn("Unsupported CORS header. Value '{}' will not be applied.", value);
        return CORS.ORIGIN;
      }
    }

    public StreamWebServiceConfiguration build() {
      // A missing host raises IllegalStateException. Port, sizes and CORS are passed through
      // without any check.
      Preconditions.checkState(host != null, "Host has not been configured");
      return new StreamWebServiceConfiguration(this);
    }
  }

}
