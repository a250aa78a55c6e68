package com.lanritec.platform.clipboard.feature.infrastructure.internal;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Base class for features that forward invocations to the next feature in the chain.
 */
public abstract class ForwardToNext<T> {

  /**
   * This registers the module's version string once, when the class loads.
   */
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private T mNext;

  /**
   * aNext is stored as given, so a null next feature is kept as null.
   */
  public ForwardToNext(T aNext) {
    mNext = aNext;
  }

  public T next() {
    return mNext;
  }
}
