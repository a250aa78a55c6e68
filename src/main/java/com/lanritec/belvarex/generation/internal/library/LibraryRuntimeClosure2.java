/*
 * Compares two descriptor arrays by their elements at index 1 and then index 3, ignoring all the
 * others.
 */
package com.lanritec.belvarex.generation.internal.library;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Comparator;

/**
 * Orders the function descriptors an assembly called ({ruleset, function, ..., library}) by
 * function name, then library name, so that the sets of several assemblies merge without
 * duplicates.
 */
final class LibraryRuntimeClosure2 implements Comparator<String[]>
{
  static final String VERSION = ModuleVersion.register("$Id: LibraryRuntimeClosure2.java $");

  private final LibraryRuntime mRuntime;

  LibraryRuntimeClosure2(LibraryRuntime aRuntime)
  {
    mRuntime = aRuntime;
  }

  public int compare(String[] first, String[] second)
  {
    // Both arrays need at least four elements, and non-null ones at these indexes. Descriptors
    // differing only at index 0 or 2, such as the same function and library from two rulesets,
    // compare as 0, so a sorted set keeps one of them.
    int value = first[1].compareTo(second[1]);
    if (value == 0)
      value = first[3].compareTo(second[3]);
    return value;
  }
}
