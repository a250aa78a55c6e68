/*
 * Immutable value record of one bundle: its access group key, its build status, the error text of
 * a failed build, the JSON content of a ready one, and the time the record was made in epoch
 * milliseconds. The scheduler creates it IN_PROGRESS with no content, and the builder creates it
 * READY with content or FAILED with an error. The dao stores it under its access group.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams.synchronization.bundling;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.runtime.synchronization.bundling.ISynchronizationBundle;
import com.lanritec.belvarex.priv.runtime.synchronization.bundling.SynchronizationBundleStatus;

/**
 * A prebuilt full-sync response for an access group, with where its building stands.
 */
public class SynchronizationBundle implements ISynchronizationBundle
{
  private static final String VERSION = ModuleVersion.register("$Id:$");
  private final String accessGroup;
  private final SynchronizationBundleStatus status;
  private final String error;
  private final String content;
  private final long timestamp;

  public SynchronizationBundle(String accessGroup, SynchronizationBundleStatus status, String error, String content, long timestamp)
  {
    this.accessGroup = accessGroup;
    this.status = status;
    this.error = error;
    this.content = content;
    this.timestamp = timestamp;
  }

  @Override
  public String getAccessGroup()
  {
    return accessGroup;
  }

  @Override
  public SynchronizationBundleStatus getStatus()
  {
    return status;
  }

  @Override
  public String getError()
  {
    return error;
  }

  @Override
  public String getContent()
  {
    return content;
  }

  @Override
  public long getTimestamp()
  {
    return timestamp;
  }
}
