package com.lanritec.platform.executionengine.runtime;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * A rule handle identifies a rule by class and rule name.
 */
public interface RuleHandle {
  /** Version. */
  static final String VERSION = ModuleVersion.register("$Id:$");
}
