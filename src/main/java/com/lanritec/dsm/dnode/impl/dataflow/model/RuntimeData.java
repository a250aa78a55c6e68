/*
 * Holds the persisted state of one data flow run: its version, error count, initialization and
 * finalization progress, run state, intention, UI status, run type and a holder of extra details.
 * Instances never change after construction. An update goes through newBuilder(existing), whose
 * MiniBuilder copies the fields and derives the previous state, intention and UI status from each
 * state or intention change. A fresh instance comes from newBuilder(runId), used by fromPage and
 * from(runConfig). fromPage and asPage read and write the same property keys, so a field added to
 * one needs the matching change in the other.
 */
package com.lanritec.dsm.dnode.impl.dataflow.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.lanritec.dsm.dnode.api.dataflow.DataFlow;
import com.lanritec.dsm.dnode.api.dataflow.service.ActivityRunConfig;
import com.lanritec.dsm.dnode.api.dataflow.service.DataFlowRun;
import com.lanritec.dsm.dnode.api.dataflow.service.DataFlowRunConfig;
import com.lanritec.dsm.dnode.impl.dataflow.service.Intention;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.PRDateFormat;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang.StringUtils;

/**
 * Represents data about an ongoing run that can change and has to be persisted. Immutable (recreates itself on updates)
 * but provides a builder to easily recreate a new immutable object.
 */
public class RuntimeData {

    /**
     * Property keys of the persisted page. fromPage and asPage spell these keys as literals rather
     * than referring to the constants, so changing a constant alone does not change what is stored
     * or read.
     */
    public static final String CLASS_NAME = "Data-Decision-DDF-RuntimeData";
    public static final String CREATE_DATETIME = "pxCreateDateTime";
    public static final String UPDATE_DATETIME = "pxUpdateDateTime";
    public static final String ACTIVATION_DATETIME = "pyActivationTime";
    public static final String RUN_ID = "pyRunID";
    public static final String VERSION = "pyVersion";
    public static final String RUN_STATE = "pyState";
    public static final String PREVIOUS_STATE = "pyPreviousState";
    public static final String UI_STATUS = "pyUIStatus";
    public static final String INTENTION = "pyIntention";
    public static final String ERROR_COUNT = "pyErrorCount";
    public static final String INITIALIZATION_STATUS = "pyInitializationStatus";
    public static final String INITIALIZATION_NODE = "pyInitializationNode";
    public static final String FINALIZATION_STATUS = "pyFinalizationStatus";
    public static final String FINALIZATION_NODE = "pyFinalizationNode";
    public static final String RUN_TYPE = "pyRunType";
    public static final String CHECKED_RESOURCES = "pyCheckedForResources";
    public static final String ADDITIONAL_DETAILS = "pyAdditionalData";
    /**
     * Equals the version a FullBuilder starts with, since its long version field defaults to 0.
     */
    public static final long NEW_VERSION = 0;

    private final String runId;
    private final Date activationTime;
    private final Date lastUpdateTime;
    /**
     * Filled from the builder's version; MiniBuilder.increaseVersion raises it by one per call.
     */
    private final long currentVersion;
    private final long errorCount;
    private final String initializationNode;
    private final InitializationState initializationState;
    private final String finalizationNode;
    private final FinalizationState finalizationState;
    private final RunState state;
    private final RunState previousState;
    private final Intention intent;
    private final WorkObjectStatus uiState;
    private final RunType runType;
    private final boolean checkedResourceAvailability;
    private final AdditionalRuntimeData additionalRuntimeData;

