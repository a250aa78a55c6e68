package com.lanritec.platform.schemageneration.internal.table.delta;

/**
 * Injected so each delta gets a fresh Builder with its renderers already supplied.
 */
interface BuilderFactory {
        Builder create();
    }
