/*
 * Exposes one switch: whether batch ID generation tracing is enabled.
 */
package com.lanritec.platform.datastore.id;

public interface IDGenerationSettings {
    boolean isBatchGenerationTracingEnabled();
}