    /**
     * Copies the builder's fields by reference; only withActivationTime and the date getters make
     * defensive Date copies.
     */
    private RuntimeData(final Builder builder) {
        this.runId = builder.runId;
        this.activationTime = builder.activationTime;
        this.lastUpdateTime = builder.lastUpdateTime;
        this.currentVersion = builder.version;
        this.errorCount = builder.errorCount;
        this.initializationNode = builder.initializationNode;
        this.initializationState = builder.initializationState;
        this.finalizationNode = builder.finalizationNode;
        this.finalizationState = builder.finalizationState;
        this.state = builder.state;
        this.previousState = builder.previousState;
        this.intent = builder.intent;
        this.uiState = builder.uiState;
        this.runType = builder.runType;
        this.checkedResourceAvailability = builder.checkedResourceAvailability;
        this.additionalRuntimeData = builder.additionalRuntimeData;
    }

    public static FullBuilder newBuilder(final String runId) {
        return new FullBuilder(runId);
    }

    /**
     * The MiniBuilder starts from the other instance's values but not its last update time, so the
     * rebuilt instance has no last update time.
     */
    public static MiniBuilder newBuilder(final RuntimeData other) {
        return new MiniBuilder(other);
    }

    public String getRunId() {
        return this.runId;
    }

    public Optional<Date> getActivationTime() {
        // Returns a fresh Date each call, so a caller mutating the result cannot change this
        // instance.
        return Optional.ofNullable(this.activationTime).map(Date::getTime).map(Date::new);
    }

    public Optional<Date> getLastUpdateTime() {
        return Optional.ofNullable(this.lastUpdateTime).map(Date::getTime).map(Date::new);
    }

    public long getCurrentVersion() {
        return this.currentVersion;
    }

    public long getErrorCount() {
        return this.errorCount;
    }

    public String getInitializationNode() {
        return this.initializationNode;
    }

    public String getFinalizationNode() {
        return this.finalizationNode;
    }

    public RunState getState() {
        return this.state;
    }

    public Optional<RunState> getPreviousState() {
        return Optional.ofNullable(this.previousState);
    }

    public Optional<Intention> getIntention() {
        return Optional.ofNullable(this.intent);
    }

    public InitializationState getInitializationState() {
        return this.initializationState;
    }

    public FinalizationState getFinalizationState() {
        return this.finalizationState;
    }

    public WorkObjectStatus getUIState() {
        return this.uiState;
    }

    public RunType getRunType() {
        return this.runType;
    }

    public boolean checkedResourceAvailability() {
        return this.checkedResourceAvailability;
    }

    public AdditionalRuntimeData getAdditionalRuntimeData() {
        return this.additionalRuntimeData;
    }

    public List<Warning> getWarnings() {
        // Delegates to the additional-details holder, so the list comes from whatever that holder
        // keeps.
        return this.additionalRuntimeData.getWarnings();
    }

    @Override
    public String toString() {
        // omitNullValues drops unset fields, and the previous state is unwrapped to null so that
        // an absent one is left out. Version, dates, intention and additional details are not
        // printed.
        return MoreObjects.toStringHelper(this).add("runId", getRunId()).add("state", getState()).add("previousState", getPreviousState()
                .orElse(null)).add("uiState", getUIState()).add("runType", getRunType()).add("errorCount", getErrorCount()).add("initializationNode", getInitializationNode()).add("initializationState", getInitializationState()).add("finalizationNode", getFinalizationNode()).add("finalizationState", getFinalizationState())
                .add("checkedResourceAvailability", checkedResourceAvailability()).omitNullValues().toString();
    }

