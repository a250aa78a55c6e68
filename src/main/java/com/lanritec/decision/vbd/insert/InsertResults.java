/*
 * Collects the outcome of an insert record by record: each record goes either into the succeeded
 * list or, wrapped with its error and a retry flag, into the failed list. The factory methods
 * build a result in which every given record has the same outcome. addAll folds another result in,
 * so the results of several batches can be combined into one. Callers read both lists through
 * unmodifiable views and call hasFailures to learn whether any record still needs handling.
 */
package com.lanritec.decision.vbd.insert;

import com.lanritec.decision.vbd.client.VBDRecord;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * What became of each record of an insert: stored, or failed with the error and whether sending
 * it again may succeed.
 */
public class InsertResults implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Both lists keep the order of insertion and accept duplicates, so a record added twice is
     * counted twice.
     */
    private final List<VBDRecord> succeeded = new ArrayList<>();
    private final List<Failure> failed = new ArrayList<>();

    public static InsertResults succeeded(VBDRecord... records) {
        InsertResults results = new InsertResults();
        for (VBDRecord record : records) {
            results.add(record);
        }
        return results;
    }

    /**
     * Every record gets the same error and retry flag; for example, a failed batch of three
     * records gives three Failure entries that share one Throwable.
     */
    public static InsertResults failed(Throwable error, boolean retryable, VBDRecord... records) {
        InsertResults results = new InsertResults();
        for (VBDRecord record : records) {
            results.add(error, retryable, record);
        }
        return results;
    }

    public void add(VBDRecord record) {
        succeeded.add(record);
    }

    public void add(Throwable error, boolean retryable, VBDRecord record) {
        failed.add(new Failure(record, error, retryable));
    }

    /**
     * Appends the other result's entries after this one's and leaves the other result unchanged;
     * the Failure objects are shared between the two results, not copied.
     */
    public void addAll(InsertResults other) {
        succeeded.addAll(other.succeeded);
        failed.addAll(other.failed);
    }

    /**
     * These are views, not copies: later add calls show through them, but callers cannot change
     * the lists.
     */
    public List<VBDRecord> getSucceeded() {
        return Collections.unmodifiableList(succeeded);
    }

    public List<Failure> getFailed() {
        return Collections.unmodifiableList(failed);
    }

    public boolean hasFailures() {
        return !failed.isEmpty();
    }

    @Override
    public String toString() {
        return "InsertResults{succeeded=" + succeeded.size() + ", failed=" + failed.size() + '}';
    }

    /**
     * A record that was not stored, with why.
     */
    public static class Failure implements Serializable {

        private static final long serialVersionUID = 1L;

        private final VBDRecord record;
        private final Throwable error;
        private final boolean retryable;

        /**
         * Package-private, so Failure instances are created only inside this package, in this file
         * through add and failed.
         */
        Failure(VBDRecord record, Throwable error, boolean retryable) {
            this.record = record;
            this.error = error;
            this.retryable = retryable;
        }

        public VBDRecord getRecord() {
            return record;
        }

        public Throwable getError() {
            return error;
        }

        public boolean isRetryable() {
            return retryable;
        }
    }
}
