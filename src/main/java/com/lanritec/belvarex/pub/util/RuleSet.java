package com.lanritec.belvarex.pub.util;

import com.lanritec.belvarex.priv.ModuleVersion;

// RuleSet interface represents a distinct ruleset version number.
public interface RuleSet extends RuleSetSpecification, Comparable {

  /**
   * Adds nothing but identity as a single ruleset version.
   */
  public static final String VERSION = ModuleVersion.register("$Id: RuleSet.java 0 2019-10-10 14:59:57Z - $");
  public static final String COPYRIGHT = "Copyright (c) 2003  Pegasystems Inc.";
}
