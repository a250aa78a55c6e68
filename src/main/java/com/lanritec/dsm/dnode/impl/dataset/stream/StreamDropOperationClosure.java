/*
 * Deletes the stream named by the StreamDropOperation it was built with, using that operation's
 * stream API, when a subscriber subscribes. It blocks until the delete answers, logs the result
 * and ends the subscription with either onCompleted or onError.
 */
package com.lanritec.dsm.dnode.impl.dataset.stream;

import com.lanritec.dsm.dnode.api.stream.DataEmitter;
import com.lanritec.dsm.dnode.api.stream.DataSubscriber;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

/**
 * Deletes the operation's stream when subscribed, waits for the stream service to answer, and
 * completes; a failure or a refused delete goes to the subscriber as an error.
 */
final class StreamDropOperationClosure implements DataEmitter<Void> {

    private final StreamDropOperation operation;

    StreamDropOperationClosure(StreamDropOperation operation) {
        this.operation = operation;
    }

    @Override
    public void emit(PublicAPI tools, DataSubscriber<Void> subscriber) throws Throwable {
        // The name is read before the try block so that the failure log can name the stream.
        String streamName = StreamDropOperation.access$000(operation);
        try {
            // get() blocks; a null answer and false both fail the check below, so only an explicit
            // true counts as dropped.
            Boolean deleted = StreamDropOperation.access$100(operation).alter().stream(streamName).delete().get();
            if (!Boolean.TRUE.equals(deleted)) {
                // This exception is thrown inside the try block, so a refusal takes the same path
                // as a failed call and reaches the subscriber through onError.
                throw new IllegalStateException("Stream [" + streamName + "] could not be dropped");
            }
            StreamDropOperation.access$200().info("Dropped stream [{}]", streamName);
        } catch (Exception e) {
            StreamDropOperation.access$200().error("Could not drop stream [{}]", streamName, e);
            subscriber.onError(tools, e);
            // Returning here keeps onCompleted from running after onError.
            return;
        }
        subscriber.onCompleted(tools);
    }
}
