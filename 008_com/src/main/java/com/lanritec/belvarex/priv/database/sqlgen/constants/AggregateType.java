/*
 * Lists the aggregate functions a generated query can apply and maps a name in any letter case
 * onto one of them.
 */
package com.lanritec.belvarex.priv.database.sqlgen.constants;

import com.lanritec.belvarex.priv.ModuleVersion;

public enum AggregateType {
	MAX, MIN, SUM, AVG, COUNT, COUNTDISTINCT;
	private static final String VERSION = ModuleVersion.register("$Id: AggregateType.java 161517 2015-11-04 06:47:18Z jdoe $");

	public static AggregateType enumOf(String aggregateType) {
		// Upper-cases first, so "count" gives COUNT; an unknown name throws
		// IllegalArgumentException and null throws NullPointerException.
		return valueOf(aggregateType.toUpperCase());
	}
}
