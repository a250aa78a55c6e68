package com.lanritec.belvarex.exec.external.timers;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.io.PrintStream;
import java.io.Serializable;
import java.text.NumberFormat;
import java.util.Arrays;

/**
 * This class keeps track of CPU (and wall) elapsed time within a thread, and is made robust
 * in the face of environments without such CPU data and facilities.
 */
public class CpuTimer implements Serializable
{

	private static final String VERSION = ModuleVersion.register( "$Id: CpuTimer.java 129009 2015-03-23 15:50:56Z AlexSample $" );

	/** A CPU timer level. */
	public static enum CpuTimerLevel {
		/** set the CpuTimer granularity to full */
		FULL, /** set the CpuTimer granularity to collect totalsonly */
		TOTALSONLY, /** set the CpuTImer granularity to none (Wall Clock timing only) */
		NONE
	};

	private static final long serialVersionUID = 6915858247362383387L;

	/** The shared {@link CpuTimer} instance used by {@link #getElapsedSeconds()}. */
	private static final CpuTimer oInstance;

	/** The provider of time samples, note that this is the FULL time provider including CPU time support. */ 
	private static final ITimeProviderJDK oTimeProvider;

	/** The provider of time samples, note that this is the WallTimeOnly time provider without any CPU time support. */ 
	private static final ITimeProviderJDK oWallTimeOnlyProvider = new WallTimeProvider();
	
	/** Indicates the Level to use for CpuTimer, user can set this in prconfig.xml*/
	public static final CpuTimerLevel oTimerLevel;
	
	static final LogHelper oLog = new LogHelper( CpuTimer.class );
	
	/** The template timer; all other timers are initialized from this template. 
	 *  Initialized with the full time provider including CPU time support */
	private static final long[] oEmptyTimer;

	/** The template timer; all other timers are initialized from this template.
	 *  Initialized with the WallTimeOnly time provider without any CPU time support. */
	private static final long[] oWallTimeOnlyEmptyTimer;
	
	/** The number of process CPU timer ticks that equal a second. */
	private static final double oPrcCPUTPS;

	/** The number of thread CPU timer ticks that equal a second. */
	private static final double oThrCPUTPS;

	/** The number of wall timer ticks that equal a second. */
	private static final double oWallTPS;

	/** A formatter for process CPU timer values. */
	public static final NumberFormat oPrcFormat;

	/** A formatter for thread CPU timer values. */
	public static final NumberFormat oThrFormat;
	
	/** A formatter for wall timer values. */
	public static final NumberFormat oWallFormat;

	/** A formatter for process CPU timer values without group separators. */
	public static final NumberFormat oPrcFormatNG;

	/** A formatter for thread CPU timer values without group separators. */
	public static final NumberFormat oThrFormatNG;
	
	/** A formatter for wall timer values without group separators. */
	public static final NumberFormat oWallFormatNG;
	
	/**
	 * The first six slots hold per-provider constants (ticks per second and fractional digits for
	 * wall, process CPU and thread CPU); they are filled from the provider and kept when the
	 * counters are zeroed.
	 */
	private static final int IDX_WALL_TPS = 0;
	private static final int IDX_WALL_DIGITS = 1;
	private static final int IDX_PRC_CPU_TPS = 2;
	private static final int IDX_PRC_CPU_DIGITS = 3;
	private static final int IDX_THR_CPU_TPS = 4;
	private static final int IDX_THR_CPU_DIGITS = 5;

	/**
	 * Slots 6 to 10 are the counters; delta, accumulate and add combine only these, never the
	 * constants above.
	 */
	private static final int IDX_WALL_TICKS = 6;

	private static final int IDX_PRC_CPU_SYS = 7;
	private static final int IDX_PRC_CPU_USER = 8;

	private static final int IDX_THR_CPU_SYS = 9;
	private static final int IDX_THR_CPU_USER = 10;
	
	/**
	 * Must be one more than the highest index; every arraycopy in this class copies exactly this
	 * many slots.
	 */
	private static final int NUM_TIMERS = 11;

	/**
	 * Shared by every operation without locking, so a single instance must not be used from
	 * several threads unless the caller synchronizes, as getElapsedSeconds does.
	 */
	private long[] mTimers = new long[NUM_TIMERS];
	
	/**
	 * Override any PR setting and force collection of CPU timer values, regardless of {@link CpuTimerLevel}
	 */
	private boolean mOverrideCpuTimerLevel;

	/**
	 * The CpuTimerLevel to use for this CpuTimer
	 */
	private CpuTimerLevel mTimerLevel;

