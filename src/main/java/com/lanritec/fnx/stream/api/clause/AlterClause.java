/*
 * Entry point for alter operations, handing out a per-stream clause that shares the same SPI.
 */
package com.lanritec.fnx.stream.api.clause;

import com.lanritec.fnx.stream.spi.StreamSPI;

public class AlterClause {
  private final StreamSPI spi;

  public AlterClause(StreamSPI spi) {
    this.spi = spi;
  }

  public AlterStreamClause stream(String streamName) {
    return new AlterStreamClause(spi, streamName);
  }
}
