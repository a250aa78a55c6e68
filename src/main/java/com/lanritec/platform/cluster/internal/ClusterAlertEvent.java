/*
 * Builds cluster alert events, with one factory method per alert code. Each method puts the member
 * or Hazelcast event text into a message and returns an exception alert. The exceptions are
 * PEGA0092 and PEGA0055, which carry measured and expected numbers as performance alerts.
 */
package com.lanritec.platform.cluster.internal;

import com.hazelcast.core.LifecycleEvent;
import com.hazelcast.core.MigrationEvent;
import com.hazelcast.partition.PartitionLostEvent;
import com.lanritec.belvarex.priv.AlertEvent;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.cluster.ClusterMember;
import com.lanritec.platform.environment.Duration;

import java.util.concurrent.TimeUnit;

/**
 * Class to add alert events.
 *
 */
public class ClusterAlertEvent {

  private static final String VERSION = ModuleVersion.register("$Id: ClusterAlertEvent.java $");

  public AlertEvent PEGA0088(ClusterMember disconnectedMember) {
    return AlertEvent.newExceptionAlert("PEGA0088", disconnectedMember + " has disconnected from the cluster.");
  }

  public AlertEvent PEGA0089(ClusterMember droppedMember) {
    return AlertEvent.newExceptionAlert("PEGA0089", droppedMember + " unexpectedly disconnected from the cluster");
  }

  public AlertEvent PEGA0090(PartitionLostEvent plEvent) {
    return AlertEvent.newExceptionAlert("PEGA0090", "A partition was lost: " + plEvent.toString());
  }

  public AlertEvent PEGA0091(MigrationEvent event) {
    return AlertEvent.newExceptionAlert("PEGA0091", "Migration failed " + event.toString());
  }

  public AlertEvent PEGA0092(int expected, int actual) {
    // The numeric arguments go in the order actual, then expected.
    return AlertEvent.newPerformanceAlert("PEGA0092", "Operating below recommended number of servers based on topology configuration.", actual, expected);
  }

  public AlertEvent PEGA0055(ClusterMember member, TimeUnit unit, Duration delta, Duration threshold, boolean isLocalMemberOldest) {
    // Both durations are converted to the caller's unit so that the message and the two numbers
    // use the same scale.
    Duration cDelta = delta.convert(unit);
    Duration cThreshold = threshold.convert(unit);

    String alertMessage = String.format(
      "This node's [%s] clock has drifted beyond configured threshold of %s, and has the %s time in the cluster; " +
      "the actual delta is %s."
      , member.getAttribute(ClusterMember.Attribute.NAME), cThreshold,
      isLocalMemberOldest ? "older" : "newer", cDelta
    );

    return AlertEvent.newPerformanceAlert("PEGA0055", alertMessage, cDelta.getTime(unit), cThreshold.getTime(unit));
  }

  public AlertEvent PEGA0108(LifecycleEvent lifecycleEvent) {
    return AlertEvent.newExceptionAlert("PEGA0108", "A merge operation has failed: %s" + lifecycleEvent.toString());
  }
}