	/** Static initializer: reads the configured timer level, builds the template
	 *  timers from the time providers and sets up the formatters.
	 */
	static {

		// A null setting or a name that valueOf rejects falls through to TOTALSONLY, so startup
		// never fails on a bad configuration value.
		String cpuTimerLevelString = PREngineProvider.getExec().getSettings().getSetting( "initialization/CpuTimerLevel" );
		CpuTimerLevel cpuTimerLevel = null;
		if(cpuTimerLevelString != null){
			try {
				// valueOf is case-sensitive, so the value is upper-cased first; "full" and "Full"
				// both select FULL.
				cpuTimerLevel = CpuTimerLevel.valueOf( StringUtils.toUpperCase( null, cpuTimerLevelString ) );
			} catch (IllegalArgumentException ex) {
				oLog.error( "Unrecognized value '" + cpuTimerLevelString + "' set for 'initialization/CpuTimerLevel'. " +
						"Specify one of " + Arrays.toString( CpuTimerLevel.values() ) + ". Using platform default." );
			}
		}
		if(cpuTimerLevel == null){
			cpuTimerLevel = CpuTimerLevel.TOTALSONLY; 
		}
		oTimerLevel = cpuTimerLevel;
		// Any level other than FULL is always reported, even with info logging off, because it
		// means CPU figures will be missing or partial.
		if(oLog.isInfoEnabled() || oTimerLevel != CpuTimerLevel.FULL){
			oLog.infoForced( "CPU timers set to " + oTimerLevel + ". Use prconfig setting 'initialization/CpuTimerLevel' with one of " + 
					Arrays.toString( CpuTimerLevel.values() ) + " to modify." );
		}
				
		oEmptyTimer = new long[NUM_TIMERS];

		EnvironmentDiagnostics.canDumpThreads();
		oTimeProvider = new JavaTimeProvider();
		// Reading the provider once fills the constant slots; the counter slots are then zeroed so
		// the template is an empty timer that still carries the ticks per second and digits.
		oTimeProvider.getTimersByArray( oEmptyTimer, true );
		oEmptyTimer[IDX_WALL_TICKS] = 0L;
		oEmptyTimer[IDX_PRC_CPU_SYS] = 0;
		oEmptyTimer[IDX_PRC_CPU_USER] = 0;
		oEmptyTimer[IDX_THR_CPU_SYS] = 0;
		oEmptyTimer[IDX_THR_CPU_USER] = 0;
		
		oWallTimeOnlyEmptyTimer = new long[NUM_TIMERS];
		// Built separately because a wall-only provider may report different constants, for
		// example zero CPU ticks per second.
		oWallTimeOnlyProvider.getTimersByArray( oWallTimeOnlyEmptyTimer, true );
		oWallTimeOnlyEmptyTimer[IDX_WALL_TICKS] = 0L;
		oWallTimeOnlyEmptyTimer[IDX_PRC_CPU_SYS] = 0;
		oWallTimeOnlyEmptyTimer[IDX_PRC_CPU_USER] = 0;
		oWallTimeOnlyEmptyTimer[IDX_THR_CPU_SYS] = 0;
		oWallTimeOnlyEmptyTimer[IDX_THR_CPU_USER] = 0;	
		
		// A zero ticks-per-second means no such timer; dividing by 1.0 instead keeps the seconds
		// getters finite. Example: with 0 reported, 500 ticks reads as 500.0 seconds rather than
		// infinity or NaN.
		oPrcCPUTPS = ( ( oEmptyTimer[IDX_PRC_CPU_TPS] != 0L ) ? oEmptyTimer[IDX_PRC_CPU_TPS] : 1.0 );
		oThrCPUTPS = ( ( oEmptyTimer[IDX_THR_CPU_TPS] != 0L ) ? oEmptyTimer[IDX_THR_CPU_TPS] : 1.0 );
		oWallTPS = ( ( oEmptyTimer[IDX_WALL_TPS] != 0L ) ? oEmptyTimer[IDX_WALL_TPS] : 1.0 );
		
		oPrcFormat = NumberFormat.getNumberInstance();
		oPrcFormat.setMinimumIntegerDigits( 1 );
		// Fraction digits match the timer's resolution; a provider reporting 3 digits formats 1.5
		// seconds as "1.500".
		oPrcFormat.setMinimumFractionDigits( (int)oEmptyTimer[IDX_PRC_CPU_DIGITS] );
		oPrcFormat.setMaximumFractionDigits( (int)oEmptyTimer[IDX_PRC_CPU_DIGITS] );

		// The no-grouping variant is cloned after the digits are set so both share the same
		// precision.
		oPrcFormatNG = (NumberFormat)oPrcFormat.clone();
		oPrcFormatNG.setGroupingUsed( false );

		oThrFormat = NumberFormat.getNumberInstance();
		oThrFormat.setMinimumIntegerDigits( 1 );
		oThrFormat.setMinimumFractionDigits( (int)oEmptyTimer[IDX_THR_CPU_DIGITS] );
		oThrFormat.setMaximumFractionDigits( (int)oEmptyTimer[IDX_THR_CPU_DIGITS] );

		oThrFormatNG = (NumberFormat)oThrFormat.clone();
		oThrFormatNG.setGroupingUsed( false );
		
		oWallFormat = NumberFormat.getNumberInstance();
		oWallFormat.setMinimumIntegerDigits( 1 );
		oWallFormat.setMinimumFractionDigits( (int)oEmptyTimer[IDX_WALL_DIGITS] );
		oWallFormat.setMaximumFractionDigits( (int)oEmptyTimer[IDX_WALL_DIGITS] );

		oWallFormatNG = (NumberFormat)oWallFormat.clone();
		oWallFormatNG.setGroupingUsed( false );
		
		// Must come last: the constructor calls update(), which reads the providers and the
		// template set above.
		oInstance = new CpuTimer();

	}

