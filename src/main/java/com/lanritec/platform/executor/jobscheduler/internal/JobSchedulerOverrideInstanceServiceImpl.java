package com.lanritec.platform.executor.jobscheduler.internal;

import com.google.common.base.Optional;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.session.external.PRSessionProviderForModules;
import com.lanritec.platform.executor.jobscheduler.JobState;

import java.util.Map;

import javax.inject.Inject;

import org.apache.commons.collections4.map.HashedMap;

/*
 * This implementation interacts with Clipboard to perform CRUD operations for System-JobScheduler-Override instances
 */
public class JobSchedulerOverrideInstanceServiceImpl implements JobSchedulerOverrideInstanceService {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  private PRSessionProviderForModules sessionProvider;

  @Inject
  public JobSchedulerOverrideInstanceServiceImpl(PRSessionProviderForModules prSessionProvider) {
    super();
    this.sessionProvider = prSessionProvider;
  }

  @Override
  public void saveOverrideInstance(String name, boolean enabled) throws DatabaseException {

    // pxPurpose holds the job name and acts as the key shared by save, find and delete.
    ClipboardPage jobschesulerLog = prepareClipboardPage();
    jobschesulerLog.putString("pxObjClass", "System-JobScheduler-Override"); //$NON-NLS-1$ //$NON-NLS-2$
    jobschesulerLog.putString("pxPurpose", name); //$NON-NLS-1$
    jobschesulerLog.getProperty("pxIsEnabled").setValue(enabled);//$NON-NLS-1$ 

    execute(jobschesulerLog, new SaveAction(this));

  }

  /**
   * Acquires a fresh clipboard page.
   *
   * @return the acquired clipboard page
   */
  protected ClipboardPage prepareClipboardPage() {
    return ClipboardPageFactory.acquire();
  }

  @Override
  public void deleteOverrideInstance(String name) throws DatabaseException {

    ClipboardPage jobschesulerLog = prepareClipboardPage();
    jobschesulerLog.putString("pxObjClass", "System-JobScheduler-Override"); //$NON-NLS-1$ //$NON-NLS-2$
    jobschesulerLog.putString("pxPurpose", name); //$NON-NLS-1$

    execute(jobschesulerLog, new DeleteAction(this));

  }

  @Override
  public Optional<JobState> findOverrideInstance(String name) throws DatabaseException {

    ClipboardPage jobschesulerLog = prepareClipboardPage();
    jobschesulerLog.putString("pxObjClass", "System-JobScheduler-Override"); //$NON-NLS-1$ //$NON-NLS-2$
    jobschesulerLog.putString("pxPurpose", name); //$NON-NLS-1$

    return execute(jobschesulerLog, new OpenAction());

  }

  @Override
  public Map<String, Boolean> readOverrideInstances() throws DatabaseException {

    ClipboardPage jobschesulerList = prepareClipboardPage();
    jobschesulerList.putString("pxObjClass", "Code-Pega-List"); //$NON-NLS-1$ //$NON-NLS-2$
    jobschesulerList.putString("pyObjClass", "System-JobScheduler-Override"); //$NON-NLS-1$ //$NON-NLS-2$

    return execute(jobschesulerList, new BrowseAction());
  }

  /**
   * Attempts to gets the current thread else borrows "BATCH" thread. Executes DatabaseAction and at the end releases any acquired thread.
   * 
   * @param jobschesulerLog
   * @param action
   * @return T response type
   * @throws DatabaseException in case any exception occurs performing database operations,
   */
  protected <T> T execute(ClipboardPage jobschesulerLog, DatabaseAction<T> action) throws DatabaseException {
    // Reuses the thread already bound to this context if there is one. Only a thread borrowed here
    // is returned in the finally block, so a caller's own thread is never released.
    PRThread currentThread = null;
    PRThread prThread = ThreadContainer.get();
    try {
      currentThread = prThread != null ? prThread : sessionProvider.borrowThread("BATCH"); //$NON-NLS-1$
      return action.process(jobschesulerLog, currentThread);
    } finally {
      if (prThread == null) {
        sessionProvider.returnThread(currentThread);
      }
    }
  }

  class OpenAction implements DatabaseAction<Optional<JobState>> {

    @Override
    public Optional<JobState> process(ClipboardPage jobschesulerLog, PRThread prThread) throws DatabaseException {

      // open yields null when no instance exists for this name, which maps to an absent result.
      ClipboardPage clipboardPage = ((EngineDatabase) prThread.getDatabase()).open(jobschesulerLog, false);

      if (clipboardPage != null) {
        // A missing pxIsEnabled reads as false, so such a record counts as a disable.
        boolean isEnabled = clipboardPage.getBoolean("pxIsEnabled", Boolean.FALSE); //$NON-NLS-1$
        String purpose = clipboardPage.getString("pxPurpose"); //$NON-NLS-1$
        return Optional.<JobState>of(new JobStateImpl(purpose, isEnabled));
      }

      return Optional.absent();
    }
  }

  class BrowseAction implements DatabaseAction<Map<String, Boolean>> {

    @Override
    public Map<String, Boolean> process(ClipboardPage jobschesulerLog, PRThread prThread) throws DatabaseException {
      // Filled from the list results and returned as Map<String, Boolean>. If two rows share a
      // pxPurpose, the later row overwrites the earlier one.
      HashedMap map = new HashedMap();

      // pyMaxRecords must be set on the page before list runs, because the query reads it from
      // this page.
      jobschesulerLog.putString("pyMaxRecords", "0");//$NON-NLS-1$ //$NON-NLS-2$

      ((EngineDatabase) prThread.getDatabase()).list(jobschesulerLog, false);

      ClipboardProperty results = jobschesulerLog.getProperty("pxResults"); //$NON-NLS-1$
      int resultSetSize = results.size();
      // Result entries are read with indexes 1 through size, so index 0 is never accessed. For
      // example, 3 results are read at indexes 1, 2 and 3.
      for (int i = 1; i <= resultSetSize; i++) {
        ClipboardPage current = results.getPageValue(i);
        boolean isEnabled = current.getBoolean("pxIsEnabled", Boolean.FALSE);//$NON-NLS-1$
        String name = current.getString("pxPurpose");//$NON-NLS-1$
        map.put(name, isEnabled);
      }

      return map;
    }
  }

  /**
   * Internal template for executing various database type actions.
   *
   * @param <T> the action return type
   */
  interface DatabaseAction<T> {
    /**
     * Executes and returns the appropriate action
     * 
     * @param jobschesulerLog The clipboard page to act on
     * @param prThread the database session to be used
     * @return T response type
     * @throws DatabaseException in case an error occurs performing the database action.
     */
    T process(ClipboardPage jobschesulerLog, PRThread prThread) throws DatabaseException;
  }
}
