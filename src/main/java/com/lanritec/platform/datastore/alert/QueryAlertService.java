/*
 * Takes alerts to report either as any Iterable of them or from a QueryAlertSource, which supplies
 * them through getAlerts.
 */
package com.lanritec.platform.datastore.alert;

/**
 * Reports a set of alerts at once.
 */
public interface QueryAlertService {

    /**
     * Stores the current version of this file
     */
    String VERSION = "$Id:$";

    void notifyAlerts(Iterable<? extends QueryExecutionAlert> queryExecutionAlerts);

    void notifyAlerts(QueryAlertSource queryAlertSource);
}
