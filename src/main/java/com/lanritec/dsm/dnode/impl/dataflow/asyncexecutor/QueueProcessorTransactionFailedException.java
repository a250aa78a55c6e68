/*
 * Unchecked exception that wraps the cause of a failed queue-processor transaction and passes it
 * to PRRuntimeException.
 */
package com.lanritec.dsm.dnode.impl.dataflow.asyncexecutor;

import com.lanritec.belvarex.pub.PRRuntimeException;

class QueueProcessorTransactionFailedException extends PRRuntimeException {
  private static final long serialVersionUID = 1L;

  QueueProcessorTransactionFailedException(Throwable throwable) {
    super(throwable);
  }
}
