/*
 * Checked exception for a failed run migration; it carries the id of the affected run along with
 * the message and optional cause, readable through getRunId.
 */
package com.lanritec.dsm.dnode.impl.dataflow.util.migration;

public class DataFlowRunMigrationException extends Exception {

	private static final long serialVersionUID = 5520139020768722162L;

	private final String runId;

	public DataFlowRunMigrationException(String message, String runId, Throwable cause) {
		super(message, cause);
		this.runId = runId;
	}

	public DataFlowRunMigrationException(String message, String runId) {
		super(message);
		this.runId = runId;
	}

	public String getRunId() {
		return runId;
	}
}
