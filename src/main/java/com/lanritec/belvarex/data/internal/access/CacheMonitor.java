/*
 * Carries only a registered version string and declares no behavior.
 */
package com.lanritec.belvarex.data.internal.access;

import com.lanritec.belvarex.priv.ModuleVersion;

public class CacheMonitor 

  {
  private static final String VERSION = ModuleVersion.register ("$Id: CacheMonitor.java 594 2009-10-05 15:50:04Z bcoder $");

  }
