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

	/**
	 * The run, node and stage metrics an alert check is made for.
	 */
	final class AlertParameters {

		private final String dataFlowName;
		private final String runId;
		private final String assignmentId;
		private final String nodeId;
		private final DataFlowStageMetrics stageMetrics;

		private AlertParameters(Builder builder) {
			this.dataFlowName = builder.dataFlowName;
			this.runId = builder.runId;
			this.assignmentId = builder.assignmentId;
			this.nodeId = builder.nodeId;
			this.stageMetrics = builder.stageMetrics;
		}

		public static Builder newBuilder() {
			return new Builder();
		}

		public String getDataFlowName() {
			return dataFlowName;
		}

		public String getRunId() {
			return runId;
		}

		/**
		 * @return the assignment ID, may be null
		 */
		public String getAssignmentId() {
			return assignmentId;
		}

		public String getNodeId() {
			return nodeId;
		}

		public DataFlowStageMetrics getStageMetrics() {
			return stageMetrics;
		}

		public static final class Builder {

			private String dataFlowName;
			private String runId;
			private String assignmentId;
			private String nodeId;
			private DataFlowStageMetrics stageMetrics;

			private Builder() {
			}

			public Builder forDataFlow(String dataFlowName) {
				this.dataFlowName = dataFlowName;
				return this;
			}

			public Builder withRunId(String runId) {
				this.runId = runId;
				return this;
			}

			public Builder withAssignmentId(String assignmentId) {
				this.assignmentId = assignmentId;
				return this;
			}

			public Builder onNode(String nodeId) {
				this.nodeId = nodeId;
				return this;
			}

			public Builder withStageMetrics(DataFlowStageMetrics stageMetrics) {
				this.stageMetrics = stageMetrics;
				return this;
			}

			public AlertParameters build() {
				return new AlertParameters(this);
			}
		}
	}
}
