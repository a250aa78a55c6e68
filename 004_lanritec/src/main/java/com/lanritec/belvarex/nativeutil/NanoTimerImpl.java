package com.lanritec.belvarex.nativeutil;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.security.AccessController;
import java.security.PrivilegedAction;

import sun.misc.Perf;

/**
 * A core class which provides methods for high resolution timers.
 */
public final class NanoTimerImpl {

    // Used to record version information in the code library and make it available to the log.
    public static final String COPYRIGHT	= "Copyright (c) 2006  Example Software Inc.";
    public static final String VERSION	= ModuleVersion.register("$Id: NanoTimerImpl.java,v 1.6 2007/01/24 16:21:25 bjones Exp $");

    /** Prevents instantiation; all methods are static. */
    private NanoTimerImpl() {
    }

    /**
     * Returns the current value of the most precise available system timer, in
     * nanoseconds.
     *
     * <p>This method can only be used to measure elapsed time and is
     * not related to any other notion of system or wall-clock time.
     * The value returned represents nanoseconds since some fixed but
     * arbitrary time (perhaps in the future, so values may be
     * negative).  This method provides nanosecond precision, but not
     * necessarily nanosecond resolution (i.e., how often the value
     * changes).
     *
     * <p>Better timing precision than {@link #getPrecision()} digits
     * after "." can not be assumed (i.e. if <code>getPrecision()</code>
     * returns 3 we can assume millisecond precision at least)
     *
     * @return The current value of the system timer, in nanoseconds.
     */
    public static long nanoTime() {
	return nanoTimer.nanoTime();
    }

    /**
     * The frequency at which the timer is increasing i.e
     * a value of 1000000000 means that each second the timer is increasing
     * by ~1000000000
     */
    public static long getFrequency() {
	return nanoTimer.getFrequency();
    }

    /**
     * Returns the number of digits after "." the timer can reliably use
     * i.e. if <code>NanoTimerImpl.getPrecision()</code> returns 3
     * only millisecond precision of <code>NanoTimerImpl.nanoTime()</code>
     * can be relied on.
     */		
    public static int getPrecision() {
	return nanoTimer.getPrecision();
    }

    /**
     * Provides static initialization of the nanotimer implementation.
     * This can be overridden with a concrete class provided using the
     * "com.lanritec.belvarex.NanoTimerProvider" system property. Otherwise, a
     * default provider for the current platform is selected.
     *
     */
    private static final NanoTimer nanoTimer;

    private static final String providerProp = "com.lanritec.belvarex.NanoTimerProvider";
    static {
	NanoTimer timer = null;
	// Try any pre-defined provider class first
	try {
	    // The property is read inside doPrivileged so the lookup works under a security manager
	    // that blocks direct property access.
	    String nanoTimerClassName = (String)AccessController.doPrivileged(new PrivilegedAction() {
		    public Object run() {
			return System.getProperty(providerProp);
		    }
		});
	    if (nanoTimerClassName != null) {
		Class cls = Class.forName(nanoTimerClassName);
		timer = (NanoTimer)cls.newInstance();
	    }
	} catch (Exception e) {
	    System.err.println("WARNING: unable to load the system-property-defined nanotime provider; switching to the default");
	    e.printStackTrace();
	}
	// Try the Sun Perf provider second
	if (timer == null) {
	    try {
		timer = new SunPerfProvider();
		System.out.println("Using sun.misc.Perf high-resolution timer");
	    } catch (Throwable t) {
		// sun.misc.Perf may be unavailable on this JVM
	    }
	} 
	// Try the JDK5 provider third
	if (timer == null) {
	    try {
		// Loaded by name so this class still loads on JVMs where that provider cannot be linked;
		// any failure falls through.
		Class clazz = Class.forName("com.lanritec.belvarex.nativeutil.JDK5Provider");
		timer = (NanoTimer)clazz.newInstance();
		System.out.println("Using System.nanoTime high-resolution timer");
	    } catch (Throwable t) {
		// The JDK5 provider needs Java 5 or newer
	    }
	} 
	// Try the default provider fourth
	if (timer == null) {
	    // Last resort, always available; it gives millisecond resolution in nanosecond units.
	    timer = new MillisProvider();
	    System.out.println("Using System.currentTimeMillis low-resolution timer"); 
	}
	nanoTimer = timer;
    }
	
	private static final class SunPerfProvider implements NanoTimer {
	final Perf perf = (Perf)AccessController.doPrivileged(new PrivilegedAction() {
		public Object run() {
		    return Perf.getPerf();
		}
	    });
	final long multiplier;
	final long divisor;
	final long frequency;
	final int precision;
	SunPerfProvider() {
	    long numerator = 1000000000L; // nano
	    long denominator = perf.highResFrequency();
	    frequency = denominator;
	    // Reducing by the gcd keeps the later multiply small. Example: a 3,579,545 Hz counter
	    // gives gcd 5, so multiplier 200,000,000 and divisor 715,909.
	    long gcd = gcd(numerator,denominator);
	    // Scale down
	    multiplier = numerator / gcd;
	    divisor = denominator / gcd;

	    // Calculate a good guess on precision
	    int wallDigits=0;
	    // Counts the decimal digits of frequency minus one; e.g. 1,000,000 Hz gives 6, microsecond
	    // precision.
	    long timerEval=frequency/10;
	    while (timerEval != 0) {
		wallDigits++;
		timerEval=timerEval/10;	        
	    }
	    precision = wallDigits;
	}
	public long nanoTime() {
	    // scale nano time to a base of 1e9
	    long ctr = perf.highResCounter();
	    // Dividing before multiplying avoids overflow of ctr times multiplier; the remainder term
	    // restores the fractional part lost by the first division.
	    return ((ctr / divisor) * multiplier) + ((ctr % divisor) * multiplier) / divisor;
	}
	public long getFrequency() {
	    return 1000000000L;
	}
	public int getPrecision() {
	    return precision;
	}
	}
	
	private static final class MillisProvider implements NanoTimer {
	MillisProvider() {
	}
	public long nanoTime() {
	    // Scales milliseconds to nanoseconds so callers see the same units as the high-resolution
	    // providers.
	    return System.currentTimeMillis() * 1000000L;
	}
	public long getFrequency() {
	    return 1000000000L;
	}
	public int getPrecision() {
	    return 3;
	}
	}

    /**
     * Euclid's algorithm; returns m unchanged when n is zero or negative.
     */
    static long gcd(long m, long n) {
	while (n > 0) {
	    long temp = m % n;
	    m = n;
	    n = temp;
	}
	return m;
    }
}
