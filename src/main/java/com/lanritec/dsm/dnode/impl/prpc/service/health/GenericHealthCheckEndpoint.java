/*
 * Reads the member state of a DsmService and maps it to a DsmHealthStatus. The message is the
 * state's enum name, or a fixed text when the state is null.
 */
package com.lanritec.dsm.dnode.impl.prpc.service.health;

import com.lanritec.dsm.dnode.api.prpc.service.DsmService;
import com.lanritec.dsm.dnode.api.prpc.service.MemberInfo;

public class GenericHealthCheckEndpoint implements DsmHealthCheckEndpoint {

  private final DsmService dsmService;

  /**
   * Package-private, so instances are made from within this package, as GenericHealthCheckFactory
   * does.
   */
  GenericHealthCheckEndpoint(DsmService dsmService) {
    this.dsmService = dsmService;
  }

  @Override
  public DsmHealthStatus readStatus() {
    MemberInfo.MemberState memberState = dsmService.getMemberState();
    return DsmHealthStatus.of(convertToStatus(memberState), convertToMessage(memberState));
  }

  private DsmHealthStatus.Status convertToStatus(MemberInfo.MemberState memberState) {
    if (memberState == null) {
      return DsmHealthStatus.Status.UNHEALTHY;
    }
    // Example: JOINING becomes STARTING with message "JOINING". Any state not listed here falls to
    // UNHEALTHY.
    switch (memberState) {
      case NORMAL:
      case CLIENT:
      case CLIENT_UNINITIALIZED:
        return DsmHealthStatus.Status.HEALTHY;
      case PENDING_JOINING:
      case JOINING:
        return DsmHealthStatus.Status.STARTING;
      case LEAVING:
        return DsmHealthStatus.Status.STOPPING;
      case STOPPED:
        return DsmHealthStatus.Status.STOPPED;
      case UNKNOWN:
        return DsmHealthStatus.Status.UNKNOWN;
      default:
        return DsmHealthStatus.Status.UNHEALTHY;
    }
  }

  private String convertToMessage(MemberInfo.MemberState memberState) {
    return memberState != null ? memberState.name() : "State of service is unset";
  }

}