	/** Default CpuTimer constructor. */
	protected CpuTimer() {
		// The template is copied before update() so the constant slots are present even if the
		// provider does not write them. mTimerLevel is still null here, so update() uses the
		// wall-only provider until clear() or setTimerLevel sets a level.
		System.arraycopy( oEmptyTimer, 0, mTimers, 0, NUM_TIMERS );
		update();
	}

	/** Allows creation of timers that are uninitialized.
	 *
	 *  @param aUpdate    If true, the service will update the timer internally via an
	 *                    update() request.
	 */
	protected CpuTimer( boolean aUpdate ) {
		// With aUpdate true, mTimers stays all zero until update() fills it; with false the result
		// is an empty template timer, the starting point for delta and accumulate.
		if ( !aUpdate ) {
			System.arraycopy( oEmptyTimer, 0, mTimers, 0, NUM_TIMERS );
		}
		if ( aUpdate ) {
			update();
		}
	}

	/** Returns an exact copy of this {@link CpuTimer}.
	 *
	 *  @return A new {@link CpuTimer} instance with the same values as this instance.
	 */
	public CpuTimer copy() {
		// Constructed without update so no clock is read; the copied array then overwrites every
		// slot, constants included.
		CpuTimer ctResult = new CpuTimer( false );
		System.arraycopy( mTimers, 0, ctResult.mTimers, 0, NUM_TIMERS );
		return( ctResult );
	}

	/** Returns whether there is a thread CPU timer available.
	 *
	 *  @return Whether there is a thread CPU timer available.
	 *
	 *  @category Client
	 */
	public static boolean haveCpuTimers() {
		// Judged from the full provider's template, whatever level this JVM is configured for.
		return( oEmptyTimer[IDX_THR_CPU_TPS] != 0L );
	}

	/** Returns the number of seconds that have elapsed during the lifetime
	 *  of this current thread.
	 *
	 *  @return The elapsed time, in seconds, within the invoking thread.
	 *
	 *  @category Client
	 */
	public static double getElapsedSeconds() {
		// The single shared instance is mutated by update(), so reading it must be serialized
		// across threads.
		synchronized( oInstance ) {
			oInstance.update();
			return oInstance.getWallSeconds();
		}
	}

	/** Accumulates the results of the delta calculation including the delta with
	 *  the current values in this timer.
	 *
	 *  @param aMinuend The minuend.
	 *  @param aSubtrahend The subtrahend.
	 */
	public void accumulate( CpuTimer aMinuend, CpuTimer aSubtrahend ) {
		// Only the wall ticks-per-second is compared; timers from different providers with equal
		// wall rates are combined without complaint. Each difference is taken before adding, so
		// for wall ticks this += 900 - 400 grows by 500.
		if ( mTimers[IDX_WALL_TPS] != aMinuend.mTimers[IDX_WALL_TPS] ) {
			throw new RuntimeException( "Can't perform operations on incompatible CpuTimer instances." );
		}
		mTimers[IDX_WALL_TICKS] += aMinuend.mTimers[IDX_WALL_TICKS] - aSubtrahend.mTimers[IDX_WALL_TICKS];

		mTimers[IDX_PRC_CPU_SYS] += aMinuend.mTimers[IDX_PRC_CPU_SYS] - aSubtrahend.mTimers[IDX_PRC_CPU_SYS];
		mTimers[IDX_PRC_CPU_USER] += aMinuend.mTimers[IDX_PRC_CPU_USER] - aSubtrahend.mTimers[IDX_PRC_CPU_USER];

		mTimers[IDX_THR_CPU_SYS] += aMinuend.mTimers[IDX_THR_CPU_SYS] - aSubtrahend.mTimers[IDX_THR_CPU_SYS];
		mTimers[IDX_THR_CPU_USER] += aMinuend.mTimers[IDX_THR_CPU_USER] - aSubtrahend.mTimers[IDX_THR_CPU_USER];
	}

