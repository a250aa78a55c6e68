package com.lanritec.belvarex.exec.external.timers;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * This interface supports access to various timers. 
 * <P>The amount of precision available depends on the underlying JVM and operating system.
 * This interface includes wallclock, process CPU and thread CPU time.
 * No guarantees of success or precision are given for any method.
 * As with all timers, they may overflow their precision.
 */
public interface ITimeProviderJDK {
	
	public static final String VERSION = ModuleVersion.register("$Id: ITimeProviderJDK.java 69724 2013-09-24 19:19:02Z PaulKinsky $");
	
	/**
	 * Supports features of a high precision timer:
		
		Fills the provided array with timer data.
		The first element contains the wall clock timer frequency in ticks per second.
		The second element contains the number of decimal digits of precision of this timer,
		for the behaviour of this method beyond this number of digits can be undefined.
		
		The third element of the array contains the frequency of the process CPU time timer 
		in ticks per second, similiarly to the first element.
		The fourth element contains the number of decimal digits of precision of this timer,
		analogous to the second element.
 		The fifth element of the array contains the frequency of the thread CPU time timer 
		in ticks per second, similiarly to the first element.
		The sixth element contains the number of decimal digits of precision of this timer,
		analogous to the second element.
		
		The seventh element of the array contains the current wall clock time in ticks.
		
		The eigth element of the array contains the process CPU system time in ticks.
		The ninth element of the array contains the process CPU user time in ticks.
		Total CPU time of the process is the sum of these two values.
		
		The tenth element of the array contains the thread CPU system time in ticks.
		The eleventh element of the array contains the thread CPU user time in ticks.
		Total CPU time of the thread is the sum of these values.
		
		If one is more interested in intervals between timings, as opposed to the values 
		themselves, set the boolean value aGetElapsed to true. This will enable the
		timer-provider to return the most accurate possible value for the timers.
		Values sensitive to this boolean are:
		IDX_WALL_TICKS
	
		new long[NUM_TIMERS] can be used to ensure the array is large enough.
		
		@param aTimers A valid array of 64 bit longs.
		@param aGetElapsed Boolean indicating whether IDX_WALL_TICKS
			should be filled in. 
			No other effect is triggered by this parameter.
		
		@see #NUM_TIMERS
	*/ 
	public abstract void getTimersByArray(long[] aTimers, boolean aGetElapsed);
	
	/**
	 * First return value of getTimersByArray() is frequency of wallclock timer. 
	 */
	 public static final int IDX_WALL_TPS      	=  0;
	 /**
	  * Each DIGITS slot gives the decimal digits of precision for the TPS slot just before it.
	  */
	 public static final int IDX_WALL_DIGITS 	=  1;
	 public static final int IDX_PRC_CPU_TPS  	=  2;
	 public static final int IDX_PRC_CPU_DIGITS =  3;
	 public static final int IDX_THR_CPU_TPS  	=  4;
	 public static final int IDX_THR_CPU_DIGITS =  5;
	 /**
	  * Only filled when aGetElapsed is true; otherwise its content depends on the implementation.
	  */
	 public static final int IDX_WALL_TICKS   	=  6;
	 /**
	  * Process and thread CPU time are each split into system and user ticks; the total is their
	  * sum.
	  */
	 public static final int IDX_PRC_CPU_SYS    =  7;
	 public static final int IDX_PRC_CPU_USER   =  8;
	 public static final int IDX_THR_CPU_SYS 	=  9;
	 public static final int IDX_THR_CPU_USER   = 10;
	 /**
	  * Size of the array callers must pass; every index above is below this value.
	  */
	 public static final int NUM_TIMERS 		= 11;
	
}
