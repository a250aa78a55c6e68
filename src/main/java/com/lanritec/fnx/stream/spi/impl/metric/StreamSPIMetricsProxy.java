/*
 * Wraps another StreamSPI so that every request whose future completes, with success or failure,
 * is reported to a MetricsCollector. The collector is created lazily on the first completion,
 * which also starts its JMX reporter. closeResources closes the collector only if it exists, then
 * closes the wrapped SPI.
 */
package com.lanritec.fnx.stream.spi.impl.metric;

import com.lanritec.fnx.stream.spi.Request;
import com.lanritec.fnx.stream.spi.Response;
import com.lanritec.fnx.stream.spi.StreamSPI;
import com.lanritec.fnx.stream.spi.impl.config.SPIRepository;

import java.util.concurrent.CompletableFuture;

public class StreamSPIMetricsProxy implements StreamSPI {

  private final StreamSPI streamSPI;
  private final SPIRepository spiRepository;
  /**
   * Volatile so that the double-checked locking in getCollector publishes a fully built collector
   * to other threads.
   */
  private volatile MetricsCollector collector;

  public StreamSPIMetricsProxy(StreamSPI streamSPI, SPIRepository spiRepository) {
    this.streamSPI = streamSPI;
    this.spiRepository = spiRepository;
  }

  @Override
  public void closeResources() {
    if (collector != null) collector.close();
    streamSPI.closeResources();
  }

  @Override
  public <T extends Response> CompletableFuture<T> execute(Request<T> request) {
    return streamSPI.execute(request).whenComplete((response, ex) -> getCollector().collect(request, response, ex));
  }

  private MetricsCollector getCollector() {
    if (collector == null) {
      synchronized (this) {
        if (collector == null) {
          collector = new MetricsCollector(spiRepository);
        }
      }
    }
    return collector;
  }
}
