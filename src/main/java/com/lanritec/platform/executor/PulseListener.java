/*
 * Declares a single-method callback that receives each PulseEvent to be processed.
 */
package com.lanritec.platform.executor;

import com.lanritec.belvarex.priv.ModuleVersion;

@FunctionalInterface
public interface PulseListener {

    String VERSION = ModuleVersion.register("$Id:$");

  void processPulseEvent(PulseEvent event);
}
