/*
 * Declares a collector that records forward and back reference pairs between clipboard properties;
 * clear discards them, execute acts on them, and each add method returns a boolean whose meaning
 * is left to implementations.
 */
package com.lanritec.belvarex.data.internal.clipboard;

import com.lanritec.belvarex.priv.ModuleVersion;

public interface ReferencePropertyDuplicator
{
  /** $Id */
  static final String VERSION = ModuleVersion.register("$Id: ReferencePropertyDuplicator.java 207693 2016-08-11 23:17:59Z bmiller $");

  boolean addForwardReference(ClipboardPropertyImpl aFromProperty, ClipboardPropertyImpl aToProperty);

  boolean addBackReference(ClipboardPropertyImpl aFromProperty, ClipboardPropertyImpl aToProperty);

  void clear();

  void execute();
}
