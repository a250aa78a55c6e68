/*
 * Picks the timer sources behind this ITimeProviderJDK. Class initialization first tries a
 * reflective sun.misc.Perf counter for elapsed time, then picks the base provider:
 * CycleProviderImpl when the com.lanritec.belvarex.usecycles system property is set and building
 * it succeeds, otherwise TimeProviderJDKImpl. getTimersByArray lets the base provider fill the
 * array; when elapsed time is requested and the Perf counter exists, it then overwrites the
 * wall-clock slots.
 */
package com.lanritec.belvarex.exec.external.timers;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.security.AccessController;
import java.security.PrivilegedAction;

import java.lang.reflect.Method;

/**
 * TimeProvider wrapping Java APIs and Sun-Specific APIs.
 * <p>Uses Perf.highResCounter for elapsed timings on Sun JVMs when available.
 */
public class JavaTimeProvider implements ITimeProviderJDK {
		
    private static final String VERSION = ModuleVersion.register("$Id: JavaTimeProvider.java 128711 2015-03-19 11:10:40Z TimMiranda $");	
 
    private static final class SunPerfProvider implements NanoTimer {
        // sun.misc.Perf is reached reflectively: newer JDKs no longer have it, and then the
        // constructor fails and the JDK provider is used.
        final Object perf;
        final Method highResCounter;
        final long multiplier;
        final long divisor;
        final long frequency;
        final int precision;

        @SuppressWarnings("restriction")
		SunPerfProvider() {
            // Reflection failures are rethrown as IllegalStateException, and the static
            // initializer catches any Throwable from this constructor, so nanoTimer then stays
            // null.
            perf = AccessController.doPrivileged(new PrivilegedAction() {
                public Object run() {
                    try {
                        return Class.forName("sun.misc.Perf").getMethod("getPerf").invoke(null);
                    } catch (Exception e) {
                        throw new IllegalStateException(e);
                    }
                }
            });
            final long numerator = 1000000000; // NS_PER_S
            final long denominator;
            try {
                highResCounter = perf.getClass().getMethod("highResCounter");
                denominator = (Long) perf.getClass().getMethod("highResFrequency").invoke(perf);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            this.frequency = denominator;
            // Reducing the ratio of nanoseconds to counter ticks keeps both factors small; a
            // 3,000,000 Hz counter gives gcd 1,000,000, multiplier 1000 and divisor 3.
            final long gcd = gcd(numerator, denominator);
            multiplier = numerator / gcd;
            divisor = denominator / gcd;

            // Derive precision
            int i = 0;
            // Counts the decimal digits of frequency / 10, one fewer than the frequency has:
            // 3,000,000 gives 300,000 and precision 6.
            long timerEval = frequency / 10;
            while (timerEval != 0) {
                i++;
                timerEval /= 10;
            }

            this.precision = i;
      
        }

        @SuppressWarnings("restriction")
		public long nanoTime() {
            final long ctr;
            try {
                ctr = (Long) highResCounter.invoke(perf);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            // Splitting the count into whole and remainder parts avoids multiplying all of ctr by
            // multiplier; with multiplier 1000 and divisor 3, ctr 10 gives 3 * 1000 + 1 * 1000 / 3
            // = 3333 ns.
            return ctr / divisor * multiplier + ctr % divisor * multiplier / divisor;
       }

        /**
         * Nanoseconds per second, because nanoTime has already converted the counter's ticks.
         */
        public long getFrequency() {
            return 1000000000; // NS_PER_S
        }

        public int getPrecision() {
            return precision;
        }
    }

    private static final NanoTimer nanoTimer;
    private static final ITimeProviderJDK jdkProvider;

	// Check for CPU cycle timers
	static {
		NanoTimer timer = null;
		try {
			timer = new SunPerfProvider();
			System.out.println("Using sun.misc.Perf high-resolution timer for elapsed timings");
		} catch (Throwable throwable) {
			// Not available or incompatible: ignore
		}
		nanoTimer = timer;

		ITimeProviderJDK timeProvider = null;
		String useCycles = System.getProperty("com.lanritec.belvarex.usecycles");
		if(useCycles!=null) {
			try {
				// Throws NumberFormatException
				long ticksPerSecond = -1;
				try {
					if(!useCycles.equalsIgnoreCase("true")) {
						// Any value other than "true" is read as a ticks-per-second rate; if it
						// fails to parse, ticksPerSecond stays -1 and the provider's own rate is
						// kept.
						ticksPerSecond = Long.parseLong(useCycles);
					}
				} catch (Exception e) {
				}
				CycleProviderImpl cycleProvider = new CycleProviderImpl();       
				if (cycleProvider != null && ticksPerSecond!=-1) {
					cycleProvider.setTicksPerSecond(ticksPerSecond);	
				}
				timeProvider = (ITimeProviderJDK) cycleProvider;

			} catch (RuntimeException exc) {
				System.out.println("Can't use CPU Cycle timers, check the library is in java.library.path: "+System.getProperty("java.library.path")+", Error: "+exc.getMessage());
			} catch (Exception exc) {
				System.out.println("Can't use CPU Cycle timers, check the library is in java.library.path: "+exc.getMessage());
			}
		}

		if (timeProvider == null) {
			timeProvider = new TimeProviderJDKImpl();	
		}

		jdkProvider = timeProvider;
	}	

	static long gcd(long a, long b) {
		// Euclid's algorithm; when b is zero the loop is skipped and a is returned as is.
		while (b > 0) {
			final long temp = a % b;
			a = b;
			b = temp;
		}
		return a;
	}

	/*
	 * (non-Javadoc)
	 * @see com.lanritec.belvarex.exec.external.timers.ITimeProviderJDK#getTimersByArray(long[], boolean)
	 */
	public void getTimersByArray(long[] aTimers, boolean aGetElapsed) {
		// Only let the underlying provider fill in elapsed time when we have no nano timer
		jdkProvider.getTimersByArray(aTimers, aGetElapsed&&(nanoTimer==null));
		// If we have a system timer for nanotime, use it.
		if(aGetElapsed&&(nanoTimer!=null)) {
			// Replaces the base provider's wall frequency and digits so the slots describe the
			// nanosecond counter.
			aTimers[ITimeProviderJDK.IDX_WALL_TPS] = 1000000000;
			aTimers[ITimeProviderJDK.IDX_WALL_DIGITS] = nanoTimer.getPrecision();
			aTimers[ITimeProviderJDK.IDX_WALL_TICKS] = nanoTimer.nanoTime(); 
		}
	}

}
