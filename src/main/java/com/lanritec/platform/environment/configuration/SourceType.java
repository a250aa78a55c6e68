package com.lanritec.platform.environment.configuration;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * An enumeration for labeling the different types of source configurations that can be used
 *
 * @see LegacyConfiguration#getAll(SourceType...)
 */
public enum SourceType {
  /**
   * asString gives the display label; name() gives the constant.
   */
  DATABASE("Database"),
  FILE("prconfig"),
  JNDI("JNDI"),
  JVM_ARG("JVM Command Line Argument"),
  MEMORY("Engine API(Transient)");
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final String type;

  private SourceType(String type) {
    this.type = type;
  }

  public String asString() {
    return type;
  }
}
