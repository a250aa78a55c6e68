/*
 * Hands out two kinds of clock: the single shared AdjustingClock given at construction, and fresh
 * clocks from a supplier that defaults to the system UTC clock. The public two-argument
 * constructor lets callers swap in another supplier.
 */
package com.lanritec.platform.serviceregistry.internal;

import com.google.common.annotations.VisibleForTesting;
import com.google.inject.Inject;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.time.Clock;
import java.util.function.Supplier;

public class ClockFactory {
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final AdjustingClock registryClock;
  private final Supplier<Clock> clockSupplier;

  @Inject
  ClockFactory(AdjustingClock clock) {
    this(clock, () -> Clock.systemUTC());
  }

  @VisibleForTesting
  public ClockFactory(AdjustingClock clock, Supplier<Clock> clockSupplier) {
    this.registryClock = clock;
    this.clockSupplier = clockSupplier;
  }

  public AdjustingClock getRegistryClock() {
    return registryClock;
  }

  /**
   * Each call asks the supplier again; with the default supplier the result is an unadjusted UTC
   * clock, not the registry clock.
   */
  public Clock create() {
    return clockSupplier.get();
  }
}
