/*
 * Immutable outcome of error handling, filled in through its builder. Errors to save and errors to
 * count are collected in two lists, plus at most one failure, and build freezes them into
 * immutable lists.
 */
package com.lanritec.dsm.dnode.api.dataflow.resilience;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.lanritec.dsm.dnode.impl.dataflow.resilience.ErrorRecord;

import java.util.List;
import java.util.Optional;

/**
 * What an {@link ErrorHandler} decided about a batch of errors: which of them are saved, which
 * count towards the run's fail policy, and whether the run is to fail at once (with the exception
 * it fails on).
 */
public final class ErrorHandlerResult {

    private final List<ErrorRecord> errorsToSave;
    private final List<ErrorRecord> errorsToCount;
    private final Throwable failure;

    private ErrorHandlerResult(ErrorHandlerResultBuilder builder) {
        // The lists are built now, so later additions to the builder do not change this result.
        this.errorsToSave = builder.errorsToSave.build();
        this.errorsToCount = builder.errorsToCount.build();
        this.failure = builder.failure;
    }

    public static ErrorHandlerResultBuilder builder() {
        return new ErrorHandlerResultBuilder();
    }

    public List<ErrorRecord> getErrorsToSave() {
        return errorsToSave;
    }

    public List<ErrorRecord> getErrorsToCount() {
        return errorsToCount;
    }

    /**
     * @return the exception the run is to fail on, absent when the handler lets it go on
     */
    public Optional<Throwable> hasFailed() {
        // Absent only when no failure was set, or when null was set.
        return Optional.ofNullable(failure);
    }

    @Override
    public String toString() {
        // Shows counts rather than the errors themselves, and leaves out the failure when there is
        // none.
        return MoreObjects.toStringHelper(this)
                .add("errorsToSave", errorsToSave.size())
                .add("errorsToCount", errorsToCount.size())
                .add("failure", failure)
                .omitNullValues()
                .toString();
    }

    public static final class ErrorHandlerResultBuilder {

        private final ImmutableList.Builder<ErrorRecord> errorsToSave = ImmutableList.builder();
        private final ImmutableList.Builder<ErrorRecord> errorsToCount = ImmutableList.builder();
        private Throwable failure;

        private ErrorHandlerResultBuilder() {
        }

        public ErrorHandlerResultBuilder addErrorsToSave(List<ErrorRecord> errors) {
            // Additions accumulate over calls, and a null element makes Guava's
            // ImmutableList.Builder throw NullPointerException.
            errorsToSave.addAll(errors);
            return this;
        }

        public ErrorHandlerResultBuilder addErrorsToCount(List<ErrorRecord> errors) {
            errorsToCount.addAll(errors);
            return this;
        }

        public ErrorHandlerResultBuilder failWithException(Throwable exception) {
            // A later call replaces an earlier failure, and passing null clears it.
            this.failure = exception;
            return this;
        }

        public ErrorHandlerResult build() {
            // May be called again after further additions; each result keeps the lists as they
            // were when it was built.
            return new ErrorHandlerResult(this);
        }
    }
}