    /**
     * A version or error count that is not a decimal long makes Long.parseLong throw
     * NumberFormatException. Enum fields that are blank or unknown become null. A null pyState
     * then makes build throw NullPointerException. pyCheckedForResources counts as true only for
     * "true" in any case. pxCreateDateTime is never read back; the activation time comes from
     * pyActivationTime.
     */
    public static RuntimeData fromPage(final StringMap page) {
        return newBuilder(page.getString("pyRunID"))
                .withActivationTime(PRDateFormat.parseInternalDateTime(page.getString("pyActivationTime")))
                .withLastUpdateTime(PRDateFormat.parseInternalDateTime(page.getString("pxUpdateDateTime")))
                .withVersion(Long.parseLong(page.getString("pyVersion")))
                .withErrorCount(Long.parseLong(page.getString("pyErrorCount")))
                .withInitializationState(getValueOrNull(InitializationState.class, page, "pyInitializationStatus"))
                .withInitializationNode(page.getString("pyInitializationNode"))
                .withFinalizationState(getValueOrNull(FinalizationState.class, page, "pyFinalizationStatus"))
                .withFinalizationNode(page.getString("pyFinalizationNode"))
                .withState(getValueOrNull(RunState.class, page, "pyState"))
                .withIntention(getValueOrNull(Intention.class, page, "pyIntention"))
                .withPreviousState(getValueOrNull(RunState.class, page, "pyPreviousState"))
                .withUiState(WorkObjectStatus.fromName(page.getString("pyUIStatus")))
                .withRunType(getValueOrNull(RunType.class, page, "pyRunType"))
                .checkedResourceAvailability(Boolean.parseBoolean(page.getString("pyCheckedForResources")))
                .withAdditionalDetails(page.getString("pyAdditionalData"))
                .build();
    }

