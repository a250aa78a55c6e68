/*
 * Factory contract that builds a KafkaInstance from the supplied PublicAPI tools.
 */
package com.lanritec.dsm.kafka.api;

import com.lanritec.belvarex.pub.runtime.PublicAPI;

public interface KafkaInstanceFactory {

	KafkaInstance createInstance(PublicAPI tools);
}
