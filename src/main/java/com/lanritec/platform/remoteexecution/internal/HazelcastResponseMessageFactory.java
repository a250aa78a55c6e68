/*
 * Creates every response message as a ResponseMessageHazelcast with the six arguments passed
 * straight to its constructor, so this class fixes the concrete response type that
 * ExecutionManager builds for acknowledgements and failures.
 */
package com.lanritec.platform.remoteexecution.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.remoteexecution.ResponseMessage;
import com.lanritec.platform.remoteexecution.ResponseMessageHazelcast;

import java.io.Serializable;

public class HazelcastResponseMessageFactory implements ResponseMessageFactory {
  private static final String VERSION = ModuleVersion.register("$Id$");

  @Override
  public <R extends Serializable> ResponseMessage<R> create
    (R response, String localUUID, String uniqueID, Exception ex, ResponseMessage.ResponseType type, boolean fromTargetedNode) {
    return new ResponseMessageHazelcast<>(response, localUUID, uniqueID, ex, type, fromTargetedNode);
  }
}
