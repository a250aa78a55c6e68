/*
 * Pairs a database name with a map of OutputData keyed by string; both are fixed at construction,
 * exposed by getters, and printed one per line by toString.
 */
package com.lanritec.belvarex.priv.extract;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.Serializable;
import java.util.Map;

public class ExtractInfo implements Serializable {
	private static final String VERSION = ModuleVersion.register("$Id: ExtractInfo.java 43805 2013-01-16 15:26:04Z JordanBlake $");

	private static final long serialVersionUID = 1L;

	private final String databaseName;
	private final Map<String, OutputData> outputMap;

	public ExtractInfo(String databaseName, Map<String, OutputData> outputMap) {
		super();

		this.databaseName = databaseName;
		// The map is kept by reference, not copied, so later changes by the caller show through
		// getOutputMap and toString.
		this.outputMap = outputMap;
	}

	public String getDatabaseName() {
		return this.databaseName;
	}

	public Map<String, OutputData> getOutputMap() {
		return this.outputMap;
	}

	@Override
	public String toString() {
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("Database: ").append(this.databaseName).append("\n");
		stringBuilder.append("Output Map: ").append(this.outputMap).append("\n");

		return stringBuilder.toString();
	}

}
