/*
 * Starts from an existing member's information and adds a broker id before building a
 * StreamMemberInfo. Calls chain through setBrokerId and end with build.
 */
package com.lanritec.dsm.dnode.impl.server;

import com.lanritec.dsm.dnode.api.prpc.service.MemberInfo;

/**
 * Builds a {@link StreamMemberInfo} from a member's information and its Kafka broker id.
 */
public class StreamMemberInfoBuilder extends MemberInfo.Builder {

  /**
   * Package-private so that the StreamMemberInfo constructor can read it; it is 0 until set.
   */
  int brokerId;

  public StreamMemberInfoBuilder(MemberInfo info) {
    super(info);
  }

  public StreamMemberInfoBuilder setBrokerId(int brokerId) {
    this.brokerId = brokerId;
    return this;
  }

  @Override
  public StreamMemberInfo build() {
    // build can be called more than once, and each call gives a new member that reads the current
    // field values.
    return new StreamMemberInfo(this);
  }
}
