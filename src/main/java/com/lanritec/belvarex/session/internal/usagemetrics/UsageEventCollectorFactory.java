/*
 * Builds a new usage event collector by reflection from a class name. The loaded Class is cached
 * per name in a concurrent map, so later calls skip Class.forName. Any failure to load, cast or
 * construct is logged and answered with a UsageEventCollectorToLogger, so callers always receive a
 * collector.
 */
package com.lanritec.belvarex.session.internal.usagemetrics;

import com.lanritec.belvarex.priv.LogHelper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Gives the usage event collector of the class that the usage metrics setting names. A collector
 * keeps per-event state, so each call gets a new instance; the classes are looked up once.
 */
public final class UsageEventCollectorFactory {

	private static final LogHelper oLog = new LogHelper(UsageEventCollectorFactory.class);

	private static final Map<String, Class<? extends UsageEventCollector>> gClasses = new ConcurrentHashMap<>();

	private UsageEventCollectorFactory() {
	}

	/**
	 * @param aClassName the collector class; one that cannot be loaded or made gives the
	 *        logger-based collector
	 */
	public static UsageEventCollector getInstance(String aClassName) {
		try {
			// ConcurrentHashMap rejects a null key, so a null name throws NullPointerException
			// here instead of falling back to the logger collector.
			Class<? extends UsageEventCollector> collectorClass = gClasses.get(aClassName);
			if (collectorClass == null) {
				// asSubclass throws ClassCastException for a class that is not a
				// UsageEventCollector; the catch handles it and nothing is cached.
				collectorClass = Class.forName(aClassName).asSubclass(UsageEventCollector.class);
				gClasses.put(aClassName, collectorClass);
			}
			// The class needs an accessible no-argument constructor; a missing one, or one that
			// throws, is a ReflectiveOperationException.
			return collectorClass.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException | ClassCastException e) {
			oLog.error("Unable to create usage event collector " + aClassName + "; events go to the log", e);
			return new UsageEventCollectorToLogger();
		}
	}
}
