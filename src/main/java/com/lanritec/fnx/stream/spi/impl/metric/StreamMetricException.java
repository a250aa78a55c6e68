/*
 * Unchecked exception thrown when no valid JMX object name can be built for a metric.
 */
package com.lanritec.fnx.stream.spi.impl.metric;

public class StreamMetricException extends RuntimeException {
  public StreamMetricException(String message, Exception e) {
    super(message, e);
  }
}
