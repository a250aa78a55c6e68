/*
 * Stamps every record of a keyed read with the single set of keys that was used, so later stages
 * can see which lookup produced the record.
 */
package com.lanritec.dsm.dnode.api.dataflow;

import com.lanritec.dsm.dnode.api.data.LookupKeys;
import com.lanritec.dsm.dnode.api.dataset.operation.BrowseByKeysOperation;
import com.lanritec.dsm.dnode.api.stream.DataOperator;
import com.lanritec.dsm.dnode.impl.dataflow.DataFlowRecordContext;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

/**
 * Gives each record read by keys the keys it was read with, in its record context.
 */
final class DataFlowStageClosure1x1 implements DataOperator.Transformation<ClipboardPage, ClipboardPage> {

    private final BrowseByKeysOperation operation;
    private final LookupKeys keys;

    DataFlowStageClosure1x1(BrowseByKeysOperation operation, LookupKeys keys) {
        this.operation = operation;
        this.keys = keys;
    }

    @Override
    public ClipboardPage transform(PublicAPI tools, ClipboardPage record) {
        // The same keys go onto every record: a record context is built around the record and
        // attached, and its input record is returned as the output.
        return DataFlowRecordContext.builder(record).withLookupKeys(keys).attach().getInputRecord();
    }
}
