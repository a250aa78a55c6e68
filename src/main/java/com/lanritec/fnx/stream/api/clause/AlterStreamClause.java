/*
 * Deletes or truncates one named stream by building a DeleteStreamRequest, passing it to the SPI
 * and reducing the asynchronous response to its success flag.
 */
package com.lanritec.fnx.stream.api.clause;

import com.lanritec.fnx.stream.spi.StreamSPI;
import com.lanritec.fnx.stream.spi.model.PartitionOffset;
import com.lanritec.fnx.stream.spi.request.DeleteStreamRequest;
import com.lanritec.fnx.stream.spi.response.DeleteStreamResponse;

import java.util.Collection;
import java.util.concurrent.CompletableFuture;

public class AlterStreamClause {
  private final StreamSPI streamSPI;
  private final String streamName;

  AlterStreamClause(StreamSPI streamSPI, String streamName) {
    this.streamSPI = streamSPI;
    this.streamName = streamName;
  }

  public CompletableFuture<Boolean> delete() {
    return delete(false);
  }

  public CompletableFuture<Boolean> truncate() {
    return delete(true);
  }

  /**
   * Uses the offset-based request constructor instead of the flag, so the given partition offsets
   * go to the SPI as they are.
   */
  public CompletableFuture<Boolean> truncate(Collection<PartitionOffset> partitionOffsets) {
    var deleteStreamRequest =
        new DeleteStreamRequest(streamName, partitionOffsets);
    return streamSPI.execute(deleteStreamRequest).thenApply(DeleteStreamResponse::isSuccessful);
  }

  /**
   * Shared path for delete() and truncate(): the flag is false for delete and true for truncate,
   * and the future completes with the response's isSuccessful value.
   */
  private CompletableFuture<Boolean> delete(boolean dataOnly) {
    var deleteStreamRequest =
        new DeleteStreamRequest(streamName, dataOnly);
    return streamSPI.execute(deleteStreamRequest).thenApply(DeleteStreamResponse::isSuccessful);
  }
}
