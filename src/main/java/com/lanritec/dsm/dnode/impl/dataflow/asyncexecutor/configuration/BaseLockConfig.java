/*
 * Reads the lock settings of a queue message from its context page on every call, with no caching.
 */
package com.lanritec.dsm.dnode.impl.dataflow.asyncexecutor.configuration;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.QueueProcessorLockConfiguration;
import com.lanritec.belvarex.pub.util.StringUtils;

class BaseLockConfig implements LockConfig {

  private static final String VERSION = ModuleVersion.register("$Id:$"); //$NON-NLS-1$
  private final ClipboardPage contextPage;

  BaseLockConfig(ClipboardPage contextPage) {
    this.contextPage = contextPage;
  }

  public String getAcquireLockOn() {
    return contextPage.getString("pzAcquireLockOn"); //$NON-NLS-1$
  }

  public String getLockHandle() {
    return contextPage.getString("pzLockHandle"); //$NON-NLS-1$
  }

  /**
   * A null or blank pzAcquireLockOn returns false before valueOf runs. Otherwise the stored text
   * is resolved through LOCK_TYPE.valueOf and compared with OTHERPAGE.
   */
  public boolean shouldLockOnOtherPage() {
    String lockType = getAcquireLockOn();
    return !StringUtils.isBlank(lockType)
        && QueueProcessorLockConfiguration.LOCK_TYPE.OTHERPAGE == QueueProcessorLockConfiguration.LOCK_TYPE.valueOf(
        lockType);
  }

  /**
   * Makes the same check as shouldLockOnOtherPage, but against PRIMARYPAGE.
   */
  public boolean shouldLockOnPrimaryPage() {
    String lockType = getAcquireLockOn();
    return !StringUtils.isBlank(lockType)
        && QueueProcessorLockConfiguration.LOCK_TYPE.PRIMARYPAGE == QueueProcessorLockConfiguration.LOCK_TYPE.valueOf(
        lockType);
  }

}
