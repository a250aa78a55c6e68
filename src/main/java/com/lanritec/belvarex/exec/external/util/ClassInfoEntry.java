/*
 * Describes one cached class: its name, backing file path and size, update and file timestamps,
 * and the ID of its loader. It also gives whether the class reloads automatically or never, and
 * counts of loads, peeks, invalidations and reloads.
 */
package com.lanritec.belvarex.exec.external.util;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Date;
import java.util.List;

public abstract interface ClassInfoEntry
{
  static final String VERSION = ModuleVersion.register("$Id: ClassInfoEntry.java 28680 2012-06-04 11:39:03Z DevUserTwo $");
  
  public abstract String getClassName();
  
  public abstract Date getUpdateDateTime();
  
  public abstract Date getFileDateTime();
  
  public abstract String getFilePath();
  
  public abstract long getFileSize();
  
  public abstract String getLoaderID();
  
  public abstract boolean isAutoReloadable();
  
  public abstract boolean isNeverReloadable();
  
  public abstract long getNumLoads();
  
  public abstract long getNumPeeks();
  
  public abstract long getNumInvalidate();
  
  public abstract long getNumReload();
  
  /**
   * Raw List, so the element type is left to the implementation.
   */
  public abstract List getDependentClasses();
}