	/** Adds the results of the aAddend into this timer.
	 *  WARNING: aAddend must have the same wall ticks per second as the instance it is added to.
	 * 
	 *  @param aAddend The addend.
	 */
	public void add( CpuTimer aAddend ) {
		// Same compatibility check as accumulate; counters are summed raw, so both timers must
		// share tick rates for the sums to mean anything.
		if ( mTimers[IDX_WALL_TPS] != aAddend.mTimers[IDX_WALL_TPS] ) {
			throw new RuntimeException( "Can't perform operations on incompatible CpuTimer instances." );
		}
		mTimers[IDX_WALL_TICKS] += aAddend.mTimers[IDX_WALL_TICKS];

		mTimers[IDX_PRC_CPU_SYS] += aAddend.mTimers[IDX_PRC_CPU_SYS];
		mTimers[IDX_PRC_CPU_USER] += aAddend.mTimers[IDX_PRC_CPU_USER];

		mTimers[IDX_THR_CPU_SYS] += aAddend.mTimers[IDX_THR_CPU_SYS];
		mTimers[IDX_THR_CPU_USER] += aAddend.mTimers[IDX_THR_CPU_USER];
	}

	/**
	 * Clear the times and reset the timer level and override to their defaults
	 */
	public void clear() {
		// The level is restored before resetTimes so the template chosen matches the default
		// level, and the override is cleared after, so a pooled timer comes back with CPU
		// collection off at TOTALSONLY.
		mTimerLevel = oTimerLevel;
		resetTimes();
		mOverrideCpuTimerLevel = false;
	}
	
	/**
	 * a private method to reset the timers based on the current timer levels
	 */
	private void resetTimes(){
		// CPU counters are collected at FULL, or at TOTALSONLY only when overridden; NONE always
		// gets the wall-only template. update() applies the same rule and the two must stay in
		// step.
		if( mTimerLevel == CpuTimerLevel.FULL || (mTimerLevel == CpuTimerLevel.TOTALSONLY && mOverrideCpuTimerLevel )){
			System.arraycopy( oEmptyTimer, 0, mTimers, 0, NUM_TIMERS );
		} else {
			System.arraycopy( oWallTimeOnlyEmptyTimer, 0, mTimers, 0, NUM_TIMERS );
		}
	}

	/**
	 * Set whether CPU time is collected at the TOTALSONLY level, and reset the times.
	 * @param aNewValue boolean indicating if we can collect CPU time in TOTALSONLY level
	 */
	public void setOverrideCpuTimerLevel( boolean aNewValue ) {
		// Resetting discards any readings, since the template and its constants may switch between
		// providers.
		mOverrideCpuTimerLevel = aNewValue;
		resetTimes();
	}

	/**
	 * Sets the level for this timer only and discards any readings so the constant slots match the
	 * new provider.
	 */
	public void setTimerLevel( CpuTimerLevel aLevel ) {
		mTimerLevel = aLevel;
		resetTimes();
	}
	
	
	/** Calculates the delta between the start time and the stop time.
	 *
	 *  @param aMinuend The minuend.
	 *  @param aSubtrahend The subtrahend.
	 */
	public void delta( CpuTimer aMinuend, CpuTimer aSubtrahend ) {
		// Overwrites the counters instead of adding to them; for start 400 and stop 900 wall ticks
		// the result holds 500. The constant slots of this timer are left as they were.
		if ( mTimers[IDX_WALL_TPS] != aMinuend.mTimers[IDX_WALL_TPS] ) {
			throw new RuntimeException( "Can't perform operations on incompatible CpuTimer instances." );
		}
		mTimers[IDX_WALL_TICKS] = aMinuend.mTimers[IDX_WALL_TICKS] - aSubtrahend.mTimers[IDX_WALL_TICKS];

		mTimers[IDX_PRC_CPU_SYS] = aMinuend.mTimers[IDX_PRC_CPU_SYS] - aSubtrahend.mTimers[IDX_PRC_CPU_SYS];
		mTimers[IDX_PRC_CPU_USER] = aMinuend.mTimers[IDX_PRC_CPU_USER] - aSubtrahend.mTimers[IDX_PRC_CPU_USER];

		mTimers[IDX_THR_CPU_SYS] = aMinuend.mTimers[IDX_THR_CPU_SYS] - aSubtrahend.mTimers[IDX_THR_CPU_SYS];
		mTimers[IDX_THR_CPU_USER] = aMinuend.mTimers[IDX_THR_CPU_USER] - aSubtrahend.mTimers[IDX_THR_CPU_USER];
	}

