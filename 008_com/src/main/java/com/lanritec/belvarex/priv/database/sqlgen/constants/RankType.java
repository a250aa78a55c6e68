/*
 * Gives the two ranking directions and maps their exact labels, "TopRanked" and "BottomRanked",
 * back to constants.
 */
package com.lanritec.belvarex.priv.database.sqlgen.constants;

import com.lanritec.belvarex.priv.ModuleVersion;

public enum RankType {
	
	TOP("TopRanked"), BOTTOM("BottomRanked");
	private static final String VERSION = ModuleVersion.register("$Id: RankType.java 161517 2015-11-04 06:47:18Z jdoe $");
	private final String type;

	RankType(String type) {
		this.type = type;
	}
	public String asString() {
		return type;
	}
	public static RankType enumOf(String rankType) {
		for (RankType o : values()) {
			// An exact, case-sensitive match is required, so any other text, including null, leads
			// to the exception.
			if (o.type.equals(rankType))
				return o;
		}
		throw new IllegalArgumentException("Invalid rank type: " + rankType);
	}

	
}
