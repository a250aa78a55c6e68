/*
 * KafkaInstanceFactory that builds a KafkaInstance from the stream server's instance name, its
 * active brokers and the KafkaConfig given at construction. Between calls it holds only those two
 * references, so every createInstance call asks the service again.
 */
package com.lanritec.dsm.dnode.api.dataset.stream;

import com.lanritec.dsm.dnode.api.server.StreamServerService;
import com.lanritec.dsm.kafka.api.KafkaInstance;
import com.lanritec.dsm.kafka.api.KafkaInstanceFactory;
import com.lanritec.dsm.kafka.impl.KafkaConfig;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

/**
 * Makes the Kafka instance of the stream service: named after the service instance, on the
 * brokers the service reports active when it is made.
 */
class StreamKafkaInstanceFactory implements KafkaInstanceFactory {

  private final StreamServerService streamServerService;
  private final KafkaConfig config;

  StreamKafkaInstanceFactory(StreamServerService streamServerService, KafkaConfig config) {
    this.streamServerService = streamServerService;
    this.config = config;
  }

  @Override
  public KafkaInstance createInstance(PublicAPI tools) {
    // Brokers are looked up with the caller's tools on every call, so an instance made later
    // reflects the brokers that are active at that time.
    return new KafkaInstance(streamServerService.getKafkaInstanceName(), streamServerService.getActiveBrokers(tools), config);
  }
}
