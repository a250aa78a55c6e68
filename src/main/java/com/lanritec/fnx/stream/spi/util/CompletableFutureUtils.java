/*
 * Static helpers that report a failure as a returned future instead of a thrown exception, as
 * SendAcknowledgeRequestProcessor does for every error it catches.
 */
package com.lanritec.fnx.stream.spi.util;

import java.util.concurrent.CompletableFuture;

/**
 * Helpers for the futures that stream requests return.
 */
public final class CompletableFutureUtils {

    private CompletableFutureUtils() {
    }

    /**
     * A future that has already failed with the given error.
     */
    public static <T> CompletableFuture<T> completeExceptionally(Throwable error) {
        CompletableFuture<T> future = new CompletableFuture<>();
        future.completeExceptionally(error);
        return future;
    }
}
