package com.lanritec.platform.hazelcast.util;

import java.util.Collection;
import java.util.UUID;

/**
 * HZ based UUID provider (local and remote).
 */
public interface HzUUID
{
	/**
	 * @return the local UUID
	 */
	java.util.UUID getUUID();

	/**
	 * Get connected members UUIDs.
	 * @return the UUIDs
	 */
	Collection<java.util.UUID> getAllUUIDs();
}
