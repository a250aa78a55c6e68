/*
 * Packages a keyed read of the flow as an emitter: the keys, the record limit and the run
 * configuration are captured when it is made and passed unchanged, with the subscriber, to
 * DataFlow.executeBrowseByKeysSynchronously on each subscription.
 */
package com.lanritec.dsm.dnode.api.dataflow;

import com.lanritec.dsm.dnode.api.data.LookupKeys;
import com.lanritec.dsm.dnode.api.stream.DataEmitter;
import com.lanritec.dsm.dnode.api.stream.DataSubscriber;
import com.lanritec.dsm.dnode.impl.dataflow.RunConfiguration;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

/**
 * Emits what the data flow makes of the source's records with the keys, run on the subscriber's
 * thread.
 */
final class DataFlowClosure7 implements DataEmitter<ClipboardPage> {

    private final DataFlow dataFlow;
    private final LookupKeys keys;
    /**
     * Passed on as given; no bound is checked here, so what zero or a negative value means is left
     * to the flow.
     */
    private final int maxRecords;
    private final RunConfiguration runConfiguration;

    DataFlowClosure7(DataFlow dataFlow, LookupKeys keys, int maxRecords, RunConfiguration runConfiguration) {
        this.dataFlow = dataFlow;
        this.keys = keys;
        this.maxRecords = maxRecords;
        this.runConfiguration = runConfiguration;
    }

    @Override
    public void emit(PublicAPI tools, DataSubscriber<ClipboardPage> subscriber) throws Exception {
        dataFlow.executeBrowseByKeysSynchronously(tools, subscriber, keys, maxRecords, runConfiguration);
    }
}