	/** Returns a process CPU timer value, formatted as a string.
	 *
	 *  @param aGrouping If true, group separators are used.
	 *  @return The formatted process CPU timer value.
	 */
	public String formatProcessCPU( boolean aGrouping ) {
		if ( aGrouping ) {
			// NumberFormat is not thread-safe and these formatters are shared statics, so every
			// use locks the formatter itself.
			synchronized( oPrcFormat ) {
				return( oPrcFormat.format( getProcessCPUSeconds() ) );
			}
		} else {
			synchronized( oPrcFormatNG ) {
				return( oPrcFormatNG.format( getProcessCPUSeconds() ) );
			}
		}
	}

	/** Returns a process CPU system timer value, formatted as a string.
	 *
	 *  @param aGrouping If true, group separators are used.
	 *  @return The formatted process CPU timer value.
	 */
	public String formatProcessCPUSystem( boolean aGrouping ) {
		if ( aGrouping ) {
			synchronized( oPrcFormat ) {
				return( oPrcFormat.format( getProcessCPUSystemSeconds() ) );
			}
		} else {
			synchronized( oPrcFormatNG ) {
				return( oPrcFormatNG.format( getProcessCPUSystemSeconds() ) );
			}
		}
	}

	/** Returns a process CPU user timer value, formatted as a string.
	 *
	 *  @param aGrouping If true, group separators are used.
	 *  @return The formatted process CPU timer value.
	 */
	public String formatProcessCPUUser( boolean aGrouping ) {
		if ( aGrouping ) {
			synchronized( oPrcFormat ) {
				return( oPrcFormat.format( getProcessCPUUserSeconds() ) );
			}
		} else {
			synchronized( oPrcFormatNG ) {
				return( oPrcFormatNG.format( getProcessCPUUserSeconds() ) );
			}
		}
	}

	/** Returns a thread CPU timer value, formatted as a string.
	 *
	 *  @param aGrouping If true, group separators are used.
	 *  @return The formatted thread CPU timer value.
	 */
	public String formatThreadCPU( boolean aGrouping ) {
		if ( aGrouping ) {
			synchronized( oThrFormat ) {
				return( oThrFormat.format( getThreadCPUSeconds() ) );
			}
		} else {
			synchronized( oThrFormatNG ) {
				return( oThrFormatNG.format( getThreadCPUSeconds() ) );
			}
		}
	}

	/** Returns a thread CPU system timer value, formatted as a string.
	 *
	 *  @param aGrouping If true, group separators are used.
	 *  @return The formatted thread CPU system timer value.
	 */
	public String formatThreadCPUSystem( boolean aGrouping ) {
		if ( aGrouping ) {
			synchronized( oThrFormat ) {
				return( oThrFormat.format( getThreadCPUSystemSeconds() ) );
			}
		} else {
			synchronized( oThrFormatNG ) {
				return( oThrFormatNG.format( getThreadCPUSystemSeconds() ) );
			}
		}
	}
	
	/** Returns a thread CPU user timer value, formatted as a string.
	 *
	 *  @param aGrouping If true, group separators are used.
	 *  @return The formatted thread CPU user timer value.
	 */
	public String formatThreadCPUUser( boolean aGrouping ) {
		if ( aGrouping ) {
			synchronized( oThrFormat ) {
				return( oThrFormat.format( getThreadCPUUserSeconds() ) );
			}
		} else {
			synchronized( oThrFormatNG ) {
				return( oThrFormatNG.format( getThreadCPUUserSeconds() ) );
			}
		}
	}
	
	/** Returns a wall timer value, formatted as a string.
	 *
	 *  @param aGrouping If true, group separators are used.
	 *  @return The formatted wall timer value.
	 */
	public String formatWall( boolean aGrouping ) {
		if ( aGrouping ) {
			synchronized( oWallFormat ) {
				return( oWallFormat.format( getWallSeconds() ) );
			}
		} else {
			synchronized( oWallFormatNG ) {
				return( oWallFormatNG.format( getWallSeconds() ) );
			}
		}
	}
	
	/** Returns the accuracy (i.e. number of digits after the decimal point) of
	 *  process CPU timing information.
	 *
	 *  @return The accuracy of the process CPU timer.
	 */
	public long getProcessCPUAccuracy() {
		return( mTimers[IDX_PRC_CPU_DIGITS] );
	}

	/** Returns the accumulated process CPU time since the start of the enclosing
	 *  process. The returned value includes both system- and user-mode CPU time.
	 *
	 *  @return The seconds of process CPU time accumulated since the application
	 *          was started.
	 */
	public double getProcessCPUSeconds() {
		// System and user ticks are summed before dividing; at 1,000,000,000 ticks per second, 3e8
		// + 2e8 gives 0.5 seconds.
		return( ( mTimers[IDX_PRC_CPU_SYS] + mTimers[IDX_PRC_CPU_USER] ) / oPrcCPUTPS );
	}

