/*
 * Declares no message methods itself: what an alert reports comes from its annotated methods, read
 * by reflection, and isQueryOnlyMode travels with each message read.
 */
package com.lanritec.platform.datastore.alert;

/**
 * An alert raised while a query is resolved or executed. Observers find what to report through
 * the methods of the alert that carry an {@link AlertAnnotations} annotation.
 */
public interface QueryExecutionAlert {

    /**
     * Stores the current version of this file
     */
    String VERSION = "$Id:$";

    /**
     * Whether the query was only being generated or validated, not run.
     */
    boolean isQueryOnlyMode();

    /**
     * Creates an alert for the class and report it concerns, when the alert is needed.
     */
    @FunctionalInterface
    interface QueryExecutionAlertFactory {

        QueryExecutionAlert createAlert(String className, String reportName);
    }
}
