package com.lanritec.platform.cluster.internal.util;

import com.hazelcast.logging.Slf4jFactory;

/**
 * Hazelcast's logging, set through the system property {@code hazelcast.logging.class}: Hazelcast
 * logs through SLF4J, so its messages go where the engine's logging sends the rest.
 */
public class HazelCastLoggerFactory extends Slf4jFactory
{
}
