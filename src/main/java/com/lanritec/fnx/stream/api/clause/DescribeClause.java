/*
 * Read-only queries over the SPI that list stream names and the offset ranges of one stream's
 * partitions, each unwrapped from its response type once the future completes.
 */
package com.lanritec.fnx.stream.api.clause;

import com.lanritec.fnx.stream.spi.StreamSPI;
import com.lanritec.fnx.stream.spi.model.PartitionOffsetRange;
import com.lanritec.fnx.stream.spi.request.GetAllStreamsRequest;
import com.lanritec.fnx.stream.spi.request.GetStreamPartitionsRequest;

import java.util.List;
import java.util.concurrent.CompletableFuture;

public class DescribeClause {
  private final StreamSPI spi;

  public DescribeClause(StreamSPI spi) {
    this.spi = spi;
  }

  public CompletableFuture<List<String>> allStreams() {
    var request = new GetAllStreamsRequest();
    // Completes with the response's list as returned; no copy or filtering happens here.
    return spi.execute(request).thenApply(r -> r.getStreams());
  }

  public CompletableFuture<List<PartitionOffsetRange>> streamPartitions(String streamName) {
    var request = new GetStreamPartitionsRequest(streamName);
    return spi.execute(request).thenApply(r -> r.getPartitionOffsets());
  }
}
