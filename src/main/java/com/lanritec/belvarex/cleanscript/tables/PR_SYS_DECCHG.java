/*
 * Builds the delete filter for a table whose version and ruleset live in PXRULESETVERSION and
 * PXRULESET. Otherwise it matches DEFAULT's clause: Rule- classes in Pega- rulesets below
 * getPegaVersion().
 */
package com.lanritec.belvarex.cleanscript.tables;

import com.lanritec.belvarex.util.NullUtils;

public class PR_SYS_DECCHG extends TABLE {

	public static final String VERSION = "$Id$";

	@Override
	public String getVersionField() {
		return "PXRULESETVERSION";
	}

	@Override
	public String getNameField() {
		return "PXRULESET";
	}

	@Override
	public String getFilteredCondition() {
		NullUtils.notEmpty(getPegaVersion(), "PegaVersion cannot be null or empty");		
		return new StringBuilder(" WHERE ").append(getVersionField()).append(" is not null AND ").append(getVersionField())
				.append(" < '").append(getPegaVersion()).append("' AND ").append("PXOBJCLASS LIKE 'Rule-%'")
				.append(" AND ").append(getNameField()).append(" LIKE 'Pega-%'")
				.toString();
	}
	
	@Override
	public String getSummaryTableFilteredCondition() {
		// The summary delete reuses this clause, including its notEmpty check on the version.
		return getFilteredCondition();
	}

}
