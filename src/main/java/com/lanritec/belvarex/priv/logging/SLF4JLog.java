package com.lanritec.belvarex.priv.logging;

import com.lanritec.belvarex.priv.ModuleVersion;

import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

/**
 * Interface to host SLF4J Logger related constants.
 *
 */
public interface SLF4JLog
{
  public static final String COPYRIGHT = "Copyright (c) 2017  Example Software Ltd.";

  String VERSION = 
    ModuleVersion.register("$Id: SLF4JLog.java 0 2019-10-10 14:59:46Z - $");
  
  /**
   * Marker named "FORCED", obtained once from MarkerFactory and shared by every user of this
   * interface.
   */
  Marker FORCE_LOGGING_MARKER = MarkerFactory.getMarker("FORCED");
}

// Local variables:
// mode: Java
// End:
