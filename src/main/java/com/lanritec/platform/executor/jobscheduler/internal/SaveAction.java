/*
 * A DatabaseAction that the override instance service can run with a page and a thread, acting
 * through that thread's database and returning no value.
 */
package com.lanritec.platform.executor.jobscheduler.internal;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;

/**
 * Writes a System-JobScheduler-Override instance and commits it at once, so the override holds
 * independently of the caller's transaction.
 */
class SaveAction implements JobSchedulerOverrideInstanceServiceImpl.DatabaseAction<Void> {

  private final JobSchedulerOverrideInstanceServiceImpl service;

  SaveAction(JobSchedulerOverrideInstanceServiceImpl aService) {
    this.service = aService;
  }

  @Override
  public Void process(ClipboardPage jobschesulerLog, PRThread prThread) throws DatabaseException {
    Database database = prThread.getDatabase();
    // Save then commit on the same database; a save that throws skips the commit and passes the
    // DatabaseException to the caller.
    database.save(jobschesulerLog, false, false);
    database.commit();
    return null;
  }
}
