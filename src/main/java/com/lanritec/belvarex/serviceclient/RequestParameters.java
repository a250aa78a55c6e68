/*
 * Wraps one system's Properties with its name and answers lookups, either for a single key or for
 * every key under a dotted prefix, without ever changing the properties it holds.
 */
package com.lanritec.belvarex.serviceclient;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The parameters of the requests to one system: the properties read from the system's
 * prpcServiceUtils.properties file, with the system's name.
 */
public final class RequestParameters {

	private final Properties properties;

	private final String systemName;

	public RequestParameters(final Properties properties, final String systemName) {
		Validate.notNull(properties, "Properties cannot be null");
		// An empty name fails, but a name made only of spaces passes.
		Validate.notZeroLength(systemName, "System Name cannot be null or of zero length");
		this.properties = properties;
		this.systemName = systemName;
	}

	public String getSystemName() {
		return systemName;
	}

	/**
	 * @return the value of the key, or null if the system's properties do not hold it
	 */
	public String getValue(final String key) {
		return properties.getProperty(key);
	}

	/**
	 * The properties whose key begins with the index and a dot, keyed by the rest of the key:
	 * "export.archiveName" under the index "export" comes back as "archiveName". The map is a new
	 * one, empty if no key matches.
	 */
	public Map<String, String> getPropertiesWithIndex(final String index) {
		final String prefix = index + ".";
		final Map<String, String> indexed = new HashMap<>();
		// stringPropertyNames also covers keys from the Properties defaults and skips entries
		// whose key or value is not a String.
		for (String key : properties.stringPropertyNames()) {
			if (key.startsWith(prefix)) {
				// A key equal to the prefix itself, such as "export.", maps to "". A key like
				// "exportX.y" does not match, because the prefix requires the dot directly after
				// the index.
				indexed.put(key.substring(prefix.length()), properties.getProperty(key));
			}
		}
		return indexed;
	}

	@Override
	public String toString() {
		return "System Name = " + systemName + " Parameters = " + properties;
	}
}
