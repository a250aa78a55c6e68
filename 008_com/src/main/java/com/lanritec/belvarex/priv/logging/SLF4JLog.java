package com.lanritec.belvarex.priv.logging;

import com.lanritec.belvarex.priv.ModuleVersion;

import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

/** Shared SLF4J logging constants. */
public interface SLF4JLog {
  /** Version identifier registered for this file. */
  String VERSION = ModuleVersion.register("$Id:$");

  /** Marker for messages that are ALWAYS logged. */
  Marker FORCE_LOGGING_MARKER = MarkerFactory.getMarker("FORCED");

}
