/*
 * Supplies the default columns and WHERE clauses for a rule table. Rows match when
 * PYRULESETVERSION is set and below getPegaVersion(), their class starts with Rule- and their
 * PYRULESET starts with Pega-.
 */
package com.lanritec.belvarex.cleanscript.tables;

import com.lanritec.belvarex.util.NullUtils;

public class DEFAULT extends TABLE {

	public static final String VERSION = "$Id$";

	@Override
	public String getVersionField() {
		return "PYRULESETVERSION";
	}

	@Override
	public String getNameField() {
		return "PYRULESET";
	}

	@Override
	public String getFilteredCondition() {
		// The version goes inside a quoted literal, so it is checked with NullUtils.notEmpty
		// first. With version V the result is " WHERE PYRULESETVERSION is not null AND
		// PYRULESETVERSION < 'V' AND PXOBJCLASS LIKE 'Rule-%' AND PYRULESET LIKE 'Pega-%'".
		NullUtils.notEmpty(getPegaVersion(), "PegaVersion cannot be null or empty");
		return new StringBuilder(" WHERE ").append(getVersionField()).append(" is not null AND ").append(getVersionField())
				.append(" < '").append(getPegaVersion()).append("' AND ").append("PXOBJCLASS LIKE 'Rule-%'")
				.append(" AND ").append(getNameField()).append(" LIKE 'Pega-%'").toString();
	}
	
	@Override
	public String getSummaryTableFilteredCondition() {
		// Builds the same clause as getFilteredCondition, so the summary subquery in TABLE.build
		// picks the same rows that the primary delete removes.
		NullUtils.notEmpty(getPegaVersion(), "PegaVersion cannot be null or empty");		
		return new StringBuilder(" WHERE ").append(getVersionField()).append(" is not null AND ").append(getVersionField())
				.append(" < '").append(getPegaVersion()).append("' AND ").append("PXOBJCLASS LIKE 'Rule-%'")
				.append(" AND ").append(getNameField()).append(" LIKE 'Pega-%'").toString();
	}

}
