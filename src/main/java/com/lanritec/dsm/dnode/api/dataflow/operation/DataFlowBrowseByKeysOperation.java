/*
 * Adapts a data flow to a keyed read of a data set, passing each key lookup on to the flow.
 */
package com.lanritec.dsm.dnode.api.dataflow.operation;

import com.lanritec.dsm.dnode.api.data.LookupKeys;
import com.lanritec.dsm.dnode.api.dataflow.DataFlow;
import com.lanritec.dsm.dnode.api.dataset.DataSets;
import com.lanritec.dsm.dnode.api.dataset.operation.BrowseByKeysOperation;
import com.lanritec.dsm.dnode.api.stream.DataObservable;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

/**
 * Reading a data flow with an abstract destination by keys: the flow reads the records of its
 * source with the keys (the keys of the source) and emits what reaches the abstract destination.
 */
public class DataFlowBrowseByKeysOperation extends BrowseByKeysOperation {

  private final DataFlow dataFlow;

  public DataFlowBrowseByKeysOperation(DataFlow dataFlow) {
    // The key properties are taken once, at construction, from the keyed read of the source of the
    // flow's input stage, so lookups must use that source's keys.
    super(DataSets.browseByKeysOperation(dataFlow.getInputStage().getSource()).getKeyProperties());
    this.dataFlow = dataFlow;
  }

  @Override
  public DataObservable<ClipboardPage> readByKeys(LookupKeys keys) {
    return dataFlow.executeBrowseByKeys(keys);
  }
}
