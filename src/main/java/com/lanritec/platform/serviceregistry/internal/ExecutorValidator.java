/*
 * Tells whether an executor runs submitted tasks on the submitting thread: it submits a task that
 * compares its own thread with the caller's and blocks for the answer. The nested subclass answers
 * false without submitting anything.
 */
package com.lanritec.platform.serviceregistry.internal;

import com.google.common.util.concurrent.Futures;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import javax.inject.Inject;

public class ExecutorValidator {
  private static final String VERSION = ModuleVersion.register("$Id:$");

  @Inject
  public ExecutorValidator() {
  }

  public boolean isExecutingOnSameThread(ExecutorService executor) {
    Thread callerThread = Thread.currentThread();
    Future<Boolean> future = executor.submit(() -> Thread.currentThread() == callerThread);
    // Blocks until the task completes, and getUnchecked rethrows a task failure as an unchecked
    // exception.
    return Futures.getUnchecked(future);
  }

  public static class NoOpExecutorValidator extends ExecutorValidator {
    @Override
    public boolean isExecutingOnSameThread(ExecutorService executor) {
      return false;
    }

  }
}