	/** Returns the accumulated process-specific system-mode CPU time.
	 *
	 *  @return The seconds of system-level process-specific CPU time accumulated since
	 *          the application was started.
	 */
	public double getProcessCPUSystemSeconds() {
		return( ( mTimers[IDX_PRC_CPU_SYS] ) / oPrcCPUTPS );
	}

	/** Returns the accumulated process-specific system-mode CPU time.
	 *
	 *  @return The number of ticks of system-level process-specific CPU time accumulated since
	 *          the application was started.
	 */
	public long getProcessCPUSystemTicks() {
		return( mTimers[IDX_PRC_CPU_SYS] );
	}

	/** Returns the accumulated process CPU time since the start of the enclosing
	 *  process. The returned value includes both system- and user-mode CPU time.
	 *
	 *  @return The number of ticks of process CPU time accumulated since the application
	 *          was started.
	 */
	public long getProcessCPUTicks() {
		return( mTimers[IDX_PRC_CPU_SYS] + mTimers[IDX_PRC_CPU_USER] );
	}

	/** Returns the number of ticks of process-specific CPU time per second.
	 *
	 *  @return The number of ticks of process-specific CPU time per second.
	 *
	 *  @see #getProcessCPUAccuracy()
	 */
	public long getProcessCPUTicksPerSecond() {
		return( mTimers[IDX_PRC_CPU_TPS] );
	}

	/** Returns the accumulated process-specific user-mode CPU time.
	 *
	 *  @return The seconds of user-level process-specific CPU time accumulated since
	 *          the application was started.
	 */
	public double getProcessCPUUserSeconds() {
		return( ( mTimers[IDX_PRC_CPU_USER] ) / oPrcCPUTPS );
	}

	/** Returns the accumulated process-specific user-mode CPU time.
	 *
	 *  @return The number of ticks of user-level process-specific CPU time accumulated since
	 *          the application was started.
	 */
	public long getProcessCPUUserTicks() {
		return( mTimers[IDX_PRC_CPU_USER] );
	}

	/** Returns the accuracy (i.e. number of digits after the decimal point) of
	 *  thread CPU timing information.
	 *
	 *  @return The accuracy of the thread CPU timer.
	 */
	public long getThreadCPUAccuracy() {
		return( mTimers[IDX_THR_CPU_DIGITS] );
	}

	/** Returns the accumulated thread CPU time since the start of the enclosing
	 *  thread. The returned value includes both system- and user-mode CPU time.
	 *
	 *  @return The seconds of thread CPU time accumulated since the thread was started.
	 */
	public double getThreadCPUSeconds() {
		return( ( mTimers[IDX_THR_CPU_SYS] + mTimers[IDX_THR_CPU_USER] ) / oThrCPUTPS );
	}

	/** Returns the accumulated thread-specific system-mode CPU time since the start
	 *  of this enclosing thread.
	 *
	 *  @return The seconds of system-level thread-specific CPU time accumulated since
	 *          the thread was started.
	 */
	public double getThreadCPUSystemSeconds() {
		return( ( mTimers[IDX_THR_CPU_SYS] ) / oThrCPUTPS );
	}

	/** Returns the accumulated thread-specific system-mode CPU time since the start
	 *  of this enclosing thread.
	 *
	 *  @return The number of ticks of system-level thread-specific CPU time accumulated since
	 *          the thread was started.
	 */
	public long getThreadCPUSystemTicks() {
		return( mTimers[IDX_THR_CPU_SYS] );
	}

	/** Returns the accumulated thread CPU time since the start of the enclosing
	 *  thread. The returned value includes both system- and user-mode CPU time.
	 *
	 *  @return The number of ticks of thread CPU time accumulated since the thread was started.
	 */
	public long getThreadCPUTicks() {
		return( mTimers[IDX_THR_CPU_SYS] + mTimers[IDX_THR_CPU_USER] );
	}

	/** Returns the number of ticks of thread-specific CPU time per second.
	 *
	 *  @return The number of ticks of thread-specific CPU time per second.
	 *
	 *  @see #getThreadCPUAccuracy()
	 */
	public long getThreadCPUTicksPerSecond() {
		return( mTimers[IDX_THR_CPU_TPS] );
	}

	/** Returns the accumulated thread-specific user-mode CPU time since the start
	 *  of this enclosing thread.
	 *
	 *  @return The seconds of user-level thread-specific CPU time accumulated since
	 *          the thread was started.
	 */
	public double getThreadCPUUserSeconds() {
		return( ( mTimers[IDX_THR_CPU_USER] ) / oThrCPUTPS );
	}

