/*
 * Removes the data of a named stream while keeping the stream, once a subscriber subscribes to the
 * observable that execute or truncate returns. It blocks on the stream API's truncate call and
 * treats anything but an explicit true as a failure. The outcome is logged and ends the
 * subscription as onCompleted or onError.
 */
package com.lanritec.dsm.dnode.impl.dataset.stream;

import com.lanritec.dsm.dnode.api.dataset.operation.Operation;
import com.lanritec.dsm.dnode.api.stream.DataObservable;
import com.lanritec.dsm.dnode.api.stream.DataObservables;
import com.lanritec.fnx.stream.api.StreamAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Deletes the data of a stream, which stays, when subscribed; a failure or a refused truncate goes
 * to the subscriber as an error.
 */
public class StreamTruncateOperation extends Operation<Void> {

    /**
     * The same name as KafkaTruncateOperation, so both truncate operations are registered under
     * one name.
     */
    public static final String NAME = "TruncateOperation";

    private static final Logger LOGGER = LoggerFactory.getLogger(StreamTruncateOperation.class);

    private final StreamAPI streamAPI;
    private final String streamName;

    public StreamTruncateOperation(StreamAPI streamAPI, String streamName) {
        super(NAME);
        this.streamAPI = streamAPI;
        this.streamName = streamName;
    }

    @Override
    public DataObservable<Void> execute(PublicAPI tools, ClipboardPage stepPage, ClipboardPage param) {
        // The step and parameter pages are not used; only the stream name given at construction
        // matters.
        return truncate();
    }

    public DataObservable<Void> truncate() {
        // Nothing is sent to the stream service until subscription, and each subscription
        // truncates again.
        return DataObservables.create((tools, subscriber) -> {
            try {
                // A null answer fails the check below just as false does.
                Boolean truncated = streamAPI.alter().stream(streamName).truncate().get();
                if (!Boolean.TRUE.equals(truncated)) {
                    // Thrown inside the try block so that a refused truncate reaches the
                    // subscriber the same way as a failed call.
                    throw new IllegalStateException("Stream [" + streamName + "] could not be truncated");
                }
                LOGGER.info("Truncated stream [{}]", streamName);
            } catch (Exception e) {
                LOGGER.error("Could not truncate stream [{}]", streamName, e);
                subscriber.onError(tools, e);
                // Returning here keeps onCompleted from following onError.
                return;
            }
            subscriber.onCompleted(tools);
        });
    }
}
