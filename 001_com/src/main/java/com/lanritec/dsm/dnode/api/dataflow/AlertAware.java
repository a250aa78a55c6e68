package com.lanritec.dsm.dnode.api.dataflow;

/**
 * Makes elements in the processing pipeline able to issue an alert.
 */
public interface AlertAware {
	
	/**
	 * Check whether there is information that needs to be alerted, and issue those alerts.
	 * @param alertParameters provides additional information used for issuing alerts
	 */
	void checkAndIssueAlerts(AlertParameters alertParameters);
}
