/*
 * Supplies a UUID; ServiceDiscoveryLocalUUID reads it from service discovery.
 */
package com.lanritec.platform.messaging.util;

import java.util.UUID;

public interface LocalUUID {
    public UUID getUUID();
}
