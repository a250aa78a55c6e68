package com.lanritec.platform.integrationcore.client;

/**
 * A client of an outside resource (an HTTP service, a mail server) that integration uses.
 */
public interface ResourceClient {
}
