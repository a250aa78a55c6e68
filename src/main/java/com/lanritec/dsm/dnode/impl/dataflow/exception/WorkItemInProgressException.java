/*
 * DataFlowException subtype; the varargs constructor formats its message, so ("item %s", "x")
 * yields "item x".
 */
package com.lanritec.dsm.dnode.impl.dataflow.exception;

import com.lanritec.dsm.dnode.api.dataflow.DataFlowException;

public class WorkItemInProgressException extends DataFlowException {

  private static final long serialVersionUID = 8546643285646327538L;

  public WorkItemInProgressException(String message) {
    super(message);
  }

  public WorkItemInProgressException(String messageFormat, Object... messageParams) {
    // A call with only a string resolves to the single-argument constructor, so its text is not
    // run through String.format.
    this(String.format(messageFormat, messageParams));
  }
}
