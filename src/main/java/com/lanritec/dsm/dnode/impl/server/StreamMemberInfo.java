/*
 * Extends the member description with a broker id, which is set only through
 * StreamMemberInfoBuilder. The builder fills the base fields through MemberInfo's own constructor
 * and this class adds the id.
 */
package com.lanritec.dsm.dnode.impl.server;

import com.lanritec.dsm.dnode.api.prpc.service.MemberInfo;

/**
 * A member of the stream service's cluster topology that also carries the id of the Kafka broker
 * it stands for.
 */
public class StreamMemberInfo extends MemberInfo {

  private static final long serialVersionUID = 1L;

  private final int brokerId;

  StreamMemberInfo(StreamMemberInfoBuilder builder) {
    super(builder);
    // If setBrokerId was never called, the id is 0.
    this.brokerId = builder.brokerId;
  }

  public int getBrokerId() {
    return brokerId;
  }
}
