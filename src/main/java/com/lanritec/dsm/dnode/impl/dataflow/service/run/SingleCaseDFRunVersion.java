/*
 * Pairs a run id with the data flow update time taken from a single case run config.
 */
package com.lanritec.dsm.dnode.impl.dataflow.service.run;

import com.google.common.base.Preconditions;

import java.util.Date;

class SingleCaseDFRunVersion {

  private final String runId;
  private final Date dataFlowUpdateDateTime;

  SingleCaseDFRunVersion(String runId, Date dataFlowUpdateDateTime) {
    this.runId = runId;
    this.dataFlowUpdateDateTime = dataFlowUpdateDateTime;
  }

  String getRunId() {
    return runId;
  }

  Date getDataFlowUpdateDateTime() {
    return dataFlowUpdateDateTime;
  }

  static SingleCaseDFRunVersion from(SingleCaseDataFlowRunConfig singleCaseDataFlowRunConfig) {
    // Throws IllegalArgumentException when the config has no run id; the overload below takes the
    // run id from the caller and ignores the config's own.
    Preconditions.checkArgument(singleCaseDataFlowRunConfig.getRunId().isPresent());
    return from(singleCaseDataFlowRunConfig.getRunId().get(), singleCaseDataFlowRunConfig);
  }

  static SingleCaseDFRunVersion from(String runId, SingleCaseDataFlowRunConfig singleCaseDataFlowRunConfig) {
    return new SingleCaseDFRunVersion(
        runId,
        singleCaseDataFlowRunConfig.getDataFlowUpdateDateTime()
    );
  }
}
