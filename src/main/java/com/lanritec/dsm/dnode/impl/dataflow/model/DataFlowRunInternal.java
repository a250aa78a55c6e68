/*
 * Read-only view of one data flow run that pairs a RuntimeData with the service instance and data
 * flow class and rule names it was built with. Only the run id is copied out of the RuntimeData,
 * once, in the constructor. Every other accessor reads the RuntimeData on each call, so its
 * results follow whatever the RuntimeData reports at that time. toString turns absent optional
 * states into null so they are left out.
 */
package com.lanritec.dsm.dnode.impl.dataflow.model;

import com.google.common.base.MoreObjects;
import com.lanritec.dsm.dnode.impl.dataflow.service.Intention;

import java.util.Optional;

/**
 * Internal variant of a data flow run, backed by its {@link RuntimeData}.
 */
public class DataFlowRunInternal {
    private final String serviceInstanceName;
    private final String runId;
    private final RuntimeData runtimeData;
    private final String dataFlowClassName;
    private final String dataFlowRuleName;

    /**
     * Reads the run id from the builder's RuntimeData, so withRuntimeData must be called before
     * build or construction fails with a NullPointerException; the three name fields may stay
     * null.
     */
    public DataFlowRunInternal(Builder builder) {
        this.runtimeData = builder.runtimeData;
        this.serviceInstanceName = builder.serviceInstanceName;
        this.dataFlowClassName = builder.dataFlowClassName;
        this.dataFlowRuleName = builder.dataFlowRuleName;
        this.runId = runtimeData.getRunId();
    }

    /**
     * The builder's constructor is private, so this is the only way to get one from outside.
     */
    public static Builder newBuilder() {
        return new Builder();
    }

    public RuntimeData getRuntimeData() {
        return runtimeData;
    }

    public RuntimeData.InitializationState getInitializationState() {
        return runtimeData.getInitializationState();
    }

    public RuntimeData.FinalizationState getFinalizationState() {
        return runtimeData.getFinalizationState();
    }

    public String getRunId() {
        return this.runId;
    }

    /**
     * The three run-type checks delegate to RuntimeData.RunType, which decides what makes a run
     * streamable, batch or resumable.
     */
    public boolean isStreamable() {
        return this.runtimeData.getRunType().isStreamable();
    }

    public boolean isBatch() {
        return this.runtimeData.getRunType().isBatch();
    }

    public boolean isResumable() {
        return this.runtimeData.getRunType().isResumable();
    }

    public boolean checkedResourceAvailability() {
        return this.runtimeData.checkedResourceAvailability();
    }

    public String getServiceInstanceName() {
        return this.serviceInstanceName;
    }

    public String getDataFlowRuleName() {
        return this.dataFlowRuleName;
    }

    public String getDataFlowClassName() {
        return this.dataFlowClassName;
    }

    public RuntimeData.RunType getRunType() {
        return this.runtimeData.getRunType();
    }

    public Optional<Intention> getIntention() {
        return runtimeData.getIntention();
    }

    public long getErrorCount() {
        return runtimeData.getErrorCount();
    }

    public RunState getState() {
        return runtimeData.getState();
    }

    public WorkObjectStatus getUIState() {
        return runtimeData.getUIState();
    }

    public Optional<RunState> getPreviousState() {
        return runtimeData.getPreviousState();
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("runId", getRunId())
                .add("serviceInstance", getServiceInstanceName())
                .add("runType", getRunType())
                .add("state", getState())
                .add("previousState", getPreviousState().orElse(null))
                .add("intention", getIntention().orElse(null))
                .add("errorCount", getErrorCount())
                .add("initializationState", getInitializationState())
                .add("finalizationState", getFinalizationState())
                .omitNullValues()
                .toString();
    }

    /**
     * Any field not set stays null, and build can be called more than once, each call making a new
     * view over the same RuntimeData.
     */
    public static class Builder {
        private String serviceInstanceName;
        private String dataFlowClassName;
        private String dataFlowRuleName;
        private RuntimeData runtimeData;

        private Builder() {
        }

        public Builder withServiceInstanceName(String serviceInstanceName) {
            this.serviceInstanceName = serviceInstanceName;
            return this;
        }

        public Builder withDataFlowRuleName(String dataFlowRuleName) {
            this.dataFlowRuleName = dataFlowRuleName;
            return this;
        }

        public Builder withDataFlowClassName(String dataFlowClassName) {
            this.dataFlowClassName = dataFlowClassName;
            return this;
        }

        public Builder withRuntimeData(RuntimeData runtimeData) {
            this.runtimeData = runtimeData;
            return this;
        }

        public DataFlowRunInternal build() {
            return new DataFlowRunInternal(this);
        }
    }
}
