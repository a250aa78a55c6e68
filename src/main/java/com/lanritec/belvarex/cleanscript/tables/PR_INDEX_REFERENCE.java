/*
 * Builds the delete filter for index-reference rows. The version and name tests use the
 * referencing ruleset's columns in place of the ruleset columns that the rule tables use.
 */
package com.lanritec.belvarex.cleanscript.tables;

import com.lanritec.belvarex.util.NullUtils;

public class PR_INDEX_REFERENCE extends TABLE {

	public static final String VERSION = "$Id$";

	@Override
	public String getVersionField() {
		return "PXREFERENCINGRULESETVERSION";
	}

	@Override
	public String getNameField() {
		return "PXREFERENCINGRULESETNAME";
	}

	@Override
	public String getFilteredCondition() {
		NullUtils.notEmpty(getPegaVersion(), "PegaVersion cannot be null or empty");		
		// PXOBJCLASS is tested with equality, not LIKE 'Rule-%', so only the single
		// Index-Reference class matches.
		return new StringBuilder(" WHERE ").append(getVersionField()).append(" is not null AND ").append(getVersionField())
				.append(" < '").append(getPegaVersion()).append("' AND ").append("PXOBJCLASS = 'Index-Reference'")
				.append(" AND ").append(getNameField()).append(" LIKE 'Pega-%'")
				.toString();
	}
	
	@Override
	public String getSummaryTableFilteredCondition() {
		// Delegating keeps the summary subquery on the same rows, and the version check still runs
		// inside getFilteredCondition.
		return getFilteredCondition();
	}

}
