package com.lanritec.platform.constellationui;

/**
 * The dependencies collected while the runtime builds its responses, each held as a T (JSON
 * objects for IRuntime.getDependencies()). No caller reads them yet.
 */
public interface IDependencies<T> {
}
