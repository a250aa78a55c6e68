/*
 * Wraps a failure that occurred in a DataFlowStage and records three facts: the stage, whether the
 * failure is severe, and whether that stage is the primary source. The factory methods avoid
 * wrapping twice for the same stage, and the static helpers classify any Throwable, returning the
 * non-stage answer for plain exceptions. The handled flag lets concurrent error paths agree on
 * which one processes the error.
 */
package com.lanritec.dsm.dnode.api.dataflow;

import java.util.concurrent.atomic.AtomicBoolean;

public class StageException extends DataFlowException {

  private static final long serialVersionUID = 8329156287197469874L;
  private static final String DEFAULT_NAME = "Stage name could not be defined";

  private final transient DataFlowStage stage;
  private final boolean severe;
  private final boolean originatedInPrimarySource;
  /**
   * Atomic so that exactly one caller of handleOnce wins, even across threads.
   */
  private final transient AtomicBoolean handled;

  private StageException(String message, DataFlowStage stage, Throwable cause, boolean severe, boolean originatedInPrimarySource) {
    super(message, cause);
    this.stage = stage;
    this.severe = severe;
    this.originatedInPrimarySource = originatedInPrimarySource;
    handled = new AtomicBoolean(false);
  }

  public static StageException create(DataFlowStage stage, Throwable cause) {
    if (cause instanceof StageException) {
      StageException previous = (StageException)cause;
      // Compares by reference: an exception already wrapped for this very stage is returned
      // unchanged rather than nested again. A wrapper from a different stage gets wrapped once
      // more.
      if (previous.getStage() == stage) {
        return previous;
      }
    }
    String message = generateExceptionMessage(false, stage);

    return new StageException(message, stage, cause, false,
            stage.getStageType() == DataFlowStage.StageType.PRIMARY_SOURCE);
  }

  private static String generateExceptionMessage(boolean severe, DataFlowStage stage) {
    String prefix = severe ? "Severe exception" : "Exception";

    // Gives, for example, "Exception in stage: Enrich" or "Severe exception in stage: Enrich", and
    // falls back to DEFAULT_NAME when the stage has no name.
    return String.format(prefix + " in stage: %s",
            stage.getMetrics().getStageName() == null ? DEFAULT_NAME : stage.getMetrics().getStageName());
  }

  static StageException createSevere(DataFlowStage stage, Throwable cause) {
    if (cause instanceof StageException) {
      StageException previous = (StageException)cause;
      // If the cause already wraps this stage it is returned as is, so it keeps whatever severity
      // it was created with.
      if (previous.getStage() == stage) {
        return previous;
      }
    }
    String message = generateExceptionMessage(true, stage);

    return new StageException(message, stage, cause, true,
            stage.getStageType() == DataFlowStage.StageType.PRIMARY_SOURCE);
  }

  static boolean isFirst(Throwable error) {
    if (error instanceof StageException) {
      // True only for the innermost wrapper, one whose cause is not itself a StageException; any
      // other Throwable counts as first.
      return !(error.getCause() instanceof StageException);
    }

    return true;
  }

  static boolean handleOnce(Throwable error) {
    if (error instanceof StageException) {
      StageException stageException = (StageException)error;
      // Only the first call on a given StageException returns true; later calls return false.
      // Other throwables always return true because they carry no flag.
      return stageException.handled.compareAndSet(false, true);
    }
    return true;
  }

  static boolean isSevere(Throwable error) {
    return error instanceof StageException && ((StageException)error).severe;
  }

  static boolean originatedInPrimarySource(Throwable error) {
    return error instanceof StageException && ((StageException)error).originatedInPrimarySource;
  }

  public DataFlowStage getStage() {

    return stage;
  }
}
