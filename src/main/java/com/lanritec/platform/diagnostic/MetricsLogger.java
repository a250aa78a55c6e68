package com.lanritec.platform.diagnostic;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.ArrayList;
import java.util.List;

/**
 * EventAggregators register themselves with this singleton logger and receive
 * LogHelper objects for the <code>infoForced()</code> method.
 */
public class MetricsLogger {

	/** Version ID tracked by baseline management and build. */
	private static final String VERSION = ModuleVersion.register("$Id:$");

	/**
	 * A plain ArrayList with no locking, so concurrent register and infoForced calls are not
	 * guarded.
	 */
	private List<MetricsLogWriter> registeredAggregators = new ArrayList<MetricsLogWriter>();
	private static MetricsLogger instance = new MetricsLogger();

	/**
	 * Singleton, protected constructor
	 */
	protected MetricsLogger() {
	}

	/**
	 * Return the singleton instance of this logger
	 * 
	 * @return the singleton instance
	 */
	public static MetricsLogger getInstance() {
		return instance;
	}

	/**
	 * Registers an EventAggregator with the logger. Does nothing if the
	 * aggregator is already registered
	 * 
	 * @param aggregator
	 * @return the given aggregator
	 */
	public MetricsLogWriter register(MetricsLogWriter aggregator) {
		// Duplicates are judged by name, not identity; a second writer with an existing name is
		// dropped, yet it is still returned to the caller.
		if (!isRegistered(aggregator.getName()))
			this.registeredAggregators.add(aggregator);
		return aggregator;
	}

	/**
	 * Write the LogHelper message to the registered EventAggregators
	 * 
	 * @param oLog
	 */
	public void infoForced(LogHelper oLog) {
		// Writers receive the message in registration order; an exception from one stops delivery
		// to the rest.
		for (MetricsLogWriter aggregator : registeredAggregators) {
			aggregator.writeLogMessage(oLog);
		}
	}

	/**
	 * Checks whether an EventAggregator with the given name is registered
	 * 
	 * @param name
	 * @return true if an aggregator with this name is registered
	 */
	public boolean isRegistered(String name) {
		for (MetricsLogWriter aggregator : registeredAggregators) {
			// Throws NullPointerException if a registered writer returns a null name.
			if (aggregator.getName().equals(name))
				return true;
		}
		return false;
	}
}
