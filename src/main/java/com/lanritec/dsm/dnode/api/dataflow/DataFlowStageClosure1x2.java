/*
 * Stamps each record of a read with several key sets with a key set rebuilt from the record's own
 * values. One read covers several key sets, so the record must show which one it answers.
 */
package com.lanritec.dsm.dnode.api.dataflow;

import com.lanritec.dsm.dnode.api.data.LookupKeys;
import com.lanritec.dsm.dnode.api.data.LookupKeysDefinition;
import com.lanritec.dsm.dnode.api.dataset.operation.BrowseByKeysOperation;
import com.lanritec.dsm.dnode.api.stream.DataOperator;
import com.lanritec.dsm.dnode.impl.dataflow.DataFlowRecordContext;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

/**
 * Gives each record read with several sets of keys the keys it matches, taken from its own key
 * properties, in its record context.
 */
final class DataFlowStageClosure1x2 implements DataOperator.Transformation<ClipboardPage, ClipboardPage> {

    private final BrowseByKeysOperation operation;
    private final LookupKeysDefinition keysDefinition;

    DataFlowStageClosure1x2(BrowseByKeysOperation operation, LookupKeysDefinition keysDefinition) {
        this.operation = operation;
        this.keysDefinition = keysDefinition;
    }

    @Override
    public ClipboardPage transform(PublicAPI tools, ClipboardPage record) {
        LookupKeys.LookupKeysBuilder keys = LookupKeys.newBuilder();
        // Keys follow the definition's order; for definition keys CustomerID and Channel, a record
        // with CustomerID 42 and Channel Web gets the keys CustomerID=42 and Channel=Web.
        for (String key : keysDefinition.getKeys()) {
            keys.with(key, record.getString(key));
        }
        return DataFlowRecordContext.builder(record).withLookupKeys(keys.build()).attach().getInputRecord();
    }
}