    /**
     * Enum.valueOf matches the constant name exactly, so for InitializationState "COMPLETED"
     * yields COMPLETED, while "Completed" throws IllegalArgumentException here and returns null. A
     * blank value returns null without a lookup.
     */
    private static <T extends Enum<T>> T getValueOrNull(final Class<T> enumClass, final StringMap page, final String propertyName) {
        String value = page.getString(propertyName);
        if (StringUtils.isBlank(value)) {
            return null;
        }

        try {
            return Enum.valueOf(enumClass, value);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Finalization state, initialization state, state, run type and UI state must be non-null,
     * because name() or statusName() is called on them directly. An absent intention or previous
     * state is written as an empty string, which getValueOrNull reads back as null.
     */
    public ClipboardPage asPage(final PublicAPI tools) {
        ClipboardPage page = tools.createPage("Data-Decision-DDF-RuntimeData", "");
        page.putString("pyErrorCount", Long.toString(getErrorCount()));
        page.putString("pyFinalizationStatus", getFinalizationState().name());
        page.putString("pyFinalizationNode", getFinalizationNode());
        page.putString("pyInitializationStatus", getInitializationState().name());
        page.putString("pyInitializationNode", getInitializationNode());
        page.putString("pyIntention", getIntention().map(Enum::name).orElse(""));
        page.putString("pyPreviousState", getPreviousState().map(Enum::name).orElse(""));
        page.putString("pyRunID", getRunId());
        page.putString("pyState", getState().name());
        page.putString("pyRunType", getRunType().name());
        page.putString("pyUIStatus", getUIState().statusName());
        page.putString("pyVersion", Long.toString(getCurrentVersion()));
        page.putString("pyCheckedForResources", Boolean.toString(checkedResourceAvailability()));
        page.putString("pyAdditionalData", getAdditionalRuntimeData().asJson());
        // Dates are set as typed property values rather than strings. The activation time goes to
        // both the create and activation properties, and neither is written when it is absent.
        getLastUpdateTime().ifPresent(updateDateTime -> page.getProperty("pxUpdateDateTime").setValue(updateDateTime));
        Optional<Date> activationTimeOpt = getActivationTime();
        if (activationTimeOpt.isPresent()) {
            page.getProperty("pxCreateDateTime").setValue(activationTimeOpt.get());
            page.getProperty("pyActivationTime").setValue(activationTimeOpt.get());
        }
        return page;
    }

    public enum RunType {
        /**
         * Arguments are in the order stream, resumable, single case.
         */
        RESUMABLE_STREAMABLE(true, true, false),
        RESUMABLE_BATCH(false, true, false),
        NON_RESUMABLE_BATCH(false, false, false),
        SINGLE_CASE(false, false, true);

        private final boolean isStream;
        private final boolean isResumable;
        private final boolean isSingleCase;

        RunType(final boolean isStreamable, final boolean isResumable, final boolean isSingleCase) {
            this.isStream = isStreamable;
            this.isResumable = isResumable;
            this.isSingleCase = isSingleCase;
        }

        public boolean isResumable() {
            return this.isResumable;
        }

        public boolean isStreamable() {
            return this.isStream;
        }

        /**
         * True only for RESUMABLE_BATCH and NON_RESUMABLE_BATCH.
         */
        public boolean isBatch() {
            return !this.isStream && !this.isSingleCase;
        }

        public boolean isSingleCase() {
            return this.isSingleCase;
        }
    }

    /**
     * Constant names are persisted via name() and read back with Enum.valueOf, so renaming one
     * turns stored values of the old name into null on load.
     */
    public enum InitializationState {
        UNINITIALIZED,
        PREPARING_PARTITIONS,
        COMPLETED,
        FAILED,
        REQUEST_SKIP
    }

    public enum FinalizationState {
        NO_OP,
        NOT_FINALIZED,
        COMPLETED,
        FAILED
    }

    public static class FullBuilder extends Builder<FullBuilder> {
        /**
         * Defaults cover a run that has not started; state and run type stay null until set, and
         * build requires a state.
         */
        private FullBuilder(final String runId) {
            super(runId);
            this.initializationState = InitializationState.UNINITIALIZED;
            this.finalizationState = FinalizationState.NOT_FINALIZED;
            this.uiState = WorkObjectStatus.QUEUED;
        }

        @Override
        FullBuilder self() {
            return this;
        }

        @Override
        public FullBuilder withState(final RunState state) {
            this.state = state;
            return this;
        }

        /**
         * Only FullBuilder can set the version, UI state, previous state and last update time
         * directly; a MiniBuilder derives or keeps them.
         */
        public FullBuilder withVersion(final long version) {
            this.version = version;
            return this;
        }

        public FullBuilder withUiState(final WorkObjectStatus uiState) {
            this.uiState = uiState;
            return this;
        }

        public FullBuilder withPreviousState(final RunState previousStatus) {
            this.previousState = previousStatus;
            return this;
        }

        public FullBuilder withLastUpdateTime(final Date lastUpdateTime) {
            this.lastUpdateTime = lastUpdateTime;
            return this;
        }
    }

    public static class MiniBuilder extends Builder<MiniBuilder> {

        /**
         * The state is non-null here because every RuntimeData passed through build's state check,
         * which MiniBuilder.withIntention relies on. The additional-details object is shared by
         * reference with the source instance, not copied.
         */
        private MiniBuilder(final RuntimeData other) {
            super(other.runId);
            this.version = other.currentVersion;
            this.errorCount = other.errorCount;
            this.initializationState = other.initializationState;
            this.initializationNode = other.initializationNode;
            this.finalizationState = other.finalizationState;
            this.finalizationNode = other.finalizationNode;
            this.state = other.state;
            this.previousState = other.previousState;
            this.uiState = other.uiState;
            this.intent = other.intent;
            this.runType = other.runType;
            this.checkedResourceAvailability = other.checkedResourceAvailability;
            this.additionalRuntimeData = other.additionalRuntimeData;
            this.activationTime = other.activationTime;
        }

        @Override
        MiniBuilder self() {
            return this;
        }

        @Override
        public MiniBuilder withState(final RunState newState) {
            this.previousState = this.state;
            this.state = newState;

            // The intention is cleared before the UI status is derived, so the UI status reflects
            // only an intention that survives the new state.
            if (this.intent != null && this.intent.shouldBeClearedOnStatus(newState)) {
                this.intent = null;
            }
            this.uiState = newState.toUIState(this.intent);

            return this;
        }

        @Override
        public MiniBuilder withIntention(final Intention intention) {
            if (intention != null) {
                if (intention.shouldBeClearedOnStatus(this.state)) {
                    this.intent = null;
                } else if (intention.canOverwrite(this.intent)) {
                    this.intent = intention;
                }
            }

            this.uiState = this.state.toUIState(this.intent);

            return this;
        }

        /**
         * Unlike withIntention, this skips the canOverwrite check and only requires that the
         * intention can be set on the current state. A null argument keeps the current intention.
         */
        public MiniBuilder replaceIntention(final Intention intention) {
            if (intention != null && intention.canBeSetOnStatus(this.state)) {
                this.intent = intention;
            }

            this.uiState = this.state.toUIState(intention);

            return this;
        }

        public MiniBuilder increaseVersion() {
            // For example, a run at version 4 becomes version 5; calling it twice before build
            // adds 2.
            this.version += 1;
            return this;
        }
    }

    /**
     * T is the concrete builder type, so the shared setters return FullBuilder or MiniBuilder
     * through self() and chains keep subclass methods available.
     */
    public static abstract class Builder<T extends Builder> {
        private final String runId;
        Date activationTime;
        Date lastUpdateTime;
        long version;
        long errorCount;
        String initializationNode;
        InitializationState initializationState;
        String finalizationNode;
        FinalizationState finalizationState;
        RunState state;
        RunState previousState;
        Intention intent;
        WorkObjectStatus uiState;
        RunType runType;
        boolean checkedResourceAvailability;
        AdditionalRuntimeData additionalRuntimeData;

        private Builder(final String runId) {
            this.runId = runId;
            // A fresh holder lets addWarning and the other detail setters work without a prior
            // withAdditionalDetails call. Both withAdditionalDetails overloads replace this
            // holder, so details added to it earlier are lost.
            this.additionalRuntimeData = new AdditionalRuntimeData();
        }

        abstract T self();

        public T withErrorCount(final long errorCount) {
            this.errorCount = errorCount;
            return self();
        }

        public T withInitializationNode(final String initializationNode) {
            this.initializationNode = initializationNode;
            return self();
        }

        public T withInitializationState(final InitializationState initializationState) {
            this.initializationState = initializationState;
            return self();
        }

        public T withFinalizationNode(final String finalizationNode) {
            this.finalizationNode = finalizationNode;
            return self();
        }

        public T withFinalizationState(final FinalizationState finalizationState) {
            this.finalizationState = finalizationState;
            return self();
        }

        public T withState(final RunState state) {
            this.state = state;
            return self();
        }

        public T withIntention(final Intention intention) {
            this.intent = intention;
            return self();
        }

        public T withAdditionalDetails(final String detailsJson) {
            // Parses the stored JSON into a new holder, as fromPage does with pyAdditionalData.
            this.additionalRuntimeData = AdditionalRuntimeData.fromJson(detailsJson);
            return self();
        }

        public T withAdditionalDetails(final AdditionalRuntimeData additionalDetails) {
            this.additionalRuntimeData = additionalDetails;
            return self();
        }

        /**
         * Mutates the current holder in place; for a MiniBuilder that holder is the one shared
         * with the source instance.
         */
        public T addWarning(final Warning warning) {
            this.additionalRuntimeData.addWarning(warning);
            return self();
        }

        public T withPreviousIsManagedSetting(final boolean isManagedSetting) {
            this.additionalRuntimeData.setPreviousIsManagedSetting(isManagedSetting);
            return self();
        }

        public T clearError() {
            this.additionalRuntimeData.clearFailure();
            return self();
        }

        public T withFailure(final Throwable t) {
            this.additionalRuntimeData.setFailure(t);
            return self();
        }

        public T withFailureMessage(final String failureMessage) {
            this.additionalRuntimeData.setFailureMessage(failureMessage);
            return self();
        }

        public T withFailureStackTrace(final String failureStackTrace) {
            this.additionalRuntimeData.setFailureStackTrace(failureStackTrace);
            return self();
        }

        public T withNumberOfPartition(final int numberOfPartition) {
            this.additionalRuntimeData.setNumberOfPartitions(numberOfPartition);
            return self();
        }

        public T withNumberOfExpectedRecords(final long numberOfExpectedRecords) {
            this.additionalRuntimeData.setNumberOfExpectedRecords(numberOfExpectedRecords);
            return self();
        }

        public T withRunType(final RunType runType) {
            this.runType = runType;
            return self();
        }

        public T checkedResourceAvailability(final boolean checkedResourceAvailability) {
            this.checkedResourceAvailability = checkedResourceAvailability;
            return self();
        }

        public T withPrimarySource(final String primarySourceClass, final String primarySourceRuleName) {
            this.additionalRuntimeData.setPrimarySourceClass(primarySourceClass);
            this.additionalRuntimeData.setPrimarySourceRuleName(primarySourceRuleName);
            return self();
        }

        public T withActivationTime(final Date activationTime) {
            // A null argument keeps any activation time already set. A non-null argument is
            // copied, so later changes to the caller's Date do not reach the built instance.
            if (activationTime != null) {
                this.activationTime = new Date(activationTime.getTime());
            }
            return self();
        }

        public RuntimeData build() {
            // Throws NullPointerException with this message when no state was set.
            Preconditions.checkNotNull(this.state, "Cannot create runtime data with no initial state");
            return new RuntimeData(this);
        }
    }

    /**
     * A new run starts in PENDING_NODES with intention ASSIGN_RESOURCES and no resource check
     * done. With a named pre-activity, initialization starts at UNINITIALIZED; without one it
     * skips straight to PREPARING_PARTITIONS. Likewise, a named post-activity gives NOT_FINALIZED
     * and none gives NO_OP. The config's managed flag is kept in the additional details as the
     * previous managed setting.
     */
    public static RuntimeData from(DataFlowRunConfig runConfig, RunType runType) {
        boolean hasPreActivity = hasActivityConfigured(runConfig.getPreActivity().orNull());
        boolean hasPostActivity = hasActivityConfigured(runConfig.getPostActivity().orNull());

        return newBuilder(runConfig.getRunId())
                .withState(RunState.PENDING_NODES)
                .withRunType(runType)
                .withInitializationState(hasPreActivity ? InitializationState.UNINITIALIZED : InitializationState.PREPARING_PARTITIONS)
                .withFinalizationState(hasPostActivity ? FinalizationState.NOT_FINALIZED : FinalizationState.NO_OP)
                .withPreviousIsManagedSetting(runConfig.isManaged())
                .checkedResourceAvailability(false)
                .withIntention(Intention.ASSIGN_RESOURCES)
                .build();
    }

    public static RuntimeData from(DataFlowRunConfig runConfig) {
        return from(runConfig, getRunType(runConfig));
    }

    /**
     * The checks are ordered. A single-case run wins first. A stream data flow is always
     * RESUMABLE_STREAMABLE, whatever the force flag says. A batch flow is RESUMABLE_BATCH only if
     * it is resumable and not forced otherwise. For example, a resumable batch flow with
     * forceNonResumable set becomes NON_RESUMABLE_BATCH.
     */
    public static RunType getRunType(DataFlowRunConfig runConfig) {
        if (runConfig.getRunType() == DataFlowRun.DataFlowRunType.SINGLE_CASE) {
            return RunType.SINGLE_CASE;
        }

        DataFlow dataFlow = runConfig.getDataFlow();
        if (dataFlow.isStream()) {
            return RunType.RESUMABLE_STREAMABLE;
        }

        boolean isForceNonResumable = runConfig.getResilienceConfig().isForceNonResumable();
        if (dataFlow.isResumable() && !isForceNonResumable) {
            return RunType.RESUMABLE_BATCH;
        }

        return RunType.NON_RESUMABLE_BATCH;
    }

    private static boolean hasActivityConfigured(final ActivityRunConfig activityRunConfig) {
        // A null config, or one whose activity name is empty or only whitespace, counts as no
        // activity.
        if (activityRunConfig == null) {
            return false;
        }
        return StringUtils.isNotBlank(activityRunConfig.getActivityName());
    }
}
