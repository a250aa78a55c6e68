/*
 * Pairs a health Status with an explanatory message, built through the of factory. Instances are
 * immutable, and neither field is checked for null.
 */
package com.lanritec.dsm.dnode.impl.prpc.service.health;

/**
 * Health of a decision node as read by a {@link DsmHealthCheckEndpoint}: a status and a message
 * that explains it.
 */
public final class DsmHealthStatus {

  /**
   * States a node reports, from its life cycle and its health.
   */
  public enum Status {
    HEALTHY,
    UNHEALTHY,
    STARTING,
    STOPPING,
    STOPPED,
    UNKNOWN
  }

  /**
   * Either field may be null, because of passes on whatever it receives.
   */
  private final Status status;
  private final String message;

  private DsmHealthStatus(Status status, String message) {
    this.status = status;
    this.message = message;
  }

  /**
   * Each call makes a new instance, so two results must be compared by field and not by identity.
   */
  public static DsmHealthStatus of(Status status, String message) {
    return new DsmHealthStatus(status, message);
  }

  public Status getStatus() {
    return status;
  }

  public String getMessage() {
    return message;
  }
}
