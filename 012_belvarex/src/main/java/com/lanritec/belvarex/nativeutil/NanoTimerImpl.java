package com.lanritec.belvarex.nativeutil;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.security.AccessController;
import java.security.PrivilegedAction;

import sun.misc.Perf;

/**
 * An interface to high-resolution timers for Java. 
 *
 * This class defines an API which uses nanosecond-level timing
 * facilities available to supporting JVMS, and fall back gracefully to
 * less-accurate but still useful system times.
 */
public final class NanoTimerImpl {
  public static final String COPYRIGHT =
      "Copyright (c) 2006  Example Corp.";

  public static final String VERSION = ModuleVersion.register(
      "$Id: NanoTimerImpl.java,v 1.4 2006/06/12 18:38:55 dev2 Exp $");

  /**
   * Chosen once at class load and fixed for the life of the JVM.
   */
  private static final NanoTimer nanoTimer;
  private static final String providerProp = "com.lanritec.belvarex.NanoTimerProvider";

  static {
    // Providers are tried in order: the class named by the system property, then sun.misc.Perf,
    // then System.nanoTime, then currentTimeMillis. The first one that constructs wins.
    Object o = null;
    try {
      String nanoTimerClassName = (String) java.security.AccessController
        .doPrivileged(new java.security.PrivilegedAction() {
        public Object run() {
          return System.getProperty(providerProp);
        }
      });

      if (nanoTimerClassName != null) {
        Class cls = Class.forName(nanoTimerClassName);
        // A class that is not a NanoTimer fails this cast. The catch below reports it and falls
        // back to the default.
        o = (NanoTimer) cls.newInstance();
      } 
    } catch (Exception e) {
      System.err.println(
          "WARNING: unable to load the system-property-defined nanotime provider; switching to the default");
      e.printStackTrace();
    }

    if (o == null) {
      try {
        // Construction throws if sun.misc.Perf is missing or inaccessible. The empty catch then
        // moves on to the next provider.
        o = new SunPerfProvider();
        System.out.println("Using sun.misc.Perf high-resolution timer");
      } catch (Throwable t) {
      }
    }

    if (o == null) {
      try {
        o = new JDK5Provider();
        System.out.println("Using System.nanoTime high-resolution timer");
      } catch (Throwable e) {
      }
    }

    if (o == null) {
      // The last fallback cannot fail, so nanoTimer is never null.
      o = new MillisProvider();
      System.out.println("Using System.currentTimeMillis low-resolution timer");
    }

    nanoTimer = (NanoTimer) o;
  }

  private NanoTimerImpl() {
  }

  /** Provide the current elapsed time.
   */
  public static long nanoTime() {
    return nanoTimer.nanoTime();
  }

  /**
   * Provide a rationalized number which expresses the resolution of the timer, in seconds of count.
   * (i.e. nanoseconds == 10^9)
   */
  public static long getFrequency() {
    return nanoTimer.getFrequency();
  }

  /**
   * Provide the number of decimal digits of resolution of this timer.
   */
  public static int getPrecision() {
    return nanoTimer.getPrecision();
  }

  private static final class SunPerfProvider implements NanoTimer {
    final Perf perf = (Perf) AccessController.doPrivileged(
        new PrivilegedAction() {
      public Object run() {
        return Perf.getPerf();
      }
    });

    final long multiplier;
    final long divisor;
    final long frequency;
    final int precision;

    SunPerfProvider() {
      // Reduces 1e9/frequency to lowest terms so counts scale with small factors. For example, a
      // 3,579,545 Hz counter has gcd 5 with 1e9, giving multiplier 200,000,000 and divisor
      // 715,909.
      long numerator = (long) 1e9;
      long denominator = perf.highResFrequency();
      frequency = denominator;

      long gcd = gcd(numerator, denominator);
      multiplier = numerator / gcd;
      divisor = denominator / gcd;

      // Count the decimal digits of the raw counter frequency
      int wallDigits = 0;
      // Counts the digits of frequency minus one. For example, 1,000,000 Hz gives 6 and 1e9 gives
      // 9.
      for (long timerEval = frequency / 10; timerEval != 0; timerEval /= 10) {
        wallDigits++;
      }
      precision = wallDigits;
    }

    public long nanoTime() {
      long ctr = perf.highResCounter();
      // Splits the count into its quotient and remainder by divisor before multiplying, which
      // keeps large counts from overflowing a long.
      return (ctr / divisor * multiplier) + (ctr % divisor * multiplier) / divisor;
    }

    public long getFrequency() {
      return (long) 1e9;
    }

    public int getPrecision() {
      return precision;
    }
  }

  /** Simple approximation using {#link System.currentTimeMillis()}.
   */
  private static final class MillisProvider implements NanoTimer {
    MillisProvider() {
    }

    public long nanoTime() {
      // Scaled to nanoseconds so callers can use one unit, but it only moves in whole-millisecond
      // steps, hence precision 3.
      return (System.currentTimeMillis() * 1000000L);
    }

    public long getFrequency() {
      return (long) 1e9;
    }

    public int getPrecision() {
      return 3;
    }
  }

  /** Greatest common divisor (Euclid's algorithm).
   */
  static long gcd(long a, long b) {
    // Assumes non-negative inputs; a zero b returns a.
    while (b > 0) {
      long r = a % b;

      a = b;
      b = r;
    }

    return a;
  }
}