	/** Returns the accumulated thread-specific user-mode CPU time since the start
	 *  of this enclosing thread.
	 *
	 *  @return The number of ticks of user-level thread-specific CPU time accumulated since
	 *          the thread was started.
	 */
	public long getThreadCPUUserTicks() {
		return( mTimers[IDX_THR_CPU_USER] );
	}

	/** Returns the accuracy (i.e. number of digits after the decimal point) of
	 *  wall timing information.
	 *
	 *  @return    The accuracy of the wall timer.
	 */
	public long getWallAccuracy() {
		return( mTimers[IDX_WALL_DIGITS] );
	}

	/** Returns the wall time held by this timer, in seconds.
	 *
	 *  @return The wall time in seconds.
	 */
	public double getWallSeconds() {
		
		// A zero thread user count is taken to mean CPU counters were not collected, so this
		// timer's own wall rate is used; otherwise the rate from the full template. A timer whose
		// slot 0 is zero, such as one built with CpuTimer(true) before update(), divides by zero
		// here and gives NaN or infinity.
		if(mTimers[IDX_THR_CPU_USER] == 0){
			return mTimers[IDX_WALL_TICKS] / (double)mTimers[IDX_WALL_TPS];
		} else {
			return mTimers[IDX_WALL_TICKS] / oWallTPS;
		}
	}

	/** Returns the wall time held by this timer, in ticks.
	 *
	 *  @return The number of wall timer ticks.
	 */
	public long getWallTicks() {
		return( mTimers[IDX_WALL_TICKS] );
	}

	/** Returns the number of wall timer ticks per second.
	 *
	 *  @return The number of wall timer ticks per second.
	 *
	 *  @see #getWallAccuracy()
	 */
	public long getWallTicksPerSecond(){
		return( mTimers[IDX_WALL_TPS] );
	}

	/** Updates the contents of this timer instance to be the current time. */
	public void update() {
		// Chooses a provider by the same rule as resetTimes, so the constant slots written here
		// match those set at reset.
		if( mTimerLevel == CpuTimerLevel.FULL || (mTimerLevel == CpuTimerLevel.TOTALSONLY && mOverrideCpuTimerLevel )){
			oTimeProvider.getTimersByArray( mTimers, true );
		} else {
			oWallTimeOnlyProvider.getTimersByArray( mTimers, true );
		}
		// A non-positive wall reading is logged with a stack trace and kept; callers still receive
		// it.
		if (mTimers[IDX_WALL_TICKS] <= 0) {
			oLog.error("CpuTimer recorded zero or negative Wall Time" 
					+ "\tmTimers:" + Arrays.toString(mTimers) 
					+ "\tmTimerLevel:" + mTimerLevel
					+ "\tmOverrideCpuTimerLevel:" + mOverrideCpuTimerLevel
					+ "\toTimeProvider:" + oTimeProvider.getClass()
					+ "\toWallTimeOnlyProvider:" + oWallTimeOnlyProvider.getClass(), new Throwable());
		}		
	}

