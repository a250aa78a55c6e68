/*
 * Base for engine configurations built from a Properties object: the constructor logs every
 * property and then reads the metrics directory, and subclasses use the typed getters to turn raw
 * strings into values with fallbacks.
 */
package com.lanritec.decision.vbd.service.engine;

import com.google.common.base.Strings;

import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractVBDEngineConfig implements VBDEngineConfig {

	private static final Logger LOGGER = LoggerFactory.getLogger(AbstractVBDEngineConfig.class);

	private final String metricsCsvDir;

    protected AbstractVBDEngineConfig(final Properties properties) {

		for (final Map.Entry<Object, Object> property: properties.entrySet()) {
			LOGGER.info("VBD Client Property - {} = {}", property.getKey(), property.getValue());

		}

		// A missing or empty property gives an empty directory, and the engine manager then skips
		// CSV metrics reporting.
		metricsCsvDir = getString(properties.getProperty(METRICS_CSV_DIR), "");
	}

	protected boolean getBoolean(final String stringValue, final boolean defaultValue) {
        if (Strings.isNullOrEmpty(stringValue)) {
            return defaultValue;
        }
		// Any text other than "true", in any letter case, gives false.
		return Boolean.valueOf(stringValue);
	}

	protected int getInteger(final String stringValue, final int defaultValue) {
		int result;
		try {
			// Negative numbers are clamped to 0, so "-5" gives 0; null or non-numeric text falls
			// back to the default.
			result = Math.max(0, Integer.valueOf(stringValue));
		} catch (final NumberFormatException e) {
			result = defaultValue;
		}
		return result;
	}

	protected String getString(final String stringValue, final String defaultValue) {
        if (Strings.isNullOrEmpty(stringValue)) {
            return defaultValue;
        }
		return stringValue;
	}

	@Override
    public String getMetricsDirectory() {
	    return metricsCsvDir;
	}
}
