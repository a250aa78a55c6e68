package com.lanritec.platform.pegasearch.searchmanager.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.pegasearch.internal.util.IndexManagementLockUtils;

/**
 * Tracks whether this JVM's search node is initialized. The flag is volatile for lock-free reads,
 * while writes and waiting reads go through the shared node lock.
 */
public class SearchNodeStatusImpl implements SearchNodeStatus {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  private volatile boolean isInitialized;

  @Override
  public boolean isFTSNodeInitializedImmediate() {
    return isInitialized;
  }

  @Override
  public boolean isFTSNodeInitializedWait() {
    // Holding the node lock makes this block until whoever holds it, such as an initializer,
    // releases it, so the value read is the settled one.
    IndexManagementLockUtils.acquireNodeLock();

    try {
      return isInitialized;
    } finally {
      IndexManagementLockUtils.releaseNodeLock();
    }
  }

  @Override
  public void setFTSNodeInitializationStatus(boolean isSuccessful) {
    IndexManagementLockUtils.acquireNodeLock();

    try {
      isInitialized = isSuccessful;
    } finally {
      IndexManagementLockUtils.releaseNodeLock();
    }
  }
}
