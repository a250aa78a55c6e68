package com.lanritec.fnx.stream.spi;

import java.util.concurrent.CompletableFuture;

public interface StreamSPI {

  /**
   * Releases what the implementation holds; the interface does not say whether execute still works
   * afterwards.
   */
  void closeResources();

  /**
   * This method executes the request for given operation
   * @param request <code>Request</code>
   * @param <T> represents the type of a response
   * @return <code>Response</code>
   */
  <T extends Response> CompletableFuture<T> execute(Request<T> request);
}
