/*
 * Builds the run-level fail policy from a persistence manager and a configured maximum of failed
 * records per run. A non-negative maximum becomes the threshold of a MaxFailedRecordsPerRunPolicy.
 * A negative one is skipped, and build() falls back to a threshold of 0, so a single counted error
 * then fails the run.
 */
package com.lanritec.dsm.dnode.impl.dataflow.resilience.policy;

import com.lanritec.dsm.dnode.impl.dataflow.service.persistence.DataFlowRunPersistenceManager;

public final class FailPolicies {

  public static FailPolicy from(DataFlowRunPersistenceManager persistenceManager, int maxRecordsPerRun) {
    FailPolicyBuilder builder = builder(persistenceManager);

    // Zero passes this check and is kept as a real threshold; for example, -1 is dropped and ends
    // up as the same 0 through the fallback.
    if (isCorrectValue(maxRecordsPerRun)) {
      builder = builder.withRecordsPerRun(maxRecordsPerRun);
    }

    return builder.build();
  }

  private static FailPolicyBuilder builder(DataFlowRunPersistenceManager persistenceManager) {
    return new FailPolicyBuilder(persistenceManager);
  }

  private static boolean isCorrectValue(int value) {
    return value >= 0;
  }

  private static class FailPolicyBuilder {
    private final DataFlowRunPersistenceManager persistenceManager;
    private MaxFailedRecordsPerRunPolicy recordsPerRunPolicy;

    public FailPolicyBuilder(DataFlowRunPersistenceManager persistenceManager) {
      this.persistenceManager = persistenceManager;
    }

    private FailPolicyBuilder withRecordsPerRun(int recordsPerRunPolicy) {
      this.recordsPerRunPolicy = new MaxFailedRecordsPerRunPolicy(persistenceManager, recordsPerRunPolicy);
      return this;
    }

    private FailPolicy build() {
      // Reached only when withRecordsPerRun was never called, that is, for a negative input.
      if (recordsPerRunPolicy == null) {
        return new MaxFailedRecordsPerRunPolicy(persistenceManager, 0);
      }
      return recordsPerRunPolicy;
    }
  }
}
