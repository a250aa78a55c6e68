/*
 * Lists the analytic ranking functions and resolves a name by upper-casing it, so "rank" gives
 * RANK and an unknown name throws IllegalArgumentException.
 */
package com.lanritec.belvarex.priv.database.sqlgen.constants;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Enum class that represents the analytic function types
 * 
 */
public enum AnalyticFunctionType {
	ROW_NUMBER, RANK, DENSE_RANK;

	public static final String COPYRIGHT = "Copyright (c) 2013 Example Corp.";

	public static final String VERSION = ModuleVersion.register("$Id: AnalyticFunctionType.java 0 2019-10-10 14:59:42Z - $");

	public static AnalyticFunctionType enumOf(String analyticFunctionType) {
		return valueOf(analyticFunctionType.toUpperCase());
	}
}