	/** Simple timing benchmark that prints timer information to standard output.
	 *
	 *  @param aArgs Command line arguments: ignored.
	 */
	public static void main(String[] aArgs) {
		CpuTimer          deltaTimer;
		CpuTimer          startTimer;
		CpuTimer          oneTimer;
		int               numIter;
		long              timeBegin;
		long              timeEnd;
		java.util.Date    dateBegin;
		java.util.Date    dateEnd;

		// The delta timer starts as an empty template and accumulate adds each measured span into
		// it.
		deltaTimer = new CpuTimer( false );
		startTimer = new CpuTimer();
		oneTimer   = new CpuTimer();

		numIter = 10000;

		//examine cost of new CpuTimer()
		startTimer.update();

		timeBegin = System.currentTimeMillis();
		dateBegin = new java.util.Date();

		for ( int idx = 0; idx < numIter; idx++ ) {
			oneTimer = new CpuTimer();
		}

		dateEnd   = new java.util.Date();
		timeEnd   = System.currentTimeMillis();

		System.out.println( "timing: new CpuTimer()" );
		System.out.println( numIter + "iterations took: " + (timeEnd - timeBegin) + " milliseconds (System)" );
		System.out.println( numIter + "iterations took: " + (dateEnd.getTime() - dateBegin.getTime() ) + " milliseconds (Date)" );
		deltaTimer.accumulate( oneTimer, startTimer );
		deltaTimer.writeAllInfo( System.out );
		deltaTimer.clear();

		//examine cost of CpuTimer.update()
		startTimer.update();

		timeBegin = System.currentTimeMillis();
		dateBegin = new java.util.Date();

		for ( int idx = 0; idx < numIter; idx++ ) {
			oneTimer.update();
		}

		dateEnd   = new java.util.Date();
		timeEnd   = System.currentTimeMillis();

		System.out.println( "timing: CpuTimer.update()" );
		System.out.println( numIter + " iterations took: " + (timeEnd - timeBegin) + " milliseconds (System)" );
		System.out.println( numIter + " iterations took: " + (dateEnd.getTime() - dateBegin.getTime() ) + " milliseconds (Date)" );
		deltaTimer.accumulate( oneTimer, startTimer );
		deltaTimer.writeAllInfo( System.out );
		deltaTimer.clear();

		startTimer.update();

		timeBegin = System.currentTimeMillis();
		dateBegin = new java.util.Date();

		// Empty loop: the two readings measure only the cost of the surrounding calls.
		for ( int idx = 0; idx < numIter; idx++ ) {
		}

		oneTimer.update();
		dateEnd   = new java.util.Date();
		timeEnd   = System.currentTimeMillis();

		System.out.println( "timing: System.currentTimeMillis" );
		System.out.println( numIter + " iterations took: " + (timeEnd - timeBegin) + " milliseconds (System)" );
		System.out.println( numIter + " iterations took: " + (dateEnd.getTime() - dateBegin.getTime() ) + " milliseconds (Date)" );
		deltaTimer.accumulate( oneTimer, startTimer );
		deltaTimer.writeAllInfo( System.out );
		deltaTimer.clear();

		startTimer.update();

		timeBegin = System.currentTimeMillis();
		dateBegin = new java.util.Date();

		for ( int idx = 0; idx < numIter; idx++ ) {
		}

		oneTimer.update();
		dateEnd   = new java.util.Date();
		timeEnd   = System.currentTimeMillis();

		System.out.println( "timing: new Date()" );
		System.out.println( numIter + " iterations took: " + (timeEnd - timeBegin) + " milliseconds (System)" );
		System.out.println( numIter + " iterations took: " + (dateEnd.getTime() - dateBegin.getTime() ) + " milliseconds (Date)" );
		deltaTimer.accumulate( oneTimer, startTimer );
		deltaTimer.writeAllInfo( System.out );
		deltaTimer.clear();
	}

	/** Writes all the information for this timer to the specified output stream.
	 *
	 *  @param aOut The output stream to which all information will be written.
	 */
	private void writeAllInfo(PrintStream aOut) {
		aOut.println( "Process CPU:" );
		aOut.println( "        Accuracy: " + getProcessCPUAccuracy() );
		aOut.println( "             TPS: " + getProcessCPUTicksPerSecond() );
		aOut.println( "           Ticks: " + getProcessCPUTicks() );
		aOut.println( "       Sys Ticks: " + getProcessCPUSystemTicks() );
		aOut.println( "      User Ticks: " + getProcessCPUUserTicks() );
		aOut.println( "         Seconds: " + getProcessCPUSeconds() );
		aOut.println( "     Sys Seconds: " + getProcessCPUSystemSeconds() );
		aOut.println( "    User Seconds: " + getProcessCPUUserSeconds() );
		aOut.println( "        fmt Secs: " + formatProcessCPU( true ) );
		aOut.println( "    fmt Sys Secs: " + formatProcessCPUSystem( true ) );
		aOut.println( "   fmt User Secs: " + formatProcessCPUUser( true ) );

		aOut.println( "Thread CPU:" );
		aOut.println( "        Accuracy: " + getThreadCPUAccuracy() );
		aOut.println( "             TPS: " + getThreadCPUTicksPerSecond() );
		aOut.println( "           Ticks: " + getThreadCPUTicks() );
		aOut.println( "       Sys Ticks: " + getThreadCPUSystemTicks() );
		aOut.println( "      User Ticks: " + getThreadCPUUserTicks() );
		aOut.println( "         Seconds: " + getThreadCPUSeconds() );
		aOut.println( "     Sys Seconds: " + getThreadCPUSystemSeconds() );
		aOut.println( "    User Seconds: " + getThreadCPUUserSeconds() );
		aOut.println( "        fmt Secs: " + formatThreadCPU( true ) );
		aOut.println( "    fmt Sys Secs: " + formatThreadCPUSystem( true ) );
		aOut.println( "   fmt User Secs: " + formatThreadCPUUser( true ) );

		aOut.println( "Wall:" );
		aOut.println( "        Accuracy: " + getWallAccuracy() );
		aOut.println( "             TPS: " + getWallTicksPerSecond() );
		aOut.println( "           Ticks: " + getWallTicks() );
		aOut.println( "         Seconds: " + getWallSeconds() );
		aOut.println( "         fmt Sec: " + formatWall( true ) );
		aOut.println( "  Override Level: " + mOverrideCpuTimerLevel );
	}

}
