package com.lanritec.belvarex.exec.external.timers;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.AbstractObjectFactory;

/**
 * Pools up to TIMER_MAX CpuTimer instances; every acquired timer is cleared and set to the
 * requested level before it is handed out.
 */
public class CpuTimerFactory extends AbstractObjectFactory
{
	private static final String	VERSION	= ModuleVersion.register( "$Id: CpuTimerFactory.java 69310 2013-09-19 17:51:46Z SamSample $" );

	private static final LogHelper oLog = new LogHelper( CpuTimerFactory.class );

	private static final int TIMER_MAX = 200;
	private final static CpuTimerFactory gFactory = new CpuTimerFactory();

	private CpuTimerFactory() {
		super( "CpuTimer", TIMER_MAX, oLog );
	}

	public static CpuTimer acquire() {
		return (CpuTimerFactory.acquire(true, false));
	}

	public static CpuTimer acquire(boolean aUpdate) {
		return (CpuTimerFactory.acquire(aUpdate, false));
	}

	public static CpuTimer acquire(boolean aUpdate, boolean aOverrideCpuTimerLevel) {
	   return (CpuTimerFactory.acquire(aUpdate, aOverrideCpuTimerLevel, CpuTimer.oTimerLevel));
	}
	/**
	 * Acquire a CpuTimer from the factory.
	 *
	 * @param aUpdate A boolean denoting true(update the timer) or false (do not update the timer).
	 * @param aOverrideCpuTimerLevel A boolean denoting whether to collect CPU time even at the TOTALSONLY level.
	 * @param aRequestedLevel The CpuTimerLevel (NONE, TOTALSONLY, FULL) to use for the acquired timer.
	 * @return CpuTimer
	 */
	public static CpuTimer acquire(boolean aUpdate, boolean aOverrideCpuTimerLevel, CpuTimer.CpuTimerLevel aRequestedLevel) {
		final CpuTimer sb = (CpuTimer) gFactory.acquireObject();

		// clear() runs before the level and override are set, because each of those setters resets
		// the counters again for the new configuration.
		sb.clear();
		// Skipped when the requested level is already the configured default, since clear() has
		// set it.
		if(CpuTimer.oTimerLevel != aRequestedLevel) {
			sb.setTimerLevel(aRequestedLevel);
		}
		if (aOverrideCpuTimerLevel) {
			sb.setOverrideCpuTimerLevel(true);
		}
		// Updating last means the reading comes from the provider chosen by the final level and
		// override.
		if (aUpdate) {
			sb.update();
		}
		return (sb);
	}

	public static void release( final CpuTimer sb ) {
		gFactory.releaseObject( sb );
	}

	@Override
	protected Object newProduct() {
		return( new CpuTimer() );
	}

	@Override
	protected void clearObject( final Object sb ) {
		((CpuTimer) sb).clear();
	}

}
