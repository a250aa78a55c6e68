package com.lanritec.belvarex.monitor.external.pal;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Holds only an elapsed time, kept in both milliseconds and seconds, with no CPU component.
 */
public interface PALElapsedDuration {
	
	/**
	 * Registered when the interface is initialised.
	 */
	public static final String VERSION = ModuleVersion.register("$Id: PALElapsedDuration.java 164512 2015-11-20 09:01:46Z TaylorQuinn $");

    /** Reset elapsed time to 0 */
    public void clear();

    /** return the accumulated elapsed time, as a long */
    public long getMillis();

    /** return the accumulated elapsed time, as a double */
    public double getSeconds();

    /**
     * Adds the given number of milliseconds to the elapsed time.
     */
    public void accumulateMilliSeconds(long ms);

    /**
     * Adds the given time in seconds, for example 1.5 for 1500 ms.
     */
    public void accumulateSeconds(double s);

}
