/*
 * Functional interface for one attempt; an empty result asks the caller to repeat it.
 */
package com.lanritec.dsm.dnode.api.dds.service;

import java.util.Optional;

/**
 * An attempt that is tried again while it gives nothing (the host pool was busy).
 */
@FunctionalInterface
interface Retryable<T> {

    Optional<T> execute();
}
