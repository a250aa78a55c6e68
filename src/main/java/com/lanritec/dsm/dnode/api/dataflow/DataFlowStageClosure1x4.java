/*
 * Adapts a subscriber by letting the object that DataFlowStage.access$200 returns for the stage
 * build the input subscriber for it.
 */
package com.lanritec.dsm.dnode.api.dataflow;

import com.lanritec.dsm.dnode.api.stream.DataOperator;
import com.lanritec.dsm.dnode.api.stream.DataSubscriber;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

/**
 * Runs the records read by keys from the source through the stages from the source's stage up
 * to the stage that composes them.
 */
final class DataFlowStageClosure1x4 extends DataOperator<ClipboardPage, ClipboardPage> {

    private final DataFlowStage stage;

    DataFlowStageClosure1x4(DataFlowStage stage) {
        this.stage = stage;
    }

    @Override
    public DataSubscriber<ClipboardPage> apply(DataSubscriber<ClipboardPage> subscriber) {
        // The stage itself is passed along with the downstream subscriber, and a new input
        // subscriber is built on every apply.
        return DataFlowStage.access$200(stage).createInputSubscriber(subscriber, stage);
    }
}
