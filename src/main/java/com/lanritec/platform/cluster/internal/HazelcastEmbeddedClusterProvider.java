/*
 * Adds nothing to the server provider: an embedded member is configured, joined and registered
 * exactly as a server member is.
 */
package com.lanritec.platform.cluster.internal;

import com.lanritec.platform.diagnostic.Diagnostic;

import javax.inject.Inject;

/**
 * Runs the Hazelcast member embedded in this node's process, joined as the server provider joins.
 */
public class HazelcastEmbeddedClusterProvider extends HazelcastServerClusterProvider
{
  @Inject
  public HazelcastEmbeddedClusterProvider(Diagnostic aDiagnostic, ClusterAlertEvent aClusterAlertEvent)
  {
    super(aDiagnostic, aClusterAlertEvent);
  }
}
