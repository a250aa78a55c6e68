/*
 * Aggregate class loader figures, each reported twice, once as a class count and once as a total
 * size. Each pair covers all classes loaded, those currently held, those invalidated and those
 * reloaded.
 */
package com.lanritec.belvarex.exec.external.util;

import com.lanritec.belvarex.priv.ModuleVersion;

public abstract interface ClassLoaderStatistics
{
  static final String VERSION = ModuleVersion.register("$Id: ClassLoaderStatistics.java 28680 2012-06-04 11:39:03Z DevUserTwo $");
  
  public abstract long getClassCountTotal();
  
  public abstract long getClassCountCurrent();
  
  public abstract long getClassCountInvalidated();
  
  public abstract long getClassCountReload();
  
  public abstract long getClassSizeTotal();
  
  public abstract long getClassSizeCurrent();
  
  public abstract long getClassSizeInvalidated();
  
  public abstract long getClassSizeReload();
}
