/*
 * Periodic job polled by TaskExecutor; shutdown defaults to doing nothing.
 */
package com.lanritec.platform.serviceregistry.internal.database.tasks;

public interface Task {

  String getName();

  void execute() throws Exception;

  boolean shouldExecute();

  default void shutdown() {
  }
}
