/*
 * Holds the outcome of a purge attempt as an execution state plus a message; instances come only
 * from the three static factories, because the constructor is private.
 */
package com.lanritec.platform.indexer.internal.engine.processing.request.purge;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * It represents an {@link PurgeLogic} response
 * with information about execution state and error message
 *
 */
public final class PurgeLogicResponse {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * How the purge went.
     */
    public enum ExecutionState {
        SKIPPED,
        FAILED,
        COMPLETED
    }
    ExecutionState executionState;
    private final String errorMessage;

    private PurgeLogicResponse(ExecutionState executionState, String errorMessage) {
        this.executionState = executionState;
        this.errorMessage = errorMessage;
    }

    /**
     * Skipped and completed responses carry fixed text, so getErrorMessage is non-null for them
     * even though nothing failed; only failedOperation takes a message from the caller.
     */
    public static PurgeLogicResponse skippedOperation() {
        return new PurgeLogicResponse(ExecutionState.SKIPPED, "Operation was skipped");
    }

    /**
     * The message is stored as given, so a null argument yields a null error message.
     */
    public static PurgeLogicResponse failedOperation(String errorMessage) {
        return new PurgeLogicResponse(ExecutionState.FAILED, errorMessage);
    }

    public static PurgeLogicResponse completedOperation() {
        return new PurgeLogicResponse(ExecutionState.COMPLETED, "No errors were detected");
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public ExecutionState getExecutionState() {
        return executionState;
    }
}
