/*
 * Wraps another service deployment and adds no behaviour of its own, so every call reaches the
 * wrapped deployment through DelegatingServiceDeployment. Its use lies in being a distinct type
 * for the case that the class comment describes.
 */
package com.lanritec.dsm.dnode.impl.server;

import com.lanritec.dsm.dnode.api.prpc.service.DelegatingServiceDeployment;
import com.lanritec.dsm.dnode.api.prpc.service.ServiceDeployment;

/**
 * Deployment of the stream service when the Stream API is served by an external provider: no
 * internal Kafka brokers exist to add to the topology, so the nodes of the service are those the
 * service registry knows.
 */
public class StreamServiceExternalDeployment extends DelegatingServiceDeployment {

  public StreamServiceExternalDeployment( ServiceDeployment deployment ) {
    // The wrapped deployment is handed to the superclass, which holds it.
    super( deployment );
  }
}
