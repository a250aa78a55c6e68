/*
 * Gives the two partition modes, All and Grouping, and maps their exact labels back to constants.
 */
package com.lanritec.belvarex.priv.database.sqlgen.constants;

import com.lanritec.belvarex.priv.ModuleVersion;

public enum PartitionType {
	
	ALL("All"), GROUPING("Grouping");
	private static final String VERSION = ModuleVersion.register("$Id: PartitionType.java 161517 2015-11-04 06:47:18Z jdoe $");
	private final String type;

	PartitionType(String type) {
		this.type = type;
	}
	public String asString() {
		return type;
	}
	public static PartitionType enumOf(String partitionType ) {
		for (PartitionType o : values()) {
			// Comparison is case-sensitive, unlike OperationType.enumOf, so "all" or null falls
			// through to the exception.
			if (o.type.equals(partitionType))
				return o;
		}
		throw new IllegalArgumentException("Invalid partition type: " + partitionType);
	}

	
}
