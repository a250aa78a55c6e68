/*
 * Counts calls to incrementCounter in a process-wide AtomicLong and logs the running total. The
 * counter advances only while debug logging is enabled for this class, and the total is written
 * through the forced info channel.
 */
package com.lanritec.belvarex.data.internal.clipboard.metric;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.concurrent.atomic.AtomicLong;

/**
 * This class is responsible for logging details required for Legacy metric gathering.
 * 
 */
public class LegacyMetrics
{
	private static final String VERSION = ModuleVersion.register(
	"$Id $"
	);

	private static AtomicLong legacyPageCount = new AtomicLong(0);

	public static final LogHelper legacyPageLogger = new LogHelper(LegacyMetrics.class);

	private LegacyMetrics()
	{
	}

	public static void incrementCounter()
	{
		if (legacyPageLogger.isDebugEnabled())
		{
			legacyPageLogger.infoForced("Legacy Pages: " + legacyPageCount.incrementAndGet());
		}
	}
}
