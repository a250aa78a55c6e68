/*
 * Adapts a data flow to the browse operation of a data set, so reading the data set runs the flow
 * over its whole source.
 */
package com.lanritec.dsm.dnode.api.dataflow.operation;

import com.lanritec.dsm.dnode.api.dataflow.DataFlow;
import com.lanritec.dsm.dnode.api.dataset.operation.BrowseOperation;
import com.lanritec.dsm.dnode.api.stream.DataObservable;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

/**
 * Browsing a data flow with an abstract destination: the flow reads its whole source and emits
 * what reaches the abstract destination.
 */
public class DataFlowBrowseAllOperation extends BrowseOperation<ClipboardPage> {

  /** The flow reads its source as the source's browse gives it: no batches of its own. */
  private static final int WHOLE_SOURCE = 0;

  private final DataFlow dataFlow;

  public DataFlowBrowseAllOperation(DataFlow dataFlow) {
    // Registers under the NAME that BrowseOperation defines.
    super(NAME);
    this.dataFlow = dataFlow;
  }

  @Override
  public DataObservable<ClipboardPage> browse() {
    // Every browse call goes to executeBrowseAll with WHOLE_SOURCE; nothing is kept between calls.
    return dataFlow.executeBrowseAll(WHOLE_SOURCE);
  }
}
