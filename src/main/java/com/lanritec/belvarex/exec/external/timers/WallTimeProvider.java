package com.lanritec.belvarex.exec.external.timers;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Wall time provider implementation. Will vary in terms 
 * of precision and correctness etc based on your J2SE 
 * and OS implementation.
 */
public class WallTimeProvider implements ITimeProviderJDK {	
	
	/** class version */

	private static final String VERSION = ModuleVersion.register("$Id: WallTimeProvider.java 69724 2013-09-24 19:19:02Z PaulKinsky $");
	
	/* (non-Javadoc)
	 * @see com.lanritec.belvarex.exec.external.timers.ITimeProviderJDK#getTimersByArray(long[], boolean)
	 */
	public void getTimersByArray(long[] aTimers, boolean aGetElapsed) {
		// Copies the full template, so every CPU slot is 0 and the wall slot is 0 unless elapsed
		// time is requested.
		System.arraycopy(oEmptyTimer,0,aTimers,0,NUM_TIMERS);
		if(aGetElapsed) {
			// Milliseconds scaled to the nanosecond frequency in IDX_WALL_TPS, so only 3 digits of
			// precision are real.
			aTimers[IDX_WALL_TICKS]=System.currentTimeMillis()*1000000L;
		}
	}

	private static final long[] oEmptyTimer = new long[NUM_TIMERS];
	static {
		// Initialize the array as final as possible (Only wallclock values may change)
		oEmptyTimer[IDX_WALL_TPS]=(1000*1000*1000);
		oEmptyTimer[IDX_WALL_DIGITS]=3;
		oEmptyTimer[IDX_PRC_CPU_TPS]=0;
		oEmptyTimer[IDX_PRC_CPU_DIGITS]=0;
		oEmptyTimer[IDX_THR_CPU_TPS]=0;
		oEmptyTimer[IDX_THR_CPU_DIGITS]=0;
		oEmptyTimer[IDX_PRC_CPU_SYS  ]=0;
		oEmptyTimer[IDX_PRC_CPU_USER ]=0; 
		oEmptyTimer[IDX_THR_CPU_SYS  ]=0;
		oEmptyTimer[IDX_THR_CPU_USER ]=0; 
	}
}
