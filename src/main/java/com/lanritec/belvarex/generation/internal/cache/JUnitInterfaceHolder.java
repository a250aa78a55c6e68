/*
 * Relies on class initialization: the JVM creates the instance once, under its initialization
 * lock, when the holder class is first used.
 */
package com.lanritec.belvarex.generation.internal.cache;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Holds the one JUnitInterface of the assembly caches, made on first use.
 */
final class JUnitInterfaceHolder
{
  static final String VERSION = ModuleVersion.register("$Id: JUnitInterfaceHolder.java $");

  static final JUnitInterface oJUnitInstance = new JUnitInterface();

  private JUnitInterfaceHolder()
  {
  }
}
