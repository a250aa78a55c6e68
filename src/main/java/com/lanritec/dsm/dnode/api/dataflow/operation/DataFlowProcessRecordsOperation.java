/*
 * Exposes a data flow as a data set operation that processes records: execute hands the step page
 * to process, which passes the pages to the flow's executeOnPages.
 */
package com.lanritec.dsm.dnode.api.dataflow.operation;

import com.lanritec.dsm.dnode.api.dataflow.DataFlow;
import com.lanritec.dsm.dnode.api.dataset.operation.Operation;
import com.lanritec.dsm.dnode.api.stream.DataObservable;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

/**
 * Processing records with a data flow that has an abstract source and an abstract destination:
 * the step page is run through the flow and what reaches the abstract destination is emitted.
 */
public class DataFlowProcessRecordsOperation extends Operation<ClipboardPage> {

  public static final String NAME = "DataFlowProcessRecordsOperation";

  private final DataFlow dataFlow;

  public DataFlowProcessRecordsOperation(DataFlow dataFlow) {
    super(NAME, "Process records", true);
    this.dataFlow = dataFlow;
  }

  /**
   * Any number of pages, none included, is passed on as one array.
   */
  public DataObservable<ClipboardPage> process(ClipboardPage... pages) {
    return dataFlow.executeOnPages(pages);
  }

  @Override
  public DataObservable<ClipboardPage> execute(PublicAPI tools, ClipboardPage stepPage, ClipboardPage param) {
    // Only the step page is processed; param is not read.
    return process(stepPage);
  }
}
