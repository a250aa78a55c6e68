/*
 * Exposes how many times a context updated in place has changed, so contexts built over it can
 * tell when what they built is stale.
 */
package com.lanritec.belvarex.session.internal.authorization.context;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * A context that is updated in place (appcontext/useimmutable=false).  Its generation counts its
 * updates, so that contexts built on it know when to build themselves again.
 */
public interface MutableApplicationContext
{
  static final String VERSION = ModuleVersion.register("$Id: MutableApplicationContext.java $");

  /**
   * Callers keep the value they saw when building and rebuild, or count as dirty, once it differs.
   */
  int getGeneration();
}
