package com.lanritec.belvarex.session.internal.usagemetrics;

/**
 *
 * Interface to collect events
 *
 */
public interface UsageEventCollector {
	/**
	 * Collect the usage event
	 *
	 * @return true if successful
	 */
	boolean collectUsageEvent(UsageEvent event);
}
