/*
 * Process-wide pool, held in gInstance, that starts with three pre-built ConclusionWrapper
 * objects. acquire and release are synchronized on the pool and work on the list as a queue: take
 * from the front, return to the back. acquire returns null when no wrapper is free, and release
 * neither resets the wrapper nor checks it came from the pool.
 */
package com.lanritec.belvarex.exec.internal.basic.dictionary;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.LinkedList;

public class ConclusionWrapperPool {
  public static final String COPYRIGHT = "Copyright (c) 2006  Pegasystems Inc.";
  public static final String VERSION = ModuleVersion.register("$Id: ConclusionWrapperPool.java 0 2019-10-10 14:58:59Z - $");
  private static final LogHelper oLog = new LogHelper(ConclusionWrapperPool.class);
  LinkedList mConclusionWrappers;
  int nextAvailableConclusionWrapper = 0;
  final int MAX_CONCLUSION_WRAPPERS = 3;
  final static ConclusionWrapperPool gInstance = new ConclusionWrapperPool();

  private ConclusionWrapperPool() {
    mConclusionWrappers = new LinkedList();
    for (int i = 0; i < MAX_CONCLUSION_WRAPPERS; i++) {
      mConclusionWrappers.add(new ConclusionWrapper());
    }
  }

  public synchronized ConclusionWrapper acquire() {
    if (mConclusionWrappers.size() > 0)
      return (ConclusionWrapper) mConclusionWrappers.removeFirst(); 
    else
      return null;
  }

  public synchronized void release(ConclusionWrapper aConclusionWrapper) {
    mConclusionWrappers.addLast(aConclusionWrapper);
  }
}
