/*
 * Exposes the alerts it holds as an Iterable, the form QueryAlertService.notifyAlerts accepts.
 */
package com.lanritec.platform.datastore.alert;

/**
 * Something that holds the alerts raised while a query was processed.
 */
public interface QueryAlertSource {

    /**
     * Stores the current version of this file
     */
    String VERSION = "$Id:$";

    Iterable<QueryExecutionAlert> getAlerts();
}
