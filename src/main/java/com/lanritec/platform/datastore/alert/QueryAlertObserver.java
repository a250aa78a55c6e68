/*
 * Single-method callback, usable as a lambda, through which query alerts are passed to whatever
 * reports them.
 */
package com.lanritec.platform.datastore.alert;

/**
 * Receives the alerts raised while a query is processed, one at a time.
 */
@FunctionalInterface
public interface QueryAlertObserver {

    /**
     * Stores the current version of this file
     */
    String VERSION = "$Id:$";

    void onNext(QueryExecutionAlert alert);

    /**
     * An observer that drops every alert.
     */
    static QueryAlertObserver empty() {
        // Ignores the alert, for callers that must pass an observer but report nothing.
        return alert -> { };
    }
}
