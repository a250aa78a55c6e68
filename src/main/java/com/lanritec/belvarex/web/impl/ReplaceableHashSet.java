/*
 * A HashSet whose add swaps an equal element already present for the one passed in.
 */
package com.lanritec.belvarex.web.impl;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.HashSet;

/**
 * A HashSet that replaces an equal element already in the set with the newly added one,
 * instead of keeping the old element.
 *
 */
public class ReplaceableHashSet<T> extends HashSet<T> {
  private static final long serialVersionUID = 1L;

  static private final String VERSION = ModuleVersion.register("$Id:$");

  @SuppressWarnings("unused")
  private static final LogHelper oLog = new LogHelper(ReplaceableHashSet.class);

  public ReplaceableHashSet() {
    super();
  }

  public boolean add(T aElement) {
    // Removing first makes the stored instance the new one, so add always returns true, even when
    // an equal element was present.
    super.remove(aElement);
    return super.add(aElement);
  }

}
