/*
 * Abstract serializable base message that records its creation time in milliseconds and the
 * sending node's id when constructed. Subclasses must supply their own toString.
 */
package com.lanritec.dsm.dnode.impl.prpc.service.message;

import com.lanritec.dsm.dnode.impl.prpc.service.ServiceHelper;

import java.io.Serializable;

public abstract class Message implements Serializable {
  private static final long serialVersionUID = 7982452731824899223L;

  private final String senderNodeId;
  private final long timestamp;

  public Message() {
    this.timestamp = System.currentTimeMillis();
    this.senderNodeId = ServiceHelper.getPrpcNodeId();
  }

  public String getSenderNodeId() {
    return senderNodeId;
  }

  public long getTimestamp() {
    return timestamp;
  }

  @Override
  public abstract String toString();
}
