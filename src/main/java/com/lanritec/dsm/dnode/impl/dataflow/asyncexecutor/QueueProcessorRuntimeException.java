/*
 * Unchecked exception for queue-processor failures, with message-only and message-plus-cause
 * constructors passed straight to PRRuntimeException.
 */
package com.lanritec.dsm.dnode.impl.dataflow.asyncexecutor;

import com.lanritec.belvarex.pub.PRRuntimeException;

class QueueProcessorRuntimeException extends PRRuntimeException {
  private static final long serialVersionUID = 1L;

  QueueProcessorRuntimeException(String exceptionMsg){
    super(exceptionMsg);
  }

  QueueProcessorRuntimeException(String exceptionMsg, Throwable throwable){
    super(exceptionMsg, throwable);
  }

}
