/*
 * Records the outcome of saving one message page into a failure map shared with the caller. Each
 * instance is bound to one page. onNext adds an entry when a save result reports failure, and
 * onError adds one when the stream signals an error; both wrap the cause in
 * QueueProcessorDataSubscriberException with text naming the queue processor and message id.
 * Successful results leave the map untouched.
 */
package com.lanritec.dsm.dnode.impl.dataflow.asyncexecutor;

import com.google.common.base.Preconditions;
import com.lanritec.dsm.dnode.api.dataset.operation.SaveResult;
import com.lanritec.dsm.dnode.api.stream.DataSubscriber;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.Map;
import java.util.Optional;

class QueueProcessorDataSubscriber extends DataSubscriber<SaveResult> {

    private static final String VERSION = ModuleVersion.register("$Id: $");

    private final Map<ClipboardPage, Optional<Throwable>> failures;
    private final ClipboardPage message;
    private final LogHelper oLog;

    QueueProcessorDataSubscriber(Map<ClipboardPage, Optional<Throwable>> failures, ClipboardPage message, LogHelper oLog) {
        this.failures = Preconditions.checkNotNull(failures);
        this.message = Preconditions.checkNotNull(message);
        this.oLog = Preconditions.checkNotNull(oLog);
    }

    @Override
    public void onNext(PublicAPI tools, SaveResult next) {

        // Handle result of saving to queue -> That is whether the message was sent successfully or not.

        if (next.wasUnsuccessful()) {
            String errorMessage = getErrorMessage(next.getException().orElse(null));

            oLog.debug("%s Save result: %s", errorMessage, next);

            // An unsuccessful result without an exception still marks the page as failed, with an
            // empty Optional as its cause.
            failures.put(message, next.getException().map(e -> new QueueProcessorDataSubscriberException(errorMessage, e)));
        }
    }

    @Override
    public void onError(PublicAPI tools, Throwable t) {
        String errorMessage = getErrorMessage(t);
        oLog.debug(t, errorMessage);
        failures.put(message, Optional.of(new QueueProcessorDataSubscriberException(errorMessage, t)));
    }

    private String getErrorMessage(Throwable throwable) {
        // The original exception's message is appended only when a throwable is present; otherwise
        // the text ends after the fixed sentence.
        return String.format("[QueueProcessor: %s] [MessageID: %s] Failed to save message in kafka.%s",
                message.getString("pzQueueProcessorName"),
                message.getString("pzMessageID"),
                Optional.ofNullable(throwable).map(e -> String.format(" Original exception message: %s", e.getMessage())).orElse(""));
    }
}
