/*
 * Adapts a Guava Stopwatch to the Watch interface. Every method forwards to the delegate, and the
 * mutators return this so calls can be chained. The watch starts unstarted. As with Guava,
 * starting a running watch or stopping a stopped one throws IllegalStateException. The Ticker
 * constructor lets time come from a supplied source instead of the system clock.
 */
package com.lanritec.decision.dsm.util;

import com.google.common.base.Stopwatch;
import com.google.common.base.Ticker;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.concurrent.TimeUnit;

/**
 * A Watch using a guava Stopwatch as backing object.
 *
 */
public class GuavaStopwatch
    implements Watch
{

  public static final String COPYRIGHT = "Copyright (c) 2015  Example Corp.";

  /** The version id. */
  public static final String VERSION = ModuleVersion.register("$Id: GuavaStopwatch.java 0 2019-10-10 14:59:40Z - $");

  private final Stopwatch delegate;

  /**
   * Default constructor which uses Stopwatch.createUnstarted();
   */
  public GuavaStopwatch()
  {
    delegate = Stopwatch.createUnstarted();
  }

  /**
   * Constructor parameterized with a certain ticker.
   */
  public GuavaStopwatch(Ticker watchTicker)
  {
    delegate = Stopwatch.createUnstarted(watchTicker);
  }

  @Override
  public Watch start()
  {
    delegate.start();
    return this;
  }

  @Override
  public Watch stop()
  {
    delegate.stop();
    return this;
  }

  @Override
  public boolean isRunning()
  {
    return delegate.isRunning();
  }

  @Override
  public Watch reset()
  {
    delegate.reset();
    return this;
  }

  @Override
  public long elapsed(TimeUnit desiredUnit)
  {
    // Works while running or stopped; the result is truncated to the requested unit.
    return delegate.elapsed(desiredUnit);
  }

  @Override
  public String toString()
  {
    // Guava's form: the elapsed time with a unit, such as "38.7 ms".
    return delegate.toString();
  }

  @Override
  public int hashCode()
  {
    return delegate.hashCode();
  }

  @Override
  public boolean equals(Object obj)
  {
    return delegate.equals(obj);
  }
}
