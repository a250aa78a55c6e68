/*
 * Packages a run of the flow over a given stream of pages as an emitter, so the run begins only
 * when something subscribes. The pages, the run configuration and the flow are captured at
 * construction and reused for every subscription.
 */
package com.lanritec.dsm.dnode.api.dataflow;

import com.lanritec.dsm.dnode.api.stream.DataEmitter;
import com.lanritec.dsm.dnode.api.stream.DataObservable;
import com.lanritec.dsm.dnode.api.stream.DataSubscriber;
import com.lanritec.dsm.dnode.impl.dataflow.RunConfiguration;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

/**
 * Emits what the data flow makes of the given pages, run on the subscriber's thread.
 */
final class DataFlowClosure6 implements DataEmitter<ClipboardPage> {

    private final DataFlow dataFlow;
    private final RunConfiguration runConfiguration;
    private final DataObservable<ClipboardPage> pages;

    DataFlowClosure6(DataFlow dataFlow, RunConfiguration runConfiguration, DataObservable<ClipboardPage> pages) {
        this.dataFlow = dataFlow;
        this.runConfiguration = runConfiguration;
        this.pages = pages;
    }

    @Override
    public void emit(PublicAPI tools, DataSubscriber<ClipboardPage> subscriber) throws Exception {
        // Each subscription runs the flow over the same pages observable again; nothing is kept
        // between calls.
        dataFlow.executeOnPagesSynchronously(tools, subscriber, pages, runConfiguration);
    }
}
