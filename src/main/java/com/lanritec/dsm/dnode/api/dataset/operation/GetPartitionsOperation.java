/*
 * Base class for partition listing: subclasses implement getPartitions, execute ignores its
 * arguments and returns that stream, and isExposed is fixed to false for this kind of operation.
 */
package com.lanritec.dsm.dnode.api.dataset.operation;

import com.lanritec.dsm.dnode.api.data.DataPartition;
import com.lanritec.dsm.dnode.api.stream.DataObservable;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

/**
 * Lists the partitions a data set's records fall into, so that a data flow can read them in
 * parallel.
 */
public abstract class GetPartitionsOperation extends Operation<DataPartition> {

  public static final String NAME = "GetPartitionsOperation";

  public GetPartitionsOperation() {
    super(NAME, true);
  }

  public abstract DataObservable<DataPartition> getPartitions();

  @Override
  public boolean isExposed() {
    // Every subclass answers false unless it overrides this again, whatever Operation's own
    // isExposed returns.
    return false;
  }

  @Override
  public DataObservable<DataPartition> execute(PublicAPI tools, ClipboardPage stepPage, ClipboardPage param) {
    return getPartitions();
  }
}
