/*
 * Splits a qualified name at its last dot into package and class, so "a.b.C" gives "a.b" and "C";
 * toString joins the two again with a dot.
 */
package com.lanritec.belvarex.generation.internal.assembly;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * The parts of a rule implementation key, the qualified name of an assembled class: its package
 * and its class name, as the implementation table stores them (pzpackage, pzclass).
 */
public final class DecomposedImplKey
{
  private static final String VERSION = ModuleVersion.register("$Id: DecomposedImplKey.java $");

  private final String mPackageName;

  private final String mClassName;

  DecomposedImplKey(String aImplKey)
  {
    int lastDot = aImplKey.lastIndexOf('.');
    // A name with no dot gets an empty package, and the whole name is the class name.
    mPackageName = lastDot < 0 ? "" : aImplKey.substring(0, lastDot);
    mClassName = aImplKey.substring(lastDot + 1);
  }

  @Override
  public String toString()
  {
    return mPackageName + "." + mClassName;
  }
}
