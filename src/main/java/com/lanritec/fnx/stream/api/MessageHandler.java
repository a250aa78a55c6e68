package com.lanritec.fnx.stream.api;

import java.util.List;

/**
 * Handles the messages an asynchronous {@link Subscriber} polls.
 */
@FunctionalInterface
public interface MessageHandler {

    /**
     * Called with each non-empty batch of polled messages, on the subscriber's thread.
     */
    void onMessages(List<SubscriberMessage> messages);

    /**
     * Called when polling or handling failed; the subscriber goes on polling. Logs nothing by
     * default.
     */
    default void onError(Throwable error) {
    }
}
