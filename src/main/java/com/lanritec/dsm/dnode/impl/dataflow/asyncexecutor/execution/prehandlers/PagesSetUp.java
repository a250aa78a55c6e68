/*
 * Prepares the clipboard pages a queue processor activity runs against. The message's primary page
 * is renamed pyQueuePage, and optionally a second, locked instance is renamed pyOtherPage. The
 * primary page is either a copy of the enqueued snapshot or an instance opened from the database
 * by its pzInsKey, locked when the lock config asks for it. Database opens go through
 * getInstanceFromDB, which checks the thread's step status for a lock held by another, rejects a
 * null page and wraps DatabaseException. Failures therefore surface as QueueProcessorException or
 * QueueProcessorLockingException.
 */
package com.lanritec.dsm.dnode.impl.dataflow.asyncexecutor.execution.prehandlers;

import com.lanritec.dsm.dnode.impl.dataflow.asyncexecutor.QueueProcessorConstants;
import com.lanritec.dsm.dnode.impl.dataflow.asyncexecutor.configuration.QueueProcessorExecutionConfig;
import com.lanritec.belvarex.data.external.PRDataProviderForModules;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.ProcessingStatus;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.executor.PreExecutionHandler;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorException;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorLockingException;

public class PagesSetUp implements PreExecutionHandler<QueueProcessorExecutionConfig> {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  private static final LogHelper LOGGER = QueueProcessorConstants.getLogger();

  public static final String EROR_MSG_FOR_LOCKING_INSTANCE = "Lock could not be acquired on instance %s for QueueProcessor %s " +
      "with message %s\n lock information : %s ";

  private static final String ERROR_MSG_FOR_OPENING_INSTANCE = "Error opening instance %s for QueueProcessor %s , message %s";

  private final PRDataProviderForModules prDataProvider;

  public PagesSetUp(PRDataProviderForModules prDataProvider) {
    this.prDataProvider = prDataProvider;
  }

  @Override
  public void beforeExecution(QueueProcessorExecutionConfig config) throws QueueProcessorException {
    // The primary page is set up first, so if that throws, the other instance is never opened or
    // locked.
    updatePrimaryPage(config);
    openOtherInstanceWithLock(config);
  }

  private void updatePrimaryPage(QueueProcessorExecutionConfig config) throws QueueProcessorException {
    ClipboardPage primaryPage = getPrimaryPage(config);

    // The tenant id is set only on snapshot copies in a multi-tenant environment. Pages opened
    // from the database keep whatever they were opened with.
    if (prDataProvider.isMultiTenantEnvironment() && config.isSnapShotOfPageEnqueued()) {
      ((ClipboardPageAPI) primaryPage).setTenantId(config.getTenantId());
    }
    // Both sources end up under the same page name, so the activity does not depend on where the
    // page came from.
    primaryPage.rename("pyQueuePage");
  }

  private ClipboardPage getPrimaryPage(QueueProcessorExecutionConfig config) throws QueueProcessorException {
    // In the snapshot case no database read or lock happens at all.
    if (config.isSnapShotOfPageEnqueued()) {
      return config.getMessageContentPage().copy();
    } else {
      return getMessageContentFromDB(config);
    }
  }

  private void openOtherInstanceWithLock(QueueProcessorExecutionConfig config) throws QueueProcessorException {
    // When locking on another page is not configured, nothing is opened and pyOtherPage is not
    // created.
    if (!config.getLockConfig().shouldLockOnOtherPage()) {
      return;
    }

    assertNonEmptyLockHandle(config);

    // This page is always opened with a lock, unlike the primary instance, whose lock depends on
    // shouldLockOnPrimaryPage.
    ClipboardPage otherPage = getInstanceFromDB(config, config.getLockConfig().getLockHandle(), true);
    otherPage.rename("pyOtherPage");
  }

  private void assertNonEmptyLockHandle(QueueProcessorExecutionConfig config) throws QueueProcessorException {
    // A blank lock handle fails before any database access, with a message naming pzLockHandle and
    // the message id.
    if (StringUtils.isBlank(config.getLockConfig().getLockHandle())) {
      throw new QueueProcessorException(
          String.format(
              "PropertyName %s has empty value, for message %s ",
              "pzLockHandle", config.getMessageId()));
    }
  }

  private ClipboardPage getMessageContentFromDB(QueueProcessorExecutionConfig config) throws QueueProcessorException {
    ClipboardPage messageContentPage = config.getMessageContentPage();

    // The database instance is located through the pzInsKey property of the enqueued message page.
    String instanceHandle = messageContentPage.getStringIfPresent("pzInsKey");
    return getInstanceFromDB(config, instanceHandle, config.getLockConfig().shouldLockOnPrimaryPage());
  }

  private ClipboardPage getInstanceFromDB(
      QueueProcessorExecutionConfig config, String aInstanceHandle, boolean aAcquireLock) throws QueueProcessorException {
    try {
      logInstanceOpening(config, aInstanceHandle, aAcquireLock);

      // Receives lock details from the open call. They are used only in the text of the lock
      // failure.
      StringMap lockInfo = new HashStringMap();
      ClipboardPage instancePage = config.getAPI().getDatabase()
          .open(aInstanceHandle, true, aAcquireLock, true, lockInfo);

      // The lock check runs before the null check, so a lock conflict is reported as a locking
      // error even when no page came back.
      assertLockAcquired(config, aInstanceHandle, lockInfo);
      assertInstancePageNotNull(config, aInstanceHandle, instancePage);

      return instancePage;
    } catch (DatabaseException ex) {
      throw new QueueProcessorException(
          String.format(ERROR_MSG_FOR_OPENING_INSTANCE, aInstanceHandle, config.getProcessorName(), config.getMessageId()),
          ex);
    }
  }

  private void logInstanceOpening(
      QueueProcessorExecutionConfig config, String aInstanceHandle, boolean aAcquireLock) {
    LOGGER.debug(
        "[QueueProcessor:%s] [MessageID : %s] Opening instance : %s with lock : %s ",
        config.getProcessorName(), config.getMessageId(), aInstanceHandle, aAcquireLock);
  }

  private void assertLockAcquired(
      QueueProcessorExecutionConfig config, String aInstanceHandle, StringMap lockInfo) throws QueueProcessorLockingException {
    ProcessingStatus status = config.getAPI().getThread().getStepStatus();
    // A lock conflict is detected from the worst message name in the thread's step status, not
    // from an exception. A null status passes the check.
    if (status != null && "Database-LockFailure-LockHeldByAnother".equals(status.getWorstMessageName())) {

      throw new QueueProcessorLockingException(
          String.format(
              EROR_MSG_FOR_LOCKING_INSTANCE,
              aInstanceHandle, config.getProcessorName(), config.getMessageId(), lockInfo));
    }
  }

  private void assertInstancePageNotNull(
      QueueProcessorExecutionConfig config, String aInstanceHandle, ClipboardPage instancePage) throws QueueProcessorException {
    if (instancePage == null) {
      throw new QueueProcessorException(
          String.format(
              ERROR_MSG_FOR_OPENING_INSTANCE,
              aInstanceHandle, config.getProcessorName(), config.getMessageId()));

    }
  }
}
