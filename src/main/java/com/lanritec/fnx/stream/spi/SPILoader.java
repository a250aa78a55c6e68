/*
 * Wraps a resource provider and, on each load call, returns a new SPIProxy over it as the
 * StreamSPI.
 */
package com.lanritec.fnx.stream.spi;

import com.lanritec.fnx.stream.spi.loader.SPIProxy;
import com.lanritec.fnx.stream.spi.loader.SPIResourceProvider;

public class SPILoader {
  private final SPIResourceProvider spiProvider;

  public SPILoader(SPIResourceProvider spiProvider) {
    this.spiProvider = spiProvider;
  }

  public StreamSPI load() {
    return new SPIProxy(spiProvider);
  }
}
