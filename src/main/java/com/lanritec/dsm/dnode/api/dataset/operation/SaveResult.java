package com.lanritec.dsm.dnode.api.dataset.operation;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.util.Optional;

/**
 * Result of saving one page. Success is defined solely by the absence of an exception, so a failed
 * result built with a null error reports as successful.
 */
public class SaveResult {
    private final ClipboardPage page;
    private final Throwable exception;
    private final boolean retryable;

    private SaveResult(ClipboardPage page, Throwable exception, boolean retryable) {
        this.page = page;
        this.exception = exception;
        this.retryable = retryable;
    }

    /**
     * Successfully saved
     *
     * @param page saved page
     * @return result
     */
    public static SaveResult succeed(ClipboardPage page) {
        return new SaveResult(page, null, false);
    }

    /**
     * Unsuccessfully saved
     *
     * @param page     processed page
     * @param error    error (cause of failure)
     * @param canRetry whether it makes sense to retry operation
     * @return result
     */
    public static SaveResult failed(ClipboardPage page, Throwable error, boolean canRetry) {
        return new SaveResult(page, error, canRetry);
    }

    /**
     * Operated page
     */
    public ClipboardPage getPage() {
        return page;
    }

    /**
     * Exception (it's present if not successful)
     */
    public Optional<Throwable> getException() {
        return Optional.ofNullable(exception);
    }

    /**
     * Whether save operation was successful
     */
    public boolean wasSuccessful() {
        // A failure created through failed(page, null, canRetry) lands here as successful; the
        // retry flag is still kept.
        return exception == null;
    }

    /**
     * Whether save was unsuccessful
     */
    public boolean wasUnsuccessful() {
        return !wasSuccessful();
    }

    /**
     * Whether operation can be retried
     */
    public boolean isRetryable() {
        return retryable;
    }

    @Override
    public String toString() {
        // omitNullValues drops the exception entry for successful results and the page when it is
        // null.
        return MoreObjects.toStringHelper(this)
                .add("wasSuccessful", wasSuccessful())
                .add("isRetryable", isRetryable())
                .add("exception", exception)
                .add("savedPage", page)
                .omitNullValues()
                .toString();
    }

    /**
     * Equality compares page, retry flag and success state but not the exception itself, so two
     * failures with different errors on the same page are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        SaveResult that = (SaveResult) o;
        return retryable == that.retryable &&
                Objects.equal(page, that.page) &&
                wasSuccessful() == that.wasSuccessful();
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, keeping hash codes consistent with it.
        return Objects.hashCode(page, wasSuccessful(), retryable);
    }
}
