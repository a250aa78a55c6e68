/*
 * Receives ID generation log payloads; implementations decide how each one is stored.
 */
package com.lanritec.platform.datastore.id.internal;

public interface IDGenerationLogger {

    void log(IdGenerationLogDTO idGenerationLogPayload);
}
