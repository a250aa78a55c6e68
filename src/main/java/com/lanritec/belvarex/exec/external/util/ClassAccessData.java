/*
 * Per-class access record: last access and load times, file size, and an atomic access counter.
 */
package com.lanritec.belvarex.exec.external.util;

import java.util.concurrent.atomic.AtomicInteger;

public abstract interface ClassAccessData
{
  public abstract long getLastAccessTime();
  
  public abstract long getLastLoadTime();
  
  public abstract AtomicInteger getAccessCount();

  long getFileSize();
}
