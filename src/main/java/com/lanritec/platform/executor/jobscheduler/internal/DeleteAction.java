/*
 * A DatabaseAction that the override instance service can run with a page and a thread; it acts
 * through that thread's database and yields no value.
 */
package com.lanritec.platform.executor.jobscheduler.internal;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;

/**
 * Removes the System-JobScheduler-Override instance keyed by the page and commits at once.
 */
class DeleteAction implements JobSchedulerOverrideInstanceServiceImpl.DatabaseAction<Void> {

  private final JobSchedulerOverrideInstanceServiceImpl service;

  DeleteAction(JobSchedulerOverrideInstanceServiceImpl aService) {
    this.service = aService;
  }

  @Override
  public Void process(ClipboardPage jobschesulerLog, PRThread prThread) throws DatabaseException {
    Database database = prThread.getDatabase();
    // The commit follows right after the delete, so the removal is durable when process returns;
    // if delete throws, the commit never runs and the DatabaseException reaches the caller.
    database.delete(jobschesulerLog, false);
    database.commit();
    return null;
  }
}
