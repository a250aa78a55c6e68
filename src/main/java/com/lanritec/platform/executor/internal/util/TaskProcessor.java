package com.lanritec.platform.executor.internal.util;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.session.external.PRSessionProviderForModules;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

public class TaskProcessor {

  private static final String VERSION = ModuleVersion.register("$Id: TaskProcessor.java 183783 2016-03-25 16:46:19Z JaneDoe $");

  private final PRSessionProviderForModules sessionProvider;

  public TaskProcessor(PRSessionProviderForModules sessionProvider) {
    this.sessionProvider = sessionProvider;
  }

  /**
   * Executes the Task on the current thread, or on a borrowed batch thread if there is none.
   *
   * @param <T>
   *          The Type of Return Value.
   * @param task
   *          The task lambda.
   * @return The returns the value returned by the request to process.
   */
  public <T> T execute(TaskWithThread<T> task) {
    IPRThread currentThread = null;
    // A thread already bound to the caller is used as is; otherwise a "BATCH" thread is borrowed.
    IPRThread prThread = (IPRThread) ThreadContainer.get();
    try {
      currentThread = prThread != null ? prThread : (IPRThread) sessionProvider.borrowThread("BATCH");
      return task.process(currentThread);
    } catch (DatabaseException e) {
      throw new PRRuntimeException(e);
    } finally {
      // Only a borrowed thread is returned; the caller's own thread is never returned to the
      // provider.
      if (prThread == null) {
        sessionProvider.returnThread(currentThread);
      }
    }
  }
}
