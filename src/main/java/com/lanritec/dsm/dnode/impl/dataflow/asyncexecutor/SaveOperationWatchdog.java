/*
 * Interrupts the given thread if the latch is not counted down within 5 units of
 * QueueProcessorDataSetOperationsImpl.SAVE_TO_DATASET_TIMEOUT_UNIT, or if the watchdog itself is
 * interrupted while waiting.
 */
package com.lanritec.dsm.dnode.impl.dataflow.asyncexecutor;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.concurrent.CountDownLatch;

class SaveOperationWatchdog implements Runnable {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final Thread thread;

  private final CountDownLatch countDownLatch;

  SaveOperationWatchdog(Thread thread, CountDownLatch countDownLatch) {
    this.thread = thread;
    this.countDownLatch = countDownLatch;
  }

  @Override
  public void run() {
    try {
      // await returns false when the wait times out before the count reaches zero.
      if (!this.countDownLatch.await(5L, QueueProcessorDataSetOperationsImpl.SAVE_TO_DATASET_TIMEOUT_UNIT)) {
        thread.interrupt();
      }
    } catch (InterruptedException e) {
      // An interrupted watchdog also interrupts the thread it watches, so that thread is not left
      // running without a deadline.
      thread.interrupt();
    }
  }
}
