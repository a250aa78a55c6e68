package com.lanritec.platform.executor.internal.util;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

/**
 * TaskWithThread.
 *
 * @param <T>
 *          The Type for which the task should return.
 */
public interface TaskWithThread<T> {

  static final String VERSION = ModuleVersion.register("$Id: TaskWithThread.java 183783 2016-03-25 16:46:19Z JaneDoe $");

  /**
   * Executes the task on the thread and returns the value.
   *
   * @param thread
   *          The thread on which task has to be executed.
   * @return The one object value representing returned value from processing the task.
   * @throws DatabaseException
   *           The Exception is thrown when the task execution fails.
   */
  public T process(IPRThread thread) throws DatabaseException;
}
