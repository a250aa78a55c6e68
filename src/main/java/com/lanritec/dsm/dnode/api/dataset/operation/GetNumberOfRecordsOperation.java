/*
 * Base class for counting: subclasses implement getNumberOfRecords, and the generic execute
 * returns that observable, ignoring the tools, step page and parameter.
 */
package com.lanritec.dsm.dnode.api.dataset.operation;

import com.lanritec.dsm.dnode.api.stream.DataObservable;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

/**
 * Counts the records of a data set: emits one number.
 */
public abstract class GetNumberOfRecordsOperation extends Operation<Long> {

  public static final String NAME = "GetNumberOfRecordsOperation";

  public GetNumberOfRecordsOperation() {
    super(NAME, true);
  }

  public abstract DataObservable<Long> getNumberOfRecords();

  @Override
  public DataObservable<Long> execute(PublicAPI tools, ClipboardPage stepPage, ClipboardPage param) {
    // No input is read, so every step gets the same count, whatever page it runs on.
    return getNumberOfRecords();
  }
}
