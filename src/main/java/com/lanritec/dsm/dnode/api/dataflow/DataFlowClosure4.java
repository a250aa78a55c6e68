/*
 * Packages a preview of one stage as an emitter: the flow, the stage and the record count are
 * fixed when it is made, and each subscription hands them, with the subscriber, to
 * DataFlow.previewSynchronously.
 */
package com.lanritec.dsm.dnode.api.dataflow;

import com.lanritec.dsm.dnode.api.stream.DataEmitter;
import com.lanritec.dsm.dnode.api.stream.DataSubscriber;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

/**
 * Emits what a stage makes of the first records of the flow's source, for a preview.
 */
final class DataFlowClosure4 implements DataEmitter<ClipboardPage> {

    private final DataFlow dataFlow;
    private final DataFlowStage stage;
    private final int numberOfRecords;

    DataFlowClosure4(DataFlow dataFlow, DataFlowStage stage, int numberOfRecords) {
        this.dataFlow = dataFlow;
        this.stage = stage;
        this.numberOfRecords = numberOfRecords;
    }

    @Override
    public void emit(PublicAPI tools, DataSubscriber<ClipboardPage> subscriber) throws Exception {
        // Each call starts the preview again with the same stage and count, and any exception it
        // throws leaves emit unchanged.
        dataFlow.previewSynchronously(tools, subscriber, stage, numberOfRecords);
    }
}
