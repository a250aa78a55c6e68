/*
 * Lock target and handle for a queued message, with checks on the lock type.
 */
package com.lanritec.dsm.dnode.impl.dataflow.asyncexecutor.configuration;

public interface LockConfig {

  String getLockHandle();

  String getAcquireLockOn();

  boolean shouldLockOnOtherPage();

  boolean shouldLockOnPrimaryPage();
}
