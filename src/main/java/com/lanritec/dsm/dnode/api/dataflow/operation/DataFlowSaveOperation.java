/*
 * Implements saving for a data flow data set. save returns an observable that, once subscribed,
 * runs each page through the flow by itself and emits one SaveResult per page before completing.
 */
package com.lanritec.dsm.dnode.api.dataflow.operation;

import com.lanritec.dsm.dnode.api.dataflow.DataFlow;
import com.lanritec.dsm.dnode.api.dataset.operation.SaveOperation;
import com.lanritec.dsm.dnode.api.dataset.operation.SaveResult;
import com.lanritec.dsm.dnode.api.stream.DataEmitter;
import com.lanritec.dsm.dnode.api.stream.DataObservable;
import com.lanritec.dsm.dnode.api.stream.DataObservables;
import com.lanritec.dsm.dnode.api.stream.DataSubscriber;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.Collection;

/**
 * Saving into a data flow with an abstract source: each page is run through the flow into its
 * destinations, one page at a time, and its result tells whether it got through.
 */
public class DataFlowSaveOperation extends SaveOperation {

  private final DataFlow dataFlow;

  public DataFlowSaveOperation(DataFlow dataFlow) {
    this.dataFlow = dataFlow;
  }

  @Override
  public DataObservable<SaveResult> save(Collection<ClipboardPage> pages) {
    // Nothing runs until the returned observable is subscribed, and each subscription saves all
    // the pages again.
    return DataObservables.create((DataEmitter<SaveResult>) (tools, subscriber) -> {
      for (ClipboardPage page : pages) {
        // Results follow the iteration order of the pages, one per page, and a failing page does
        // not stop the rest.
        subscriber.onNext(tools, saveOne(tools, page));
      }
      subscriber.onCompleted(tools);
    });
  }

  private SaveResult saveOne(PublicAPI tools, ClipboardPage page) {
    // A one-element array lets the anonymous subscriber record the error for the enclosing method;
    // it is read right after subscribe returns, so only an error delivered before then marks the
    // page as failed.
    Throwable[] failure = new Throwable[1];
    dataFlow.executeOnPages(page).subscribe(tools, new DataSubscriber<ClipboardPage>() {
      @Override
      public void onNext(PublicAPI tools, ClipboardPage next) {
        // what reaches the destinations is saved there
      }

      @Override
      public void onError(PublicAPI tools, Throwable t) {
        failure[0] = t;
      }
    });
    return failure[0] == null ? SaveResult.succeed(page) : SaveResult.failed(page, failure[0], false);
  }
}
