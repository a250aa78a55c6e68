/*
 * Writes ID generation log entries to the database without blocking the caller. log queues each
 * entry for a single daemon worker thread behind a queue of at most 1000 entries. The worker
 * borrows an engine requestor and thread and fills a Log-BatchIDGeneration page from the payload.
 * It then locks, saves and commits that page and returns the thread and requestor.
 */
package com.lanritec.platform.datastore.id.internal;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.inject.Singleton;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.session.external.authorization.RequestDescriptor;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/***
 * Saves ID generation log entries on a separate thread.
 */
@Singleton
public class IDGenerationAsyncLogger implements IDGenerationLogger {

  private static final String VERSION = com.lanritec.belvarex.priv.ModuleVersion.register("$Id: IDGenerationPegaLog.java  devuser $");
  final static LogHelper oLog = new LogHelper(IDGenerationAsyncLogger.class);
  private static final int DEFAULT_THREAD_POOL_SIZE = 1;
  private static final int DEFAULT_QUEUE_CAPACITY = 1000;
  private static final long KEEP_ALIVE_TIME = 120;

  /**
   * When the worker is busy and 1000 entries are already waiting, a new entry is dropped and only
   * this error is logged; the caller is not told.
   */
  private RejectedExecutionHandler rejectedHandler = (aRunnable, aExecutor) -> oLog.error("Queue capacity is full. The message is rejected : %s ",aRunnable);
  /**
   * Core and maximum size are both 1, so entries are written one at a time in submission order.
   * Daemon threads do not keep the JVM alive, so entries still queued at shutdown can be lost.
   */
  private ExecutorService executor =
          new ThreadPoolExecutor(DEFAULT_THREAD_POOL_SIZE, DEFAULT_THREAD_POOL_SIZE,
                  KEEP_ALIVE_TIME, TimeUnit.SECONDS, new LinkedBlockingQueue<>(DEFAULT_QUEUE_CAPACITY),
                  new ThreadFactoryBuilder().setNameFormat("id-generation-async-executor-%d").setDaemon(true).build(), rejectedHandler);

  @Override
  public void log(IdGenerationLogDTO idGenerationLogPayload) {
    // submit wraps the task in a Future that is discarded, so an unchecked exception from LogTask
    // stays inside that Future instead of being reported.
    executor.submit(() -> LogTask(idGenerationLogPayload));
  }

  void LogTask(IdGenerationLogDTO idGenerationLogPayload) {

    // This runs on the worker thread, so it needs its own requestor: a BATCH one is borrowed and
    // marked authenticated before a STANDARD thread is taken from it.
    IPRRequestor requestor = (IPRRequestor) (PREngineProvider.getSession().borrowRequestor(RequestDescriptor.toRequestDescriptor("BATCH")));
    requestor.getAuthentication().setUserAuthenticated(true);
    IPRThread prThread = (IPRThread) requestor.getOrCreateThread("STANDARD", false, true);
    try {
      ClipboardPage batchIdGenerationPage = prThread.createPage("Log-BatchIDGeneration", "");
      batchIdGenerationPage.getProperty("pxBatchValue").setValue(idGenerationLogPayload.getBatchValue());
      batchIdGenerationPage.getProperty("pxPrefix").setValue(idGenerationLogPayload.getPrefix());
      batchIdGenerationPage.getProperty("pxLastReservedId").setValue(idGenerationLogPayload.getLastReservedId());
      batchIdGenerationPage.getProperty("pxNodeId").setValue(idGenerationLogPayload.getNodeId());
      batchIdGenerationPage.getProperty("pxServiceField").setValue(idGenerationLogPayload.getServiceField());
      batchIdGenerationPage.getProperty("pxUniqueIdInsKey").setValue(idGenerationLogPayload.getUniqueIdInskey());
      batchIdGenerationPage.getProperty("pyMessage").setValue(idGenerationLogPayload.getMessage());
      batchIdGenerationPage.getProperty("pxCreateDateTime").setValue(idGenerationLogPayload.getTimeStamp());
      // The page is locked before it is saved, and the commit makes the save durable. A
      // DatabaseException at any of these steps is logged and the entry is lost.
      prThread.getDatabase().getLockManager().lock(batchIdGenerationPage, true);
      prThread.getDatabase().save(batchIdGenerationPage, false, false);
      prThread.getDatabase().commit();
    } catch (DatabaseException Ex) {
      oLog.error("Exception while saving ID Generation log information Log-BatchIDGeneration", Ex);
    } finally {
      // The thread and the requestor go back to the session whether or not the save succeeded, the
      // thread first.
      PREngineProvider.getSession().returnThread(prThread);
      PREngineProvider.getSession().returnRequestor(requestor);
    }

  }
}
