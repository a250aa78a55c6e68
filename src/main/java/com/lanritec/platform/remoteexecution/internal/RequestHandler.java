package com.lanritec.platform.remoteexecution.internal;

import com.google.common.util.concurrent.ListenableFuture;
import com.lanritec.platform.messaging.util.LocalUUID;
import com.lanritec.platform.remoteexecution.ResponseBucket;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;
import java.util.UUID;

/**
 * Sends requests across the cluster and tracks the replies.
 */
public interface RequestHandler {

  void initialize(LocalUUID localUUID);

  /**
   * Sends task to members that are specified. The members should be receiving these requests
   *
   * @param message the request to send
   * @param members the members the request is sent to
   * @param <P> type of the execute method parameter
   * @param <R> type of the task result
   * @return a future for the response of each member
   */
  <P extends Serializable, R extends Serializable> Map<UUID, ListenableFuture<R>> sendRequest(RequestMessage<P, R> message, Collection<UUID> members);

  <P extends Serializable, R extends Serializable> ResponseBucket<R> sendRequest(RequestMessage<P, R> request);

  void teardown();
}
