/*
 * Captures one failure seen during a data flow run: the throwable, the time it was recorded, the
 * run id, the stage, the source record and the input record carried by the exception.
 * `getFromThrowable` turns one thrown error into a list of these. A batch failure is split into
 * one record per failed record exception. In every case the stage comes only from the outer
 * throwable when it is a `StageException`. Nullable fields are exposed through Guava `Optional`
 * getters.
 */
package com.lanritec.dsm.dnode.impl.dataflow.resilience;

import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.lanritec.dsm.dnode.api.BatchRecordException;
import com.lanritec.dsm.dnode.api.ExceptionWithInputRecord;
import com.lanritec.dsm.dnode.api.dataflow.DataFlowStage;
import com.lanritec.dsm.dnode.api.dataflow.StageException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class ErrorRecord {

    private final Throwable error;
    /**
     * Wall-clock milliseconds at construction. It takes part in `equals` and `hashCode`, so two
     * records built from the same error in different milliseconds are not equal.
     */
    private final long timestamp;
    private final ClipboardPage inputRecord;
    private ClipboardPage sourceRecord;
    private DataFlowStage stage;
    private String runId;

    public ErrorRecord(Throwable error, String runId, ClipboardPage sourceRecord, DataFlowStage stage) {
        this.stage = stage;
        this.runId = runId;
        this.error = error;
        this.timestamp = System.currentTimeMillis();
        this.sourceRecord = sourceRecord;
        // The input record is taken from the error itself, and stays null when the error carries
        // none.
        this.inputRecord = ExceptionWithInputRecord.getInputRecord(error).orNull();
    }

    public String getRunId() {
        return runId;
    }

    public Throwable getError() {
        return error;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public Optional<ClipboardPage> getInputRecord() {
        return Optional.fromNullable(inputRecord);
    }

    public Optional<ClipboardPage> getSourceRecord() {
        return Optional.fromNullable(sourceRecord);
    }

    public Optional<DataFlowStage> getStage() {
        return Optional.fromNullable(stage);
    }

    /**
     * The returned list holds at least one record unless a batch exception has no individual
     * exceptions, in which case it is empty.
     */
    public static List<ErrorRecord> getFromThrowable(Throwable throwable, String runId, ClipboardPage sourceRecord) {
        List<ErrorRecord> errors = new ArrayList<>();
        DataFlowStage stage = null;
        // Only the top-level throwable is checked, so a `StageException` that appears only as a
        // cause leaves the stage null.
        if (throwable instanceof StageException) {
            StageException stageException = (StageException) throwable;
            stage = stageException.getStage();
        }
        Optional<BatchRecordException> brException = BatchRecordException.getFromThrowable(throwable);
        if (brException.isPresent()) {
            // A batch with 3 failed records yields 3 records, each with its own input record but
            // the same run id, source record and stage.
            for (Exception e : brException.get().getIndividualRecordExceptions()) {
                errors.add(new ErrorRecord(e, runId, sourceRecord, stage));
            }
        } else {
            // Without a batch exception the whole throwable becomes a single-element list.
            errors.add(new ErrorRecord(throwable, runId, sourceRecord, stage));
        }
        return errors;
    }

    @Override
    public int hashCode() {
        // Uses the same six fields as `equals`, keeping the two consistent.
        return Objects.hash(error, timestamp, inputRecord, sourceRecord, stage, runId);
    }

    @Override
    public boolean equals(Object object) {
        if (object instanceof ErrorRecord) {
            ErrorRecord that = (ErrorRecord) object;
            return Objects.equals(this.error, that.error) && Objects.equals(this.timestamp, that.timestamp)
                    && Objects.equals(this.inputRecord, that.inputRecord) && Objects.equals(this.sourceRecord, that.sourceRecord)
                    && Objects.equals(this.stage, that.stage) && Objects.equals(this.runId, that.runId);
        }
        return false;
    }

    @Override
    public String toString() {
        // Records are rendered as XML. Absent records, stage name, class and id come out null and
        // are dropped by `omitNullValues`.
        String inputRecordString = getInputRecord().isPresent() ? getInputRecord().get().getXML() : null;
        String sourceRecordString = getSourceRecord().isPresent() ? getSourceRecord().get().getXML() : null;
        // Name and class come from the stage's data flow keys, and the stage id from the stage
        // itself.
        String dataFlowName = getStage().isPresent() ? getStage().get().getDataFlowKeys().getName() : null;
        String dataFlowClass = getStage().isPresent() ? getStage().get().getDataFlowKeys().getClassName() : null;
        String stageId = getStage().isPresent() ? getStage().get().getId() : null;

        return MoreObjects.toStringHelper(this)
                .add("timestamp", timestamp)
                .add("error", error)
                .add("runId", runId)
                .add("inputRecord", inputRecordString)
                .add("sourceRecord", sourceRecordString)
                .add("dataFlowName", dataFlowName)
                .add("dataFlowClass", dataFlowClass)
                .add("stageId", stageId)
                .omitNullValues()
                .toString();
    }
}
