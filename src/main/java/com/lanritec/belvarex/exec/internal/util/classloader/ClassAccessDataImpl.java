/*
 * Holds access data for one loaded class: creation time serves as both the load time and the first
 * access time, the access count starts at zero and is raised only by updateLastAccessData, and the
 * file size is fixed.
 */
package com.lanritec.belvarex.exec.internal.util.classloader;

import com.lanritec.belvarex.exec.external.util.ClassAccessData;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.concurrent.atomic.AtomicInteger;

public class ClassAccessDataImpl implements ClassAccessData {
  private static final String VERSION = ModuleVersion.register("$Id$");
  private long lastAccessTime;
  private long lastLoadTime;
  private AtomicInteger accessCount;
  private long fileSize;

  ClassAccessDataImpl(long currentTime, long fileSize) {
    lastAccessTime = currentTime;
    lastLoadTime = currentTime;
    accessCount = new AtomicInteger();
    this.fileSize = fileSize;
  }

  /**
   * The counter is atomic, but the time is a plain field, so concurrent updates may leave either
   * caller's time.
   */
  void updateLastAccessData(long currentTime) {
    lastAccessTime = currentTime;
    accessCount.incrementAndGet();
  }

  @Override
  public long getLastAccessTime() {
    return lastAccessTime;
  }

  @Override
  public long getLastLoadTime() {
    return lastLoadTime;
  }

  @Override
  public AtomicInteger getAccessCount() {
    // Returns the live counter, not a copy, so callers observe later increments.
    return accessCount;
  }

  @Override
  public long getFileSize() {
    return fileSize;
  }
}
